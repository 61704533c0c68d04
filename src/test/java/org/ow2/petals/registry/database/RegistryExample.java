/*
 * Command-line walk through the registry: it builds the JNDI environment from three arguments
 * (JDBC URL, user, password) plus a logger, opens the root context, and runs create, bind, rebind,
 * lookup and list in a subcontext. It then removes every entry before destroying that subcontext
 * and always closes the root in the finally block. Fewer than three arguments fail before anything
 * is opened.
 */
package org.ow2.petals.registry.database;

import java.util.Hashtable;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

import org.ow2.petals.util.LoggingUtil;

/**
 * Example: opens the registry at a JDBC URL, then binds, looks up, lists and removes a few entries.
 * <p>
 * Arguments: JDBC URL, user, password.
 * </p>
 */
public class RegistryExample {

    public static void main(final String[] args) throws Exception {
        final Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, RegistryInitialContextFactory.class.getName());
        env.put(Context.PROVIDER_URL, args[0]);
        env.put(Context.SECURITY_PRINCIPAL, args[1]);
        env.put(Context.SECURITY_CREDENTIALS, args[2]);
        env.put("java.naming.factory.logger", new LoggingUtil(Logger.getLogger("registry")));
        final Context root = new InitialContext(env);
        try {
            final Context example = root.createSubcontext("example");
            System.out.println("created context: " + example.getNameInNamespace());
            example.bind("greeting", "hello");
            example.bind("answer", 41);
            // rebind replaces the value bound as 41, so both the lookup and the listing then show
            // 42.
            example.rebind("answer", 42);
            System.out.println("example/greeting = " + root.lookup("example/greeting"));
            System.out.println("example/answer = " + root.lookup("example/answer"));
            final NamingEnumeration<NameClassPair> entries = root.list("example");
            while (entries.hasMore()) {
                final NameClassPair entry = entries.next();
                System.out.println("listed: " + entry.getName() + " (" + entry.getClassName() + ")");
            }
            // Both names are unbound first, because destroying a context that still holds bindings
            // throws ContextNotEmptyException.
            example.unbind("greeting");
            example.unbind("answer");
            root.destroySubcontext("example");
            // Prints false only when nothing else is bound at the root of the database.
            System.out.println("after cleanup, root lists entries: " + root.list("").hasMore());
        } finally {
            root.close();
        }
    }
}

/*
 * Runs every registry operation through InitialContext with the registry's initial context
 * factory, once for each JDBC URL that urls returns. Before each test, a context named after a
 * fresh base is created at the root. The test works under that context, and afterwards its rows
 * and all rows below it are deleted by direct SQL, so the tests do not depend on each other. The
 * URLs, user and password come from system properties, with local defaults.
 */
package org.ow2.petals.registry.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InitialContext;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;
import org.ow2.petals.util.LoggingUtil;

/**
 * Each job of the registry, through {@link InitialContext} as a caller uses it, on PostgreSQL and on MySQL. Each test
 * works under its own context, removed afterwards.
 */
@RunWith(Parameterized.class)
public class RegistryContextTest {

    private static final String USER = System.getProperty("registry.user", "registry");

    private static final String PASSWORD = System.getProperty("registry.password", "registry");

    @Parameters(name = "{0}")
    public static Iterable<String> urls() {
        return Arrays.asList(System.getProperty("registry.postgresql.url", "jdbc:postgresql://localhost:5432/registry"),
                System.getProperty("registry.mysql.url", "jdbc:mysql://localhost:3306/registry"));
    }

    @Parameter
    public String url;

    /**
     * JUnit builds a new instance for each test, so each test gets its own base name; it holds
     * only 't' and digits, so it contains no LIKE wildcard that the cleanup patterns would
     * misread.
     */
    private final String base = "t" + System.nanoTime();

    private Context root;

    private Context ctx;

    private Hashtable<String, Object> env(final String providerUrl) {
        final Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, RegistryInitialContextFactory.class.getName());
        env.put(Context.PROVIDER_URL, providerUrl);
        env.put(Context.SECURITY_PRINCIPAL, USER);
        env.put(Context.SECURITY_CREDENTIALS, PASSWORD);
        env.put("java.naming.factory.logger", new LoggingUtil(Logger.getLogger("registry.test")));
        return env;
    }

    @Before
    public void open() throws NamingException {
        this.root = new InitialContext(env(this.url));
        this.ctx = this.root.createSubcontext(this.base);
    }

    @After
    public void removeTestContexts() throws Exception {
        final Connection connection = DriverManager.getConnection(this.url, USER, PASSWORD);
        try {
            // Bindings are deleted before contexts, because the first statement finds its rows
            // through a subquery on JNDI_CONTEXT; in the other order it would match nothing and
            // leave the bindings behind. The second pattern covers every descendant, e.g.
            // 't123/a/b'.
            for (final String sql : new String[] {
                    "DELETE FROM JNDI_BIND WHERE CONTEXT_ID IN (SELECT CONTEXT_ID FROM JNDI_CONTEXT WHERE CONTEXT = ? OR CONTEXT LIKE ?)",
                    "DELETE FROM JNDI_CONTEXT WHERE CONTEXT = ? OR CONTEXT LIKE ?" }) {
                final PreparedStatement pst = connection.prepareStatement(sql);
                pst.setString(1, this.base);
                pst.setString(2, this.base + "/%");
                pst.executeUpdate();
                pst.close();
            }
        } finally {
            connection.close();
        }
    }

    /**
     * Collects the entries into a sorted map, keyed by name, holding the bound object for a
     * Binding and the class name otherwise, so tests can compare whole listings at once.
     */
    private static Map<String, Object> toMap(final NamingEnumeration<? extends NameClassPair> entries)
            throws NamingException {
        final Map<String, Object> map = new TreeMap<String, Object>();
        while (entries.hasMore()) {
            final NameClassPair entry = entries.next();
            map.put(entry.getName(), entry instanceof Binding ? ((Binding) entry).getObject() : entry.getClassName());
        }
        return map;
    }

    @Test
    public void openCreatesTablesOnEmptyDatabase() throws Exception {
        // Drops both tables, JNDI_BIND first, to check that opening the registry on a database
        // without them creates them again.
        final Connection connection = DriverManager.getConnection(this.url, USER, PASSWORD);
        try {
            final Statement st = connection.createStatement();
            st.executeUpdate("DROP TABLE JNDI_BIND");
            st.executeUpdate("DROP TABLE JNDI_CONTEXT");
            st.close();
        } finally {
            connection.close();
        }
        // The base context made in open went away with the tables, so the base name is bound here
        // as a plain value at the root and unbound again.
        final Context fresh = new InitialContext(env(this.url));
        fresh.bind(this.base, "at root");
        assertEquals("at root", fresh.lookup(this.base));
        fresh.unbind(this.base);
    }

    @Test
    public void openRejectsMalformedAndUnsupportedUrls() {
        // The space inside the host name makes the URL malformed, and the H2 URL names a database
        // for which no client is given.
        assertThrows(NamingException.class, () -> new InitialContext(env(this.url.replace("localhost", "local host"))));
        assertThrows(NamingException.class, () -> new InitialContext(env("jdbc:h2:mem:registry")));
    }

    @Test
    public void bindStoresSerializedCopyAndRejectsTakenName() throws Exception {
        final ArrayList<String> value = new ArrayList<String>(Arrays.asList("a", "b"));
        this.ctx.bind("x", value);
        final Object read = this.root.lookup(this.base + "/x");
        assertEquals(value, read);
        // The value read back equals the bound list but is a different instance, so the registry
        // stores a copy rather than the caller's object.
        assertNotSame(value, read);
        assertThrows(NameAlreadyBoundException.class, () -> this.ctx.bind("x", "other"));
    }

    @Test
    public void rebindCreatesThenReplaces() throws Exception {
        this.ctx.rebind("x", "first");
        assertEquals("first", this.ctx.lookup("x"));
        this.ctx.rebind("x", "second");
        assertEquals("second", this.ctx.lookup("x"));
    }

    @Test
    public void lookupResolvesNestedNamesContextsAndMissingNames() throws Exception {
        this.ctx.createSubcontext("a").bind("x", 7);
        assertEquals(7, this.root.lookup(this.base + "/a/x"));
        // lookupLink on a name that is not a link returns the bound object itself, the same as
        // lookup.
        assertEquals(7, this.root.lookupLink(this.base + "/a/x"));
        final Context a = (Context) this.root.lookup(this.base + "/a");
        assertEquals(this.base + "/a", a.getNameInNamespace());
        // Looking up the empty name in a context yields a context with the same path in the
        // namespace.
        assertEquals(this.base + "/a", ((Context) a.lookup("")).getNameInNamespace());
        assertThrows(NameNotFoundException.class, () -> this.root.lookup(this.base + "/a/missing"));
    }

    @Test
    public void unbindRemovesAndRejectsMissingName() throws Exception {
        this.ctx.bind("x", "value");
        this.ctx.unbind("x");
        assertThrows(NameNotFoundException.class, () -> this.ctx.lookup("x"));
        assertThrows(NameNotFoundException.class, () -> this.ctx.unbind("x"));
    }

    @Test
    public void createSubcontextNestsAndRejectsExistingOne() throws Exception {
        final Context b = this.ctx.createSubcontext("a").createSubcontext("b");
        assertEquals(this.base + "/a/b", b.getNameInNamespace());
        b.bind("x", "deep");
        assertEquals("deep", this.root.lookup(this.base + "/a/b/x"));
        assertThrows(NameAlreadyBoundException.class, () -> this.ctx.createSubcontext("a"));
    }

    @Test
    public void destroySubcontextRemovesEmptyOneOnly() throws Exception {
        final Context empty = this.ctx.createSubcontext("empty");
        this.ctx.destroySubcontext("empty");
        assertThrows(NameNotFoundException.class, () -> this.ctx.lookup("empty"));
        // A handle to a destroyed context does not create it again: binding or rebinding through
        // it fails with NameNotFoundException.
        assertThrows(NameNotFoundException.class, () -> empty.bind("x", "lost"));
        assertThrows(NameNotFoundException.class, () -> empty.rebind("x", "lost"));
        assertThrows(NameNotFoundException.class, () -> this.ctx.destroySubcontext("empty"));
        this.ctx.createSubcontext("full").bind("x", "value");
        assertThrows(ContextNotEmptyException.class, () -> this.ctx.destroySubcontext("full"));
    }

    @Test
    public void listGivesClassNamesAndDirectSubcontextsOnly() throws Exception {
        this.ctx.bind("x", "value");
        this.ctx.createSubcontext("a").createSubcontext("b");
        final Map<String, Object> expected = new TreeMap<String, Object>();
        expected.put("x", String.class.getName());
        expected.put("a", Context.class.getName());
        // Only direct children appear: 'a' is listed as a Context, but its subcontext 'b' is not,
        // and the same listing is reached from the root or from the context itself.
        assertEquals(expected, toMap(this.root.list(this.base)));
        assertEquals(expected, toMap(this.ctx.list("")));
        assertEquals(Context.class.getName(), toMap(this.root.list("")).get(this.base));
        assertThrows(NameNotFoundException.class, () -> this.ctx.list("missing"));
    }

    @Test
    public void listBindingsGivesObjectsAndSubcontextsAtTheirOwnPath() throws Exception {
        this.ctx.bind("x", "value");
        // A link that starts with '.' is resolved in the context that holds it, so listBindings
        // returns the target value under the name 'link'.
        this.ctx.bind("link", new LinkRef(".x"));
        this.ctx.bind("ref", new Greeting("hi"));
        this.ctx.createSubcontext("a").bind("y", "inner");
        final Map<String, Object> bindings = toMap(this.ctx.listBindings(""));
        assertEquals(4, bindings.size());
        assertEquals("value", bindings.get("x"));
        assertEquals("value", bindings.get("link"));
        assertEquals("hi", ((Greeting) bindings.get("ref")).text);
        final Context a = (Context) bindings.get("a");
        assertEquals(this.base + "/a", a.getNameInNamespace());
        assertEquals("inner", a.lookup("y"));
    }

    @Test
    public void linksResolveRelativeOrFromRoot() throws Exception {
        this.ctx.createSubcontext("a").bind("x", "target");
        final Context a = (Context) this.ctx.lookup("a");
        a.bind("relative", new LinkRef(".x"));
        a.bind("absolute", new LinkRef(this.base + "/a/x"));
        assertEquals("target", a.lookup("relative"));
        assertEquals("target", this.root.lookup(this.base + "/a/absolute"));
    }

    @Test
    public void referenceableIsRebuiltByItsFactory() throws Exception {
        final Greeting greeting = new Greeting("hello");
        this.ctx.bind("greeting", greeting);
        final Greeting read = (Greeting) this.ctx.lookup("greeting");
        assertEquals("hello", read.text);
        // The flag is set only by GreetingFactory, so it shows the lookup rebuilt the object from
        // its reference rather than returning a stored copy.
        assertTrue(read.builtByFactory);
    }

    @Test
    public void nameInNamespaceIsPathFromRoot() throws Exception {
        assertEquals("", ((Context) this.root.lookup("")).getNameInNamespace());
        assertEquals(this.base, this.ctx.getNameInNamespace());
    }

    @Test
    public void closeReleasesPoolAndLaterContextWorks() throws Exception {
        this.root.close();
        // After close, none of the pooled data sources in the shared map still uses this test's
        // URL, which shows the pool for it was released.
        for (final Object dataSource : RegistryClient.DATASOURCES.values()) {
            assertFalse(this.url.equals(((BasicDataSource) dataSource).getUrl()));
        }
        // A new InitialContext on the same URL must work after the previous one closed its pool.
        final Context reopened = new InitialContext(env(this.url));
        ((Context) reopened.lookup(this.base)).bind("x", "after close");
        assertEquals("after close", reopened.lookup(this.base + "/x"));
    }

    /**
     * A referenceable object, stored as a reference that {@link GreetingFactory} turns back into an object.
     */
    public static class Greeting implements Referenceable {

        /**
         * The text is the only state carried through the reference; builtByFactory stays false
         * unless the factory sets it.
         */
        final String text;

        boolean builtByFactory;

        Greeting(final String text) {
            this.text = text;
        }

        @Override
        public Reference getReference() {
            // The reference stores the text as a string address and names GreetingFactory by
            // class; the factory location is null, so the factory class is loaded from the class
            // path.
            return new Reference(Greeting.class.getName(), new StringRefAddr("text", this.text),
                    GreetingFactory.class.getName(), null);
        }
    }

    /**
     * Must be public and static with a no-argument constructor, since JNDI naming creates the
     * factory by class name; it reads the 'text' address back from the reference.
     */
    public static class GreetingFactory implements ObjectFactory {

        @Override
        public Object getObjectInstance(final Object obj, final Name name, final Context nameCtx,
                final Hashtable<?, ?> environment) {
            final Greeting greeting = new Greeting((String) ((Reference) obj).get("text").getContent());
            greeting.builtByFactory = true;
            return greeting;
        }
    }
}

package org.ow2.petals.registry.database;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;

import org.ow2.petals.util.LoggingUtil;

/**
 * This class represent a registry context. A registry context is a naming context which contains registry elements.
 */
public class RegistryContextImpl implements Context {
    /**
     * The Enumeration for the SGBD names
     */
    private static enum SGBDNames {
        /**
         * The constant names are matched as substrings of the connection URL, so they must stay
         * lower case, exactly as they appear in a JDBC URL.
         */
        mysql, postgresql
    }

    // The database URL
    private final String connectionUrl;

    // The username used to connect to the database
    private final String username;

    // the provided password in order to connect to the database
    private final String password;

    private final int connectionPoolSize;

    private final int batchsize;

    // The registry context
    private final CompositeName contextPath;

    // The sql client used by this context
    private final RegistryClient registryClient;

    private final LoggingUtil log;

    /**
     * Instance creator for normal use. The databases structures are checked.
     * 
     * @param connectionUrl
     *            The database URL
     * @param username
     *            The username used to connect to the database
     * @param password
     *            The password used to connect to the database
     * @param connectionPoolSize
     *            The pool size for each server
     * @param log
     * @throws NamingException
     */
    public RegistryContextImpl(final String connectionUrl, final String username, final String password,
            final int connectionPoolSize, final int batchsize, final LoggingUtil log) throws NamingException {
        // A root context has an empty path and is the only kind that asks the client to check the
        // database structures; derived contexts pass false.
        this(connectionUrl, username, password, connectionPoolSize, batchsize, new CompositeName(""), true, log);
    }

    /**
     * Instantiate a completely specified RegistryContext.
     * 
     * @param connectionUrl
     *            The database URL
     * @param username
     *            The username used to connect to the database
     * @param password
     *            The password used to connect to the database
     * @param connectionPoolSize
     *            The pool size for each server
     * @param batchsize
     *            Batch size for the jdbc batch operations
     * @param contextPath
     *            The context path of this context
     * @param checkStructures
     *            should the database structures be checked ?
     * @throws NamingException
     */
    public RegistryContextImpl(final String connectionUrl, final String username, final String password,
            final int connectionPoolSize, final int batchsize, final CompositeName contextPath,
            final boolean checkStructures, final LoggingUtil log) throws NamingException {
        this.connectionUrl = connectionUrl;
        this.username = username;
        this.password = password;
        this.connectionPoolSize = connectionPoolSize;
        this.batchsize = batchsize;
        this.contextPath = contextPath;
        this.log = log;
        // This is a substring search over the whole URL, and mysql is tested first, so a URL
        // containing both names gets the MySQL client.
        if (connectionUrl.contains(SGBDNames.mysql.toString())) {
            this.registryClient = new MySqlClient(connectionUrl, username, password, connectionPoolSize, batchsize,
                    checkStructures, log);
        } else if (connectionUrl.contains(SGBDNames.postgresql.toString())) {
            this.registryClient = new PostgreSqlClient(connectionUrl, username, password, connectionPoolSize,
                    batchsize, checkStructures, log);
        } else {
            // Any other URL fails construction, so every instance holds a client.
            throw new NamingException(" Unsupported SGBD ");
        }
    }

    @Override
    public void bind(final Name name, final Object obj) throws NamingException {
        // Name arguments are flattened with toString, so every overload goes through the String
        // form.
        bind(name.toString(), obj);
    }

    @Override
    public void bind(final String name, @SuppressWarnings("hiding") Object obj) throws NamingException {
        this.log.start("(" + name + "," + obj + ")");
        try {
            // obj must be non-null, because its class is read before anything is stored.
            this.log.debug("Class name of the written object: " + obj.getClass().getName());
            // A Referenceable is stored as its Reference. Lookup turns it back through
            // resolveObject, so callers get a factory-built instance rather than the original
            // object.
            if (obj instanceof Referenceable) {
                obj = ((Referenceable) obj).getReference();
            }
            // The client gets this context's path and the relative name separately.
            this.registryClient.bind(this.contextPath, name, obj);
        } finally {
            this.log.end();
        }
    }

    @Override
    public void rebind(final Name name, final Object obj) throws NamingException {
        rebind(name.toString(), obj);
    }

    @Override
    public void rebind(final String name, @SuppressWarnings("hiding") Object obj) throws NamingException {
        this.log.start("(" + name + "," + obj + ")");
        try {
            this.log.debug("Class name of the written object: " + obj.getClass().getName());
            if (obj instanceof Referenceable) {
                obj = ((Referenceable) obj).getReference();
            }
            this.registryClient.rebind(this.contextPath, name, obj);
        } finally {
            this.log.end();
        }
    }

    @Override
    public Object lookup(final Name name) throws NamingException {
        return lookup(name.toString());
    }

    @Override
    public Object lookup(String name) throws NamingException {
        this.log.start("(" + name + ")");
        try {
            // A null or empty name yields a new context at the same path. It is not this instance,
            // and it opens its own client.
            if (name == null || name.length() == 0) {
                return new RegistryContextImpl(this.connectionUrl, this.username, this.password, this.connectionPoolSize,
                        this.batchsize, this.contextPath, false, this.log);
            }
            Object object;
            try {
                // Example: with contextPath "a/b" and name "c/d", fullName is "a/b/c/d". The
                // client receives prefix "a/b/c" and last component "d".
                final CompositeName fullName = new CompositeName(name);
                fullName.addAll(0, this.contextPath);
                object = this.registryClient.lookup((CompositeName) fullName.getPrefix(fullName.size() - 1), fullName
                        .getSuffix(fullName.size() - 1).toString());
            } catch (final RegistryClient.IsContextException e) {
                object = new RegistryContextImpl(this.connectionUrl, this.username, this.password, this.connectionPoolSize,
                        this.batchsize, e.getContextName(), false, this.log);
            }
            // The client must not return null here, because its class is read for the log.
            this.log.debug("Class name of the read object: " + object.getClass().getName());
            if (object instanceof LinkRef) {
                final String linkedName = ((LinkRef) object).getLinkName();
                // A link starting with "." is relative to this context, and only the dot is
                // stripped: ".svc" looks up "svc" here. Any other link is resolved from a fresh
                // root context, which checks the database structures again.
                if (linkedName.startsWith(".")) {
                    object = lookup(linkedName.substring(1));
                } else {
                    object = new RegistryContextImpl(this.connectionUrl, this.username, this.password,
                            this.connectionPoolSize, this.batchsize, this.log).lookup(linkedName);
                }
            }
            // Links are followed before references are resolved, so the object a link reaches also
            // goes through its factory.
            object = resolveObject(object);
            return object;
        } finally {
            this.log.end();
        }
    }

    @Override
    public void unbind(final Name name) throws NamingException {
        unbind(name.toString());
    }

    @Override
    public void unbind(final String name) throws NamingException {
        this.log.start("(" + name + ")");
        try {
            this.registryClient.unbind(this.contextPath, name);
        } finally {
            this.log.end();
        }
    }

    @Override
    public void close() throws NamingException {
        // Only this instance's client is closed. Contexts returned by lookup, listBindings or
        // createSubcontext each build their own client and must be closed separately.
        this.registryClient.close();
    }

    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        throw new NamingException("Not yet available");
    }

    @Override
    public NamingEnumeration<NameClassPair> list(final Name name) throws NamingException {
        return list(name.toString());
    }

    @Override
    public NamingEnumeration<NameClassPair> list(final String name) throws NamingException {
        this.log.start("(" + name + ")");
        try {
            // Unlike bind, list passes one full path; an empty name or "/" lists this context
            // itself.
            final Map<String, Object> liste = this.registryClient.list(this.concat(this.contextPath, name));
            this.log.debug(liste.size() + " objects returned.");
            final List<NameClassPair> enumeration = new LinkedList<NameClassPair>();
            for (final Map.Entry<String, Object> entry : liste.entrySet()) {
                final Object object = entry.getValue();
                // A null value marks a subcontext, reported under the Context interface name.
                if (object == null) {
                    enumeration.add(new NameClassPair(entry.getKey(), Context.class.getName()));
                    continue;
                }
                enumeration.add(new NameClassPair(entry.getKey(), object.getClass().getName()));
            }
            return new NamingEnumerationImpl<NameClassPair>(enumeration);
        } finally {
            this.log.end();
        }
    }

    @Override
    public NamingEnumeration<Binding> listBindings(final Name name) throws NamingException {
        return listBindings(name.toString());
    }

    @Override
    public NamingEnumeration<Binding> listBindings(final String name) throws NamingException {
        this.log.start("(" + name + ")");
        try {
            final Map<String, Object> liste = this.registryClient.list(this.concat(this.contextPath, name));
            this.log.debug(liste.size() + " object(s) returned.");
            final List<Binding> bindings = new LinkedList<Binding>();
            for (final Map.Entry<String, Object> entry : liste.entrySet()) {
                Object object = entry.getValue();
                // Each subcontext entry gets its own context instance and client, without a
                // structure check.
                if (object == null) {
                    final CompositeName newCtxPath = this.concat(this.concat(this.contextPath, name), entry.getKey());
                    bindings.add(new Binding(entry.getKey(), new RegistryContextImpl(this.connectionUrl, this.username,
                            this.password, this.connectionPoolSize, this.batchsize, newCtxPath, false, this.log)));
                    continue;
                }
                // Links follow the same rules as lookup. Relative links resolve against this
                // context's path, not the listed sub-path.
                if (object instanceof LinkRef) {
                    final String linkedName = ((LinkRef) object).getLinkName();
                    if (linkedName.startsWith(".")) {
                        object = lookup(linkedName.substring(1));
                    } else {
                        object = new RegistryContextImpl(this.connectionUrl, this.username, this.password,
                                this.connectionPoolSize, this.batchsize, this.log).lookup(linkedName);
                    }
                }
                bindings.add(new Binding(entry.getKey(), resolveObject(object)));
            }
            return new NamingEnumerationImpl<Binding>(bindings);
        } finally {
            this.log.end();
        }
    }

    @Override
    public Context createSubcontext(final Name name) throws NamingException {
        return createSubcontext(name.toString());
    }

    @Override
    public Context createSubcontext(final String name) throws NamingException {
        this.log.start("(" + name + ")");
        try {
            final CompositeName subPath = this.concat(this.contextPath, name);
            // A null name and object tell the client to record subPath itself as a context; list
            // later reports such entries as null values.
            this.registryClient.bind(subPath, null, null);
            return new RegistryContextImpl(this.connectionUrl, this.username, this.password, this.connectionPoolSize,
                    this.batchsize, subPath, false, this.log);
        } finally {
            this.log.end();
        }
    }

    @Override
    public void destroySubcontext(final Name name) throws NamingException {
        destroySubcontext(name.toString());
    }

    @Override
    public void destroySubcontext(final String name) throws NamingException {
        this.log.start("(" + name + ")");
        try {
            final CompositeName subPath = this.concat(this.contextPath, name);
            // A null name removes the context entry at subPath.
            this.registryClient.unbind(subPath, null);
        } finally {
            this.log.end();
        }
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        // The path from the root, e.g. "a/b"; it is empty for the root context.
        return this.contextPath.toString();
    }

    @Override
    public Object lookupLink(final Name name) throws NamingException {
        // Goes through lookup, so links are followed rather than returned as LinkRef.
        return lookup(name);
    }

    @Override
    public Object lookupLink(final String name) throws NamingException {
        return lookup(name);
    }

    /**
     * Yet to be implemented
     * 
     * @param propName
     * @param propVal
     * @return
     * @throws NamingException
     */
    public Object addToEnvironment(@SuppressWarnings("unused") final Name propName,
            @SuppressWarnings("unused") final Object propVal) throws NamingException {
        throw new NamingException("Not yet available");
    }

    /**
     * Yet to be implemented
     * 
     * @param propName
     * @param propVal
     * @return
     * @throws NamingException
     */
    @Override
    public Object addToEnvironment(@SuppressWarnings("unused") final String propName,
            @SuppressWarnings("unused") final Object propVal) throws NamingException {
        throw new NamingException("Not yet available");
    }

    /**
     * Yet to be implemented
     * 
     * @param name
     * @param prefix
     * @return
     * @throws NamingException
     */
    @Override
    public Name composeName(@SuppressWarnings("unused") final Name name, @SuppressWarnings("unused") final Name prefix)
            throws NamingException {
        throw new NamingException("Not yet available");
    }

    /**
     * Yet to be implemented
     * 
     * @param name
     * @param prefix
     * @return
     * @throws NamingException
     */
    @Override
    public String composeName(@SuppressWarnings("unused") final String name,
            @SuppressWarnings("unused") final String prefix) throws NamingException {
        throw new NamingException("Not yet available");
    }

    /**
     * Yet to be implemented
     * 
     * @param arg
     * @return
     * @throws NamingException
     */
    @Override
    public NameParser getNameParser(@SuppressWarnings("unused") final Name arg) throws NamingException {
        throw new NamingException("Not yet available");
    }

    /**
     * Yet to be implemented
     * 
     * @param arg
     * @return
     * @throws NamingException
     */
    @Override
    public NameParser getNameParser(@SuppressWarnings("unused") final String arg) throws NamingException {
        throw new NamingException("Not yet available");
    }

    /**
     * Yet to be implemented
     * 
     * @param propName
     * @return
     * @throws NamingException
     */
    @Override
    public Object removeFromEnvironment(@SuppressWarnings("unused") final String propName) throws NamingException {
        throw new NamingException("Not yet available");
    }

    /**
     * Yet to be implemented
     * 
     * @param oldName
     * @param newName
     * @throws NamingException
     */
    @Override
    public void rename(@SuppressWarnings("unused") final Name oldName, @SuppressWarnings("unused") final Name newName)
            throws NamingException {
        throw new NamingException("Not yet available");
    }

    /**
     * Yet to be implemented
     * 
     * @param oldName
     * @param newName
     * @throws NamingException
     */
    @Override
    public void rename(@SuppressWarnings("unused") final String oldName, @SuppressWarnings("unused") final String newName)
            throws NamingException {
        throw new NamingException("Not yet available");
    }

    /**
     * Concatene un nom simple à la fin d'une composite name (sauvegarde le CompositeName passé).
     * 
     * @param n
     *            The composite name
     * @param s
     *            The simple name
     * @return The concatenated names
     * @throws NamingException
     *             If the name is invalid
     */
    private static CompositeName concat(final CompositeName n, final String s) throws NamingException {
        // A null simple name is rejected, while an empty one is accepted below.
        if (s == null) {
            throw new InvalidNameException();
        }
        // Work on a clone so the caller's name, often this.contextPath, is never changed.
        final CompositeName res = (CompositeName) n.clone();
        // an empty name or "/" leaves the composite name unchanged
        if (s.length() > 0 && !"/".equals(s)) {
            // s becomes a single component even if it contains "/". With n "a" and s "b" the
            // result is "a/b"; with s "" or "/" it stays "a".
            res.add(s);
        }
        return res;
    }

    /**
     * If the object is a reference, resolve it to its original object.
     * 
     * @param obj
     *            Object to resolve
     * @return The resolved object
     * @throws NamingException
     */
    public final static Object resolveObject(final Object obj) throws NamingException {
        // Only javax.naming.Reference values go through the object factories, with no name,
        // context or environment; all other objects pass through unchanged.
        if (obj instanceof Reference) {
            try {
                return NamingManager.getObjectInstance(obj, null, null, null);
            } catch (final Exception e) {
                // Any factory failure, checked or not, surfaces as a NamingException carrying only
                // its message.
                throw new NamingException(e.getMessage());
            }
        }
        return obj;
    }

}

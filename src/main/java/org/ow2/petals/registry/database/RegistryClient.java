/*
 * Stores a JNDI-style naming tree in two relational tables through JDBC. JNDI_CONTEXT holds one
 * row per context path, and JNDI_BIND holds Java-serialized objects keyed by context id and name.
 * Each public operation takes a connection from a pooled data source, which is shared by every
 * client built with the same URL, user name and password. It runs all its queries in one
 * transaction, commits on success, and always rolls back and closes the connection in a finally
 * block. Subclasses supply the dialect-specific SQL for creating tables and listing subcontexts,
 * through createTables and the protected list method. Database and serialization failures are
 * rethrown as NamingException carrying only the message.
 */
package org.ow2.petals.registry.database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.naming.CompositeName;
import javax.naming.ContextNotEmptyException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.ow2.petals.util.LoggingUtil;

/**
 * JDBC based JNDI client.
 */
public abstract class RegistryClient {

    /**
     * Root representation
     */
    protected static final String ROOT_CONTEXT = "";

    /**
     * Key identifying a cached data source.
     */
    protected class ClientKey {

        /**
         * A RegistryClient can be considered unique regarding (JdbcConnectionUrl, UserName, Password).
         */
        private final String connectionUrl;

        private final String username;

        private final String password;

        /**
         * Fields are stored as given. equals and hashCode call methods on all three, so a null
         * URL, user name or password makes hashCode throw NullPointerException, and the
         * RegistryClient constructor then fails at putIfAbsent.
         */
        public ClientKey(String connectionUrl, String username, String password) {
            super();
            this.connectionUrl = connectionUrl;
            this.username = username;
            this.password = password;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // Comparing exact classes rather than using instanceof keeps equals symmetric if a
            // subclass of ClientKey is ever compared.
            if (obj == null || obj.getClass() != getClass()) {
                return false;
            }
            ClientKey other = (ClientKey) obj;
            // All three strings must match exactly. A different password for the same URL and user
            // gives a separate cached pool.
            return this.connectionUrl.equals(other.connectionUrl) && this.username.equals(other.username)
                    && this.password.equals(other.password);
        }

        @Override
        public int hashCode() {
            // Each field's String hash is combined in a fixed order with multiplier 31, seeded
            // with 7. Equal keys therefore hash alike, while swapping the user name and password
            // generally changes the hash.
            int hash = 7;
            hash = 31 * hash + connectionUrl.hashCode();
            hash = 31 * hash + username.hashCode();
            hash = 31 * hash + password.hashCode();
            return hash;
        }
    }

    /**
     * The pool of data source used to connect to the underlying database.
     */
    protected static ConcurrentMap<ClientKey, DataSource> DATASOURCES = new ConcurrentHashMap<ClientKey, DataSource>();

    /**
     * Kept so that close can rebuild the same ClientKey under which the shared data source was
     * found or stored.
     */
    protected final String connectionUrl;

    protected final String username;

    protected final String password;

    /**
     * Becomes the pool's maximum total connections only when this client's own pool is the one
     * that ends up in the cache.
     */
    protected final int connectionPoolSize;

    protected final int batchSize;

    /**
     * Either the pool this constructor built or the one already cached under the same key. Every
     * operation draws its connections from it.
     */
    protected DataSource dataSource;

    protected LoggingUtil log;

    public RegistryClient(String connectionUrl, String username, String password, int connectionPoolSize,
            int batchSize, boolean checkTables, LoggingUtil log) throws NamingException {
        super();
        this.log = log;
        this.connectionUrl = connectionUrl;
        this.username = username;
        this.password = password;
        this.connectionPoolSize = connectionPoolSize;
        this.batchSize = batchSize;
        // The key leaves out the pool size. Suppose one client is built with size 10 and a second
        // with the same URL, user and password asks for 20: both end up on the first pool, capped
        // at 10.
        final ClientKey key = new ClientKey(connectionUrl, username, password);
        // The pool is configured before the cache is consulted. If another client already
        // registered one under this key, this new instance is dropped and never handed out.
        final BasicDataSource newDataSource = new BasicDataSource();
        newDataSource.setUrl(connectionUrl);
        newDataSource.setUsername(username);
        newDataSource.setPassword(password);
        newDataSource.setMaxTotal(connectionPoolSize);
        // putIfAbsent is atomic on the ConcurrentHashMap, so concurrent constructors with the same
        // key all agree on one pool. It returns null only when this call stored newDataSource.
        final DataSource cachedDataSource = DATASOURCES.putIfAbsent(key, newDataSource);
        this.dataSource = cachedDataSource == null ? newDataSource : cachedDataSource;
    }

    /**
     * Creates, where missing, the tables and the root context row, in the database's own dialect.
     * 
     * @param createTablesSql
     *            the statements creating each table where it is missing
     * @param createRootContextSql
     *            the statement inserting, where it is missing, the context given as its parameter
     * @throws NamingException
     */
    protected void createTables(final String[] createTablesSql, final String createRootContextSql)
            throws NamingException {
        // The table statements and the root row share one transaction, so they are committed
        // together. A failure anywhere is rolled back in the finally block, to the extent the
        // database rolls back DDL.
        try {
            final Connection jdbcConnection = this.dataSource.getConnection();
            try {
                jdbcConnection.setAutoCommit(false);
                // Statements run in array order. Any statement that depends on another must come
                // after it in the array.
                for (final String createTableSql : createTablesSql) {
                    final PreparedStatement pstCreateTable = jdbcConnection.prepareStatement(createTableSql);
                    try {
                        pstCreateTable.executeUpdate();
                    } finally {
                        pstCreateTable.close();
                    }
                }
                final PreparedStatement pstCreateRootContext = jdbcConnection.prepareStatement(createRootContextSql);
                try {
                    // The root row must exist before anything can be bound at the root, because
                    // createBoundObject and createContext callers find contexts by their name in
                    // JNDI_CONTEXT.
                    pstCreateRootContext.setString(1, ROOT_CONTEXT);
                    pstCreateRootContext.executeUpdate();
                } finally {
                    pstCreateRootContext.close();
                }
                jdbcConnection.commit();

            } finally {
                try {
                    // After a successful commit this rollback has nothing left to undo. On any
                    // exception path it discards the partial work before the connection returns to
                    // the pool. The same pattern closes every public operation below.
                    jdbcConnection.rollback();
                } finally {
                    jdbcConnection.close();
                }
            }
        } catch (final SQLException e) {
            // Only the message is kept. The SQLException is not attached as a cause.
            throw new NamingException(e.getMessage());
        }
    }

    public void close() {
        // Remove from cached data sources.
        final ClientKey key = new ClientKey(this.connectionUrl, this.username, this.password);
        // Removes the shared pool from the cache under this client's key. Other clients built with
        // the same key keep their own dataSource reference, while later constructors build and
        // register a new pool.
        DATASOURCES.remove(key);
    }

    /**
     * Binds an object, or creates the context when the object is null.
     */
    public void bind(final CompositeName contextName, final String objectName, final Object object)
            throws NameAlreadyBoundException, NamingException {
        try {
            final String contextNameStr = contextName.toString();

            final Connection jdbcConnection = this.dataSource.getConnection();
            try {
                jdbcConnection.setAutoCommit(false);

                // A null object creates a context named contextName, and objectName is not used in
                // that branch. The existence check goes through isContextExist, whose FOR UPDATE
                // lock on an existing row lasts until commit or rollback. Otherwise the object
                // goes in under objectName after a check that takes no lock, and createBoundObject
                // throws NameNotFoundException if the context row is missing.
                if (object == null) {
                    // create context

                    // check if this context already exist.
                    // lock may be taken here.
                    if (isContextExist(contextNameStr, jdbcConnection)) {
                        // this context is already bound.
                        throw new NameAlreadyBoundException(contextNameStr + " already exists.");
                    }
                    // create context
                    createContext(contextNameStr, jdbcConnection);

                } else {
                    // create bound object

                    // Check if this bound object already exist.
                    if (isBoundObjectExistWithoutLock(contextNameStr, objectName, jdbcConnection)) {
                        // this bound object is already bound.
                        throw new NameAlreadyBoundException(contextNameStr + " already exists.");
                    }
                    // create bound object
                    createBoundObject(contextNameStr, objectName, object, jdbcConnection);
                }
                // Reached only when nothing was thrown, so a NameAlreadyBoundException or
                // NameNotFoundException leaves nothing committed.
                jdbcConnection.commit();

            } finally {
                try {
                    jdbcConnection.rollback();
                } finally {
                    jdbcConnection.close();
                }
            }
        } catch (final SQLException e) {
            throw new NamingException(e.getMessage());
        } catch (final IOException e) {
            // This IOException comes from serializing the object in writeObject, for example when
            // it does not implement Serializable.
            throw new NamingException(e.getMessage());
        }
    }

    /**
     * Updates the bound object, creating it if it does not exist.
     */
    public void rebind(final CompositeName contextName, final String objectName, final Object object)
            throws NamingException {
        try {
            final String contextNameStr = contextName.toString();

            final Connection jdbcConnection = this.dataSource.getConnection();
            try {
                jdbcConnection.setAutoCommit(false);

                // Update first, insert only when no row changed. Zero updated rows means either
                // the name or the context is absent. createBoundObject then tells the two apart by
                // throwing NameNotFoundException when the context is missing. Both steps share the
                // transaction, so a failed insert leaves nothing changed.
                if (!updateBoundObject(contextNameStr, objectName, object, jdbcConnection)) {
                    // an object is not found, so we create it
                    createBoundObject(contextNameStr, objectName, object, jdbcConnection);
                }

                jdbcConnection.commit();

            } finally {
                try {
                    jdbcConnection.rollback();
                } finally {
                    jdbcConnection.close();
                }
            }
        } catch (final SQLException e) {
            throw new NamingException(e.getMessage());
        } catch (final IOException e) {
            throw new NamingException(e.getMessage());
        }
    }

    /**
     * Unbinds an object, or destroys the context when the object name is null.
     */
    public void unbind(final CompositeName contextName, final String objectName) throws NotContextException,
            NameNotFoundException, ContextNotEmptyException, NamingException {
        try {
            final String contextNameStr = contextName.toString();

            final Connection jdbcConnection = this.dataSource.getConnection();
            try {
                // A null objectName removes a context, which must exist and hold no bindings.
                // Otherwise a single binding is deleted, and zero deleted rows become
                // NameNotFoundException whether the name or the context is the missing part.
                jdbcConnection.setAutoCommit(false);

                // Unbind
                if (objectName == null) {
                    // unbind a context
                    final int contextId;
                    {
                        // check if target context is already exist.
                        final StringBuffer sbCheckContext = new StringBuffer("SELECT JNDI_CONTEXT.CONTEXT_ID, JNDI_BIND.NAME ")
                                .append("FROM JNDI_CONTEXT  LEFT JOIN JNDI_BIND ")
                                .append("ON JNDI_CONTEXT.CONTEXT_ID = JNDI_BIND.CONTEXT_ID ")
                                .append("WHERE JNDI_CONTEXT.CONTEXT = ? ");
                        // The LEFT JOIN yields one row per binding in the context, or a single row
                        // with a null NAME when it has none. Reading only the first row therefore
                        // answers two questions: any row means the context exists, and a null name
                        // means it is empty. Only JNDI_BIND rows are counted, and this select
                        // takes no FOR UPDATE lock.
                        final PreparedStatement pstCheckContext = jdbcConnection.prepareStatement(sbCheckContext
                                .toString());
                        try {
                            // Indicate the context to destroy
                            pstCheckContext.setString(1, contextNameStr);

                            final ResultSet rsCheckContext = pstCheckContext.executeQuery();
                            try {
                                // No row at all means no JNDI_CONTEXT row carries that name.
                                // contextId is assigned only on the empty-context path, because
                                // every other path throws.
                                if (rsCheckContext.next()) {
                                    // Context exist
                                    if (rsCheckContext.getString(2) == null) {
                                        // Context is empty, destroy it
                                        contextId = rsCheckContext.getInt(1);

                                    } else {
                                        // Context is not empty.
                                        throw new ContextNotEmptyException(contextName + " is not empty.");
                                    }
                                } else {
                                    // Context doest not exist
                                    throw new NameNotFoundException(contextName + " does not exist.");
                                }
                            } finally {
                                rsCheckContext.close();
                            }
                        } finally {
                            pstCheckContext.close();
                        }
                    }
                    // destroy context
                    destroyContextById(contextId, jdbcConnection);

                } else {
                    // unbind a bound object
                    if (!destroyBoundObject(contextNameStr, objectName, jdbcConnection)) {
                        // an object is not found
                        throw new NameNotFoundException(contextName + " does not exist.");
                    }
                }

                // The context row is deleted by the id read above, inside the same transaction as
                // the emptiness check.
                jdbcConnection.commit();

            } finally {
                try {
                    jdbcConnection.rollback();
                } finally {
                    jdbcConnection.close();
                }
            }
        } catch (final SQLException e) {
            // ContextNotEmptyException and NameNotFoundException are NamingException subclasses,
            // not SQLExceptions, so they pass this catch unchanged.
            throw new NamingException(e.getMessage());
        }
    }

    /**
     * Thrown by {@link RegistryClient#lookup(CompositeName, String)} when the looked up name is a context.
     */
    protected class IsContextException extends Exception {

        private static final long serialVersionUID = 4278892374765661555L;

        /**
         * The full name of the context that was found: the looked-up context plus the object name.
         * Callers can act on that subcontext directly.
         */
        private final CompositeName contextName;

        public IsContextException(CompositeName contextName) {
            super();
            this.contextName = contextName;
        }

        /**
         * @return the contextName
         */
        public CompositeName getContextName() {
            return contextName;
        }
    }

    /**
     * @throws IsContextException
     *             if the looked up name is a context
     */
    public Object lookup(final CompositeName contextName, final String objectName) throws IsContextException,
            NameNotFoundException, NamingException {

        try {
            final String contextNameStr = contextName.toString();

            final Connection jdbcConnection = this.dataSource.getConnection();
            try {
                jdbcConnection.setAutoCommit(false);

                // getBoundObject returns null both when no row matches and when the stored value
                // deserializes to null, as rebind with a null object stores. Both cases go on to
                // the context check.
                final Object object = getBoundObject(contextNameStr, objectName, jdbcConnection);
                if (object == null) {
                    // Cloned so that add does not modify the caller's CompositeName. For example,
                    // context a and name b give a/b, which is then tested as a context.
                    final CompositeName ctx = (CompositeName) contextName.clone();
                    ctx.add(objectName);

                    final String ctxStr = ctx.toString();
                    // isContextExist locks that row, if it exists, until the rollback in the
                    // finally block.
                    if (isContextExist(ctxStr, jdbcConnection)) {
                        throw new IsContextException(ctx);
                    }
                    // The asking object is not a context,
                    // so the object does not exist
                    throw new NameNotFoundException(ctxStr + " does not exist.");
                }
                // Nothing was written. The commit only ends the read transaction and releases any
                // row lock taken above.
                jdbcConnection.commit();
                return object;

            } finally {
                try {
                    jdbcConnection.rollback();
                } finally {
                    jdbcConnection.close();
                }
            }
        } catch (final SQLException e) {
            // A database failure is also printed to standard error before being wrapped.
            e.printStackTrace();
            throw new NamingException(e.getMessage());
        } catch (final IOException e) {
            throw new NamingException(e.getMessage());
        } catch (final ClassNotFoundException e) {
            // Raised when the stored object's class cannot be loaded during deserialization.
            throw new NamingException(e.getMessage());
        }
    }

    /**
     * @throws NamingException
     * @throws NameNotFoundException
     */
    public abstract Map<String, Object> list(final CompositeName contextName) throws NameNotFoundException, NamingException;

    /**
     * The INNER JOIN drops a context that has no bindings. An empty context yields no rows here,
     * rather than the null-name row the LEFT JOIN gives in unbind.
     */
    private static final String listBoundObjectsSql = new StringBuffer("SELECT JNDI_BIND.NAME, JNDI_BIND.OBJECT ")
            .append("FROM JNDI_CONTEXT INNER JOIN JNDI_BIND ")
            .append("ON JNDI_CONTEXT.CONTEXT_ID = JNDI_BIND.CONTEXT_ID ").append("WHERE JNDI_CONTEXT.CONTEXT = ?")
            .toString();

    /**
     * Lists the bound objects of a context by name, and its direct subcontexts by their last name component with a
     * null value.
     * 
     * @param contextName
     * @param listSubcontextsSql
     *            selects the last name component of each direct subcontext. Its parameters are the position of that
     *            component, the path prefix of the subcontexts, the context name, and the position again.
     * @return the bound objects and subcontexts of the context
     * @throws NameNotFoundException
     *             if the context does not exist
     * @throws NamingException
     */
    protected Map<String, Object> list(final CompositeName contextName, final String listSubcontextsSql)
            throws NameNotFoundException, NamingException {
        try {
            final String contextNameStr = contextName.toString();
            // Subcontext paths start with the context name plus a slash, except under the root,
            // whose children have no leading part. For a/b the prefix is a/b/, and a child's last
            // component starts at SQL position 5 (length 4 plus one, since SQL positions are
            // 1-based). Under the root the prefix is empty and the position is 1.
            final String prefix = ROOT_CONTEXT.equals(contextNameStr) ? ROOT_CONTEXT : contextNameStr + "/";
            // LinkedHashMap keeps bound objects first, then subcontexts, each in result-set order.
            // A subcontext with the same name as a binding overwrites that entry with null.
            final Map<String, Object> result = new LinkedHashMap<String, Object>();

            final Connection jdbcConnection = this.dataSource.getConnection();
            try {
                jdbcConnection.setAutoCommit(false);

                // Checked first with the locking query, so a missing context raises
                // NameNotFoundException instead of returning an empty map.
                if (!isContextExist(contextNameStr, jdbcConnection)) {
                    throw new NameNotFoundException(contextNameStr + " does not exist.");
                }
                final PreparedStatement pstListBoundObjects = jdbcConnection.prepareStatement(listBoundObjectsSql);
                try {
                    pstListBoundObjects.setString(1, contextNameStr);
                    final ResultSet rs = pstListBoundObjects.executeQuery();
                    try {
                        while (rs.next()) {
                            // Every bound object is deserialized here, so one unreadable entry
                            // fails the whole listing with NamingException.
                            result.put(rs.getString(1), readObject(rs, 2));
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    pstListBoundObjects.close();
                }
                final PreparedStatement pstListSubcontexts = jdbcConnection.prepareStatement(listSubcontextsSql);
                try {
                    // For context a the four parameters are 3, a/, a and 3.
                    pstListSubcontexts.setInt(1, prefix.length() + 1);
                    pstListSubcontexts.setString(2, prefix);
                    pstListSubcontexts.setString(3, contextNameStr);
                    pstListSubcontexts.setInt(4, prefix.length() + 1);
                    final ResultSet rs = pstListSubcontexts.executeQuery();
                    try {
                        while (rs.next()) {
                            // A null value marks a subcontext in the result, mirroring how bind
                            // uses a null object to mean a context.
                            result.put(rs.getString(1), null);
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    pstListSubcontexts.close();
                }
                jdbcConnection.commit();
                return result;

            } finally {
                try {
                    jdbcConnection.rollback();
                } finally {
                    jdbcConnection.close();
                }
            }
        } catch (final SQLException e) {
            throw new NamingException(e.getMessage());
        } catch (final IOException e) {
            throw new NamingException(e.getMessage());
        } catch (final ClassNotFoundException e) {
            throw new NamingException(e.getMessage());
        }
    }

    /**
     * Selects the context, locking it.
     */
    private static final String isContextExistSql = new StringBuffer("SELECT CONTEXT_ID ").append("FROM JNDI_CONTEXT ")
            .append("WHERE CONTEXT = ? FOR UPDATE").toString();

    /**
     * @param contextName
     * @param jdbcConnection
     * @return true if the context exists; false otherwise.
     * @throws SQLException
     */
    protected boolean isContextExist(final String contextName, final Connection jdbcConnection) throws SQLException {

        // Only existence is read, and the CONTEXT_ID value is ignored. FOR UPDATE locks an
        // existing row for the rest of the caller's transaction. That holds only with auto-commit
        // off, which every caller here sets before calling.
        final PreparedStatement pstCheckContext = jdbcConnection.prepareStatement(isContextExistSql);
        try {
            // Indicate the context to get.
            pstCheckContext.setString(1, contextName);

            final ResultSet rsCheckContext = pstCheckContext.executeQuery();
            try {
                if (rsCheckContext.next()) {
                    // Exists
                    return true;
                }
                // Does not exist

            } finally {
                rsCheckContext.close();
            }
        } finally {
            pstCheckContext.close();
        }
        return false;
    }

    /**
     * CONTEXT_ID is not supplied, so its value comes from the table definition passed to
     * createTables.
     */
    private static final String createContextSql = new StringBuffer("INSERT INTO JNDI_CONTEXT (CONTEXT) VALUES (?)")
            .toString();

    /**
     * @param contextName
     * @param jdbcConnection
     * @throws SQLException
     */
    private void createContext(final String contextName, final Connection jdbcConnection) throws SQLException {

        final PreparedStatement pstCreateContext = jdbcConnection.prepareStatement(createContextSql);
        try {
            // Indicate the context name for table JNDI_CONTEXT.
            pstCreateContext.setString(1, contextName);

            pstCreateContext.executeUpdate();

        } finally {
            pstCreateContext.close();
        }

    }

    private static final String destroyContextByIdSql = new StringBuffer(
            "DELETE FROM JNDI_CONTEXT WHERE CONTEXT_ID = ?").toString();

    /**
     * @param contextId
     * @param jdbcConnection
     * @throws SQLException
     */
    private void destroyContextById(final int contextId, final Connection jdbcConnection) throws SQLException {

        // Deletes only the context row. unbind has already established that the context holds no
        // bindings.
        final PreparedStatement pstDestroyContext = jdbcConnection.prepareStatement(destroyContextByIdSql);
        try {
            // Indicate context id to delete
            pstDestroyContext.setInt(1, contextId);

            pstDestroyContext.executeUpdate();

        } finally {
            pstDestroyContext.close();
        }

    }

    /**
     * The condition on JNDI_BIND.NAME discards the null-name row the LEFT JOIN would give an empty
     * context. A row comes back only when that name is bound in that context.
     */
    private static final String isBoundObjectExistWithoutLockSql = new StringBuffer("SELECT JNDI_CONTEXT.CONTEXT_ID, JNDI_BIND.NAME ")
            .append("FROM JNDI_CONTEXT LEFT JOIN JNDI_BIND ")
            .append("ON JNDI_CONTEXT.CONTEXT_ID = JNDI_BIND.CONTEXT_ID ")
            .append("WHERE JNDI_CONTEXT.CONTEXT = ? ")
            .append("AND JNDI_BIND.NAME = ?")
            .toString();

    /**
     * @param contextName
     * @param objectName
     * @param jdbcConnection
     * @return true if the bound object exists; false otherwise.
     * @throws SQLException
     */
    private boolean isBoundObjectExistWithoutLock(final String contextName, final String objectName, final Connection jdbcConnection)
            throws SQLException {

        // No FOR UPDATE here, so the check reads without locking any row.
        final PreparedStatement pstCheckBoundObject = jdbcConnection.prepareStatement(isBoundObjectExistWithoutLockSql);
        try {
            // Indicate the context to check.
            pstCheckBoundObject.setString(1, contextName);
            // Indicate the object to check
            pstCheckBoundObject.setString(2, objectName);

            final ResultSet rsCheckBoundObject = pstCheckBoundObject.executeQuery();
            try {
                if (rsCheckBoundObject.next()) {

                    // Object already exist.
                    return true;

                } else {

                    // Object does not exist.
                    return false;
                }

            } finally {
                rsCheckBoundObject.close();
            }
        } finally {
            pstCheckBoundObject.close();
        }
    }

    /**
     * INSERT with SELECT resolves the context id by name in the same statement. With no column
     * list, JNDI_BIND's columns must be in the order context id, name, object. A missing context
     * makes the SELECT empty, so no row is inserted.
     */
    private static final String createBoundObjectSql = new StringBuffer("INSERT INTO JNDI_BIND ")
            .append("SELECT CONTEXT_ID, ?, ? FROM JNDI_CONTEXT WHERE CONTEXT = ?")
            .toString();

    /**
     * @param contextName
     * @param objectName
     * @param object
     * @param jdbcConnection
     * @throws SQLException
     * @throws IOException
     * @throws NameNotFoundException
     *             if the context does not exist, so that no row is inserted
     */
    private void createBoundObject(final String contextName, final String objectName, final Object object,
            final Connection jdbcConnection) throws SQLException, IOException, NameNotFoundException {

        final PreparedStatement pstCreateBoundObject = jdbcConnection.prepareStatement(createBoundObjectSql);
        try {
            // Indicate the object name
            pstCreateBoundObject.setString(1, objectName);
            // Indicate the object
            writeObject(pstCreateBoundObject, 2, object);

            // Indicate the context
            pstCreateBoundObject.setString(3, contextName);

            // Zero means the SELECT matched no context. The exception propagates, and the caller's
            // finally block rolls back.
            if (pstCreateBoundObject.executeUpdate() == 0) {
                throw new NameNotFoundException(contextName + " does not exist.");
            }

        } finally {
            pstCreateBoundObject.close();
        }

    }

    /**
     * Serializes the object into the given statement parameter.
     * 
     * @param pst
     * @param idx
     * @param object
     * @throws SQLException
     * @throws IOException
     */
    private static final void writeObject(final PreparedStatement pst, final int idx, final Object object)
            throws SQLException, IOException {
        // The object is serialized fully into memory and passed with its exact byte count from
        // baos.size(), so the driver knows the stream length in advance.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        baos.close();
        pst.setBinaryStream(idx, new ByteArrayInputStream(baos.toByteArray()), baos.size());
    }

    /**
     * Matches the rows for one name in one context. getBoundObject reads only the first of them.
     */
    private static final String getBoundObjectSql = new StringBuffer("SELECT JNDI_BIND.OBJECT ")
            .append("FROM JNDI_CONTEXT INNER JOIN JNDI_BIND ")
            .append("ON JNDI_CONTEXT.CONTEXT_ID = JNDI_BIND.CONTEXT_ID ").append("WHERE JNDI_CONTEXT.CONTEXT = ? ")
            .append("AND JNDI_BIND.NAME = ?").toString();

    /**
     * @param contextName
     * @param objectName
     * @param jdbcConnection
     * @return the bound object, or null if it does not exist
     * @throws SQLException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private Object getBoundObject(final String contextName, final String objectName, final Connection jdbcConnection)
            throws SQLException, IOException, ClassNotFoundException {

        final PreparedStatement pstGetBoundObject = jdbcConnection.prepareStatement(getBoundObjectSql);
        try {
            // Indicate the context and the object name to get.
            pstGetBoundObject.setString(1, contextName);
            pstGetBoundObject.setString(2, objectName);

            final ResultSet rs = pstGetBoundObject.executeQuery();
            try {
                if (rs.next()) {
                    // Exists
                    return readObject(rs, 1);
                }
                // Does not exist

            } finally {
                rs.close();
            }
        } finally {
            pstGetBoundObject.close();
        }
        return null;
    }

    /**
     * @param rs
     * @param idx
     * @return the deserialized object
     * @throws SQLException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    protected static final Object readObject(final ResultSet rs, final int idx) throws SQLException, IOException,
            ClassNotFoundException {
        // Reads the column as a binary stream and deserializes one object. The result set must
        // still be positioned on the row. Shared by list and getBoundObject.
        final InputStream is = rs.getBinaryStream(idx);
        final ObjectInputStream ois = new ObjectInputStream(is);
        return (ois.readObject());
    }

    /**
     * When the context is missing, the subquery yields a null CONTEXT_ID, which matches no row.
     * The update count is then zero, just as when the name is absent.
     */
    private static final String updateBoundObjectSql = new StringBuffer("UPDATE JNDI_BIND ").append("SET OBJECT = ? ")
            .append("WHERE CONTEXT_ID = (SELECT CONTEXT_ID FROM JNDI_CONTEXT WHERE CONTEXT = ?) ")
            .append("AND NAME = ?").toString();

    /**
     * @param contextName
     * @param objectName
     * @param object
     * @param jdbcConnection
     * @return true if a bound object was updated
     * @throws SQLException
     * @throws IOException
     */
    private boolean updateBoundObject(final String contextName, final String objectName, final Object object,
            final Connection jdbcConnection) throws SQLException, IOException {

        // Parameter order here is object, context, name, following the placeholders in
        // updateBoundObjectSql.
        final PreparedStatement pstUpdateBoundObject = jdbcConnection.prepareStatement(updateBoundObjectSql);
        try {
            // Indicate the object
            writeObject(pstUpdateBoundObject, 1, object);

            // Indicate the context
            pstUpdateBoundObject.setString(2, contextName);

            // Indicate the object name to update.
            pstUpdateBoundObject.setString(3, objectName);

            // No error is detected if this update uses a wrong context id.
            return pstUpdateBoundObject.executeUpdate() != 0;

        } finally {
            pstUpdateBoundObject.close();
        }

    }

    /**
     * As in the update, a missing context makes the subquery null, so nothing is deleted.
     */
    private static final String destroyBoundObjectSql = new StringBuffer("DELETE FROM JNDI_BIND ")
            .append("WHERE NAME = ? ")
            .append("AND CONTEXT_ID = (SELECT CONTEXT_ID FROM JNDI_CONTEXT WHERE CONTEXT = ? )").toString();

    /**
     * @param contextName
     * @param objectName
     * @param jdbcConnection
     * @return true if a bound object was deleted
     * @throws SQLException
     */
    private boolean destroyBoundObject(final String contextName, final String objectName, final Connection jdbcConnection)
            throws SQLException {

        // Parameter order differs from the update: name first, then context.
        final PreparedStatement pstDestroyBoundObject = jdbcConnection.prepareStatement(destroyBoundObjectSql);
        try {
            // Indicate the object to delete
            pstDestroyBoundObject.setString(1, objectName);
            // Indicate the context
            pstDestroyBoundObject.setString(2, contextName);

            return pstDestroyBoundObject.executeUpdate() != 0;

        } finally {
            pstDestroyBoundObject.close();
        }

    }

}

/*
 * Supplies the MySQL dialect of the registry's SQL to the shared client: the DDL for the context
 * and binding tables, the statement that inserts the root context, and the query that finds direct
 * subcontexts. The constructor passes the connection settings to the superclass first and only
 * then, when table checking is on, creates the tables, so that setup must come before the DDL
 * runs. Listing hands this dialect's subcontext query to the superclass.
 */
package org.ow2.petals.registry.database;

import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.ow2.petals.util.LoggingUtil;

/**
 * JDBC based JNDI client for MySQL. Names are compared case-sensitively, as in the other databases.
 */
public class MySqlClient extends RegistryClient {

    /**
     * Both name columns use the binary utf8mb4 collation, so the UNIQUE constraint and the primary
     * key compare bytes; JNDI_BIND is keyed by context id plus name, so a name can exist only once
     * per context.
     */
    private static final String[] createTablesSql = {
            new StringBuffer("CREATE TABLE IF NOT EXISTS JNDI_CONTEXT (")
                    .append("CONTEXT_ID INT AUTO_INCREMENT PRIMARY KEY, ")
                    .append("CONTEXT VARCHAR(255) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin NOT NULL UNIQUE) ")
                    .append("ENGINE=InnoDB").toString(),
            new StringBuffer("CREATE TABLE IF NOT EXISTS JNDI_BIND (").append("CONTEXT_ID INT NOT NULL, ")
                    .append("NAME VARCHAR(255) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin NOT NULL, ")
                    .append("OBJECT LONGBLOB, ").append("PRIMARY KEY (CONTEXT_ID, NAME)) ").append("ENGINE=InnoDB")
                    .toString() };

    /**
     * INSERT IGNORE lets the root insert run on every start, without failing on the UNIQUE column
     * once the row already exists.
     */
    private static final String createRootContextSql = new StringBuffer("INSERT IGNORE INTO JNDI_CONTEXT (CONTEXT) ")
            .append("VALUES (?)").toString();

    /**
     * Keeps rows whose CONTEXT starts with the bound prefix, drops the context itself, and drops
     * any row with a '/' at or after the start position, which leaves only direct children; e.g.
     * with prefix 'a/' and position 3, 'a/b' yields 'b', while 'a/b/c' is dropped because its
     * slash is at 4.
     */
    private static final String listSubcontextsSql = new StringBuffer("SELECT SUBSTRING(CONTEXT, ?) ")
            .append("FROM JNDI_CONTEXT ").append("WHERE LOCATE(?, CONTEXT) = 1 AND CONTEXT <> ? ")
            .append("AND LOCATE('/', CONTEXT, ?) = 0").toString();

    public MySqlClient(final String connectionUrl, final String username, final String password,
            final int connectionPoolSize, final int batchSize, final boolean checkTables, final LoggingUtil log)
            throws NamingException {
        super(connectionUrl, username, password, connectionPoolSize, batchSize, checkTables, log);
        if (checkTables) {
            createTables(createTablesSql, createRootContextSql);
        }
    }

    @Override
    public Map<String, Object> list(final CompositeName contextName) throws NameNotFoundException, NamingException {
        return list(contextName, listSubcontextsSql);
    }
}

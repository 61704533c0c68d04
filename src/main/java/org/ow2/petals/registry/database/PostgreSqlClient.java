/*
 * Supplies the PostgreSQL dialect of the registry's SQL: table DDL, the root context insert and
 * the direct-subcontext query. The constructor sets up the superclass connection before it creates
 * any tables, and only when table checking is on; listing passes this dialect's query to the
 * superclass.
 */
package org.ow2.petals.registry.database;

import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.ow2.petals.util.LoggingUtil;

/**
 * JDBC based JNDI client for PostgreSQL.
 */
public class PostgreSqlClient extends RegistryClient {

    private static final String[] createTablesSql = {
            new StringBuffer("CREATE TABLE IF NOT EXISTS JNDI_CONTEXT (").append("CONTEXT_ID SERIAL PRIMARY KEY, ")
                    .append("CONTEXT VARCHAR(255) NOT NULL UNIQUE)").toString(),
            new StringBuffer("CREATE TABLE IF NOT EXISTS JNDI_BIND (").append("CONTEXT_ID INTEGER NOT NULL, ")
                    .append("NAME VARCHAR(255) NOT NULL, ").append("OBJECT BYTEA, ")
                    .append("PRIMARY KEY (CONTEXT_ID, NAME))").toString() };

    /**
     * ON CONFLICT DO NOTHING makes the root insert idempotent against the UNIQUE CONTEXT column,
     * so repeated starts do not fail.
     */
    private static final String createRootContextSql = new StringBuffer("INSERT INTO JNDI_CONTEXT (CONTEXT) ")
            .append("VALUES (?) ON CONFLICT DO NOTHING").toString();

    /**
     * STARTS_WITH keeps descendants of the bound prefix and the inequality removes the context
     * itself; STRPOS on the tail from the start position is 0 only when the tail has no '/', e.g.
     * 'a/b' passes for prefix 'a/' and position 3, while 'a/b/c' does not.
     */
    private static final String listSubcontextsSql = new StringBuffer("SELECT SUBSTR(CONTEXT, ?) ")
            .append("FROM JNDI_CONTEXT ").append("WHERE STARTS_WITH(CONTEXT, ?) AND CONTEXT <> ? ")
            .append("AND STRPOS(SUBSTR(CONTEXT, ?), '/') = 0").toString();

    public PostgreSqlClient(final String connectionUrl, final String username, final String password,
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

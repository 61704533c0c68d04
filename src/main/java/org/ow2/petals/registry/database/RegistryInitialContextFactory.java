/*
 * Builds a RegistryContextImpl rooted at the empty path from a JNDI environment table. It reads
 * the logger, the provider URL, the credentials, the pool size and the batch size, and fills in a
 * default for each credential or size that is missing or empty. The URL is only checked to parse
 * as a URI.
 */
package org.ow2.petals.registry.database;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.ow2.petals.util.LoggingUtil;

/**
 * This class implements a method that fabricate an InitialContext instance.
 * <p>
 * This method gets the DB URL and connection settings from the JNDI environment.
 * </p>
 * <p>
 * This class should be referenced in the JNDI environment by the key {@link Context#INITIAL_CONTEXT_FACTORY}.
 * </p>
 */
public class RegistryInitialContextFactory implements InitialContextFactory {
    // connection pool size
    private static final String POOLSIZE = "java.naming.poolsize";

    protected static final String DEFAULT_USERNAME = "sa";

    protected static final String DEFAULT_PASSWORD = "";

    protected static final int DEFAULT_POOLSIZE = 5;

    protected static final int DEFAULT_BATCHSIZE = 10;
    
    private static final String JAVA_NAMING_FACTORY_LOGGER = "java.naming.factory.logger";

    @Override
    public Context getInitialContext(final Hashtable<?, ?> environment) throws NamingException {
        // The environment must hold a LoggingUtil under this key; otherwise log is null and the
        // next call throws NullPointerException.
        final LoggingUtil log = (LoggingUtil) environment.get(JAVA_NAMING_FACTORY_LOGGER);
        log.info("Initializing a PostgreSQL initial context");
        String urlStr = (String) environment.get(Context.PROVIDER_URL);
        try {
            // The URI is built only to validate syntax and then discarded; a null URL makes this
            // constructor throw NullPointerException.
            new URI(urlStr);
        } catch (final URISyntaxException e) {
            final NamingException nex = new NamingException(e.getMessage());
            // Keeping the URISyntaxException as root cause lets callers see the parse position and
            // reason.
            nex.setRootCause(e);
            throw nex;
        }
        log.info("  - PostgreSQL connection URL: " + urlStr);
        String username = (String) environment.get(Context.SECURITY_PRINCIPAL);
        if (username == null || username.length() == 0) {
            username = DEFAULT_USERNAME;
        }
        log.info("  - PostgreSQL connection username: " + username);
        String password = (String) environment.get(Context.SECURITY_CREDENTIALS);
        if (password == null || password.length() == 0) {
            password = DEFAULT_PASSWORD;
        }
        String connectionPoolSizeStr = (String) environment.get(POOLSIZE);
        int connectionPoolSize;
        // For example "8" gives 8, while null or "" gives 5; a non-numeric string makes parseInt
        // throw NumberFormatException.
        if (connectionPoolSizeStr == null || connectionPoolSizeStr.length() == 0) {
            connectionPoolSize = DEFAULT_POOLSIZE;
        } else {
            connectionPoolSize = Integer.parseInt(connectionPoolSizeStr);
        }
        log.info("  - PostgreSQL connection pool size: " + connectionPoolSize);
        String batchsizeStr = (String) environment.get("java.naming.batchsize");
        int batchSize;
        if (batchsizeStr == null || batchsizeStr.length() == 0) {
            batchSize = DEFAULT_BATCHSIZE;
        } else {
            batchSize = Integer.parseInt(batchsizeStr);
        }
        log.info("  - PostgreSQL connection batchsize: " + batchSize);
        log.info("PostgreSQL initial context initialized.");
        // This constructor checks the database structures and chooses the MySQL or PostgreSQL
        // client by a substring of the URL, throwing NamingException for any other URL.
        return new RegistryContextImpl(urlStr, username, password, connectionPoolSize, batchSize, log);
    }
}

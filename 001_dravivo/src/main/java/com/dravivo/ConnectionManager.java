package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.logging.ILogNode;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.pool.ObjectPool;

public class ConnectionManager {
    private final AbstractDataStore owner;
    private final ILogNode logger;
    private final DataSource dataSource;
    
    private boolean reconnecting;

    public ConnectionManager(AbstractDataStore owner) {
        this.owner = owner;
        
        this.dataSource = owner.getPooledDataSource();
        this.logger = owner.getLogger();
    }

     /**
     * Attempt to connect to the Database, retrying with a growing delay when opening the connection fails.
     *
     * @return The open Connection
     * @throws SQLException If connection is not excepted, or no more retries are permitted based on the maximum number of attempts.
     */
    public Connection getConnection() throws SQLException {
        // Retries until a connection opens. retryOnConnectError throws after the fourth failed
        // attempt or on a non-retriable error. The sleeps double: 100, 200, 400 ms.
        Connection connection = null;
        int numRetries = 0;

        int delay = 100;
        
        while(connection == null) {
            numRetries++;
            try {
                connection = AccessController.doPrivileged(new PrivilegedExceptionAction<Connection>() {
                    public Connection openConnection() throws SQLException {
                        return dataSource.getConnection();
                    }

                    @Override
                    public Connection run() throws Exception {
                        return openConnection();
                    }
                });
            } catch (PrivilegedActionException pae) {
                Throwable innerException = pae.getCause();

                if (innerException instanceof SQLException) {
                    SQLException persistenceException = (SQLException) innerException;

                    retryOnConnectError(numRetries, persistenceException);
                    // An interrupt is logged, the interrupt flag is restored and the last error
                    // is thrown without further retries.
                    try { Thread.sleep(delay); delay *= 2; } catch (InterruptedException e) { logger.error("InterruptedException while sleeping in ConnectionManager::getConnection:" + e.getMessage()); Thread.currentThread().interrupt(); throw persistenceException; }
                } else {
                    // A non-SQL cause is wrapped as unchecked and is not retried.
                    throw new ConnectionBusRuntimeException(innerException);
                }
            }
        }

        // Logs recovery only after an earlier give-up flagged a connection-class failure.
        if (reconnecting ) {
                logger.info("Successfully reconnected to database.");
                reconnecting = false;
            }

        return connection;
    }

    public void clearPool() {
        owner.clearConnectionPool();
    }

    public void invalidateConnection(Connection connection) {
        owner.invalidateConnection(connection);
    }

    /**
     * Like getConnection but for the fallback source. It returns null right away when no fallback
     * source is configured, and it never sets the reconnecting flag.
     */
    public Connection getFallbackConnection() throws SQLException {
        Connection connection = null;
        int numRetries = 0;
        
        int delay = 100;
        
        boolean abort = false;
        
        while(!abort && connection == null) {
            numRetries++;
            try {
                DataSource fallbackDataSource = owner.getFallbackDataSource();
                if (fallbackDataSource != null) {
                connection = AccessController.doPrivileged(new PrivilegedExceptionAction<Connection>() {
                    public Connection openConnection() throws SQLException {
                        return owner.getFallbackDataSource().getConnection();
                    }

                    @Override
                    public Connection run() throws Exception {
                        return openConnection();
                    }
                });
                } else {
                    abort = true;
                }   
            } catch (PrivilegedActionException pae) {
                Throwable innerException = pae.getCause();

                if (innerException instanceof SQLException) {
                    SQLException persistenceException = (SQLException) innerException;

                    logConnectError(numRetries, persistenceException);
                    try { Thread.sleep(delay); delay *= 2; } catch (InterruptedException e) { logger.error("InterruptedException while sleeping in ConnectionManager::getConnection:" + e.getMessage()); Thread.currentThread().interrupt(); throw persistenceException; }
                } else {
                    throw new ConnectionBusRuntimeException(innerException);
                }
            }
        }

        return connection;
    }
    
    public void releaseResources() {
        owner.closeConnectionPool();
    }

    public AbstractDataStore getDataStore() {
        return owner;
    }

    /**
     * Decide whether a SQLException that occured on establishing a connection to the data base should
     * be retried, based on the number of retries already attempted. Throws the exception if retry
     * may not be attempted.
     *
     * @param attemptsDone Number of attempts performed so far.
     * @param persistenceException The SQLException to examine
     * @throws SQLException If the error is not retriable based on the error codes or not more retries may be attempted
     */
    private void retryOnConnectError(int attemptsDone, SQLException persistenceException) throws SQLException {
        // An error matching the database's single rule is thrown at once, without retry or
        // logging.
        final NameGenerator gen = NameGenerator.forDatabase(owner.getSettings().getDatabaseType());
        if (gen.getRule() != null && gen.getRule().errorCode == persistenceException.getErrorCode()  &&
                ObjectUtils.equals(gen.getRule().sqlState, persistenceException.getSQLState()))
            throw persistenceException;

        final ObjectPool connectionPool = owner.getConnectionPool();
        if (connectionPool != null) {
            final StringBuilder msg = new StringBuilder();
            msg.append("Database connections: ").append(connectionPool.getNumActive()).append(" active, ")
                    .append(connectionPool.getNumIdle()).append(" idle.");
            logger.warn(msg.toString());
        }

        // first check the retry rules
        if (gen.findRule(persistenceException.getErrorCode(), persistenceException.getSQLState()) != null ) {
            throw persistenceException;
           }

        // If we cannot retry any more or are not supposed to retry then throw the exception
        if (attemptsDone > 3) {
            logger.error("Opening JDBC connection to " + owner.getSettings().getHost() + ":" + owner.getSettings().getPort() + " failed with SQLState: " + persistenceException.getSQLState() + " Error code: " + persistenceException.getErrorCode()
                    + " Message: " + persistenceException.getMessage() + ", giving up...(" + attemptsDone + "/4)");
            String state = persistenceException.getSQLState();
            // SQLSTATE class 08 (connection exception) or 57 (operator intervention), except 57014
            // (query canceled), marks the failure as connection loss, so the next success logs a
            // reconnect.
            if ( state != null && (state.startsWith("08") || (state.startsWith("57") && !state.equals("57014")))  ) {
                reconnecting = true;
            } // do not set reconnecting if we cannot detect the connection-error category
            throw persistenceException;
        }
        logger.error("Opening JDBC connection to " + owner.getSettings().getHost() + ":" + owner.getSettings().getPort() + " failed with SQLState: " + persistenceException.getSQLState() + " Error code: " + persistenceException.getErrorCode()
                + " Message: " + persistenceException.getMessage() + " Retrying...(" + attemptsDone + "/4)");
    }
    
    /**
     * Same checks as retryOnConnectError, but without the pool statistics or the reconnecting
     * flag.
     */
    private void logConnectError(int attemptsDone, SQLException persistenceException) throws SQLException {
        final NameGenerator gen = NameGenerator.forDatabase(owner.getSettings().getDatabaseType());
        if (gen.getRule() != null && gen.getRule().errorCode == persistenceException.getErrorCode()  &&
                ObjectUtils.equals(gen.getRule().sqlState, persistenceException.getSQLState()))
            throw persistenceException;

        // first check the retry rules
        if (gen.findRule(persistenceException.getErrorCode(), persistenceException.getSQLState()) != null ) {
            throw persistenceException;
           }

        // If we cannot retry any more or are not supposed to retry then throw the exception
        if (attemptsDone > 3) {
            logger.error("Opening JDBC connection to " + owner.getSettings().getHost() + ":" + owner.getSettings().getPort() + " failed with SQLState: " + persistenceException.getSQLState() + " Error code: " + persistenceException.getErrorCode()
                    + " Message: " + persistenceException.getMessage() + ", giving up...(" + attemptsDone + "/4)");
            throw persistenceException;
        }
        logger.error("Opening JDBC connection to " + owner.getSettings().getHost() + ":" + owner.getSettings().getPort() + " failed with SQLState: " + persistenceException.getSQLState() + " Error code: " + persistenceException.getErrorCode()
                + " Message: " + persistenceException.getMessage() + " Retrying...(" + attemptsDone + "/4)");
    }
}

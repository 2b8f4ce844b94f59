/*
 * Holds the JDBC data sources for one database and hands out a query renderer for its type. The
 * static create picks a subclass by database type. initDataSources must run first: it builds the
 * unpooled primary source, the secondary (fallback) source and a Commons DBCP pool over the
 * primary, and until then the pooled getter and the pool methods have nothing to work on.
 * Subclasses provide the two raw sources, the driver name and database preparation, and may use
 * createDatabaseUnlessExists, which works through the fallback source. The clear, invalidate and
 * close methods log failures instead of throwing, and they skip the work while no pool exists.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbcp.DataSourceConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

public abstract class AbstractDataStore {

    /**
     * Null until initDataSources runs, which is why the clear, invalidate and close methods check
     * it first.
     */
    private ObjectPool<Connection> connectionPool;
    /**
     * Unpooled primary source; the pool draws its physical connections from it.
     */
    private DataSource rawDataSource;
    /**
     * Pooled wrapper returned by getPooledDataSource.
     */
    private DataSource dataSource;
    private DataSource fallbackDataSource;
    
    private final ILogNode logger;
    protected final JdbcDataStoreSettings settings;
    /**
     * Created on the first getQueryRenderer call and reused afterwards.
     */
    private OqlQueryRenderer queryRenderer;

    protected AbstractDataStore(JdbcDataStoreSettings settings, ILogNode logger) {
        this.settings = settings;
        this.logger = logger;
    }

    /**
     * A type outside the four handled cases ends in a ConnectionBusRuntimeException.
     */
    public static AbstractDataStore create(JdbcDataStoreSettings settings, ILogNode logger) {
        switch (settings.getDatabaseType()) {
            case HSQLDB:
                return new HsqldbDatabaseConnection(settings, logger);
            case POSTGRESQL:
                return new PostgresDataStore(settings, logger);
            case SQLSERVER:
                return new SqlServerDataStore(settings, logger);
            case ORACLE:
                return new OracleDataStore(settings, logger);
            default:
                throw new ConnectionBusRuntimeException("Invalid database type: " + settings.getDatabaseType());
        }
    }
    
    /**
     * Order matters: createPoolingDataSource reads getDataSource(), so the raw primary source must
     * be assigned before the pool is built, or the connection factory would be given null.
     */
    public void initDataSources() {
        rawDataSource = createPrimaryDataSource();
        fallbackDataSource = createSecondaryDataSource();
        dataSource = createPoolingDataSource();
    }
    
    protected abstract DataSource createPrimaryDataSource();
    
    protected abstract DataSource createSecondaryDataSource();
    
    /**
     * Drops the pool's idle connections; it does nothing before initDataSources, and failures are
     * only logged.
     */
    public void clearConnectionPool() {
        if (connectionPool!=null) {
            try {
            	connectionPool.clear();
            } catch (Exception e) {
                logger.error("Error occurred on clearing the JDBC connection pool.", e);
            }
        }
    }
    
    public abstract void prepareDatabase();

    /**
     * Creates the database of the settings through the fallback data source unless the query,
     * which takes the database name as its parameter, finds it.
     */
    protected void createDatabaseUnlessExists(String existsQuery, String createStatement) {
        String databaseName = settings.getDatabaseName();
        Connection connection = null;
        try {
            connection = getFallbackDataSource().getConnection();
            PreparedStatement exists = connection.prepareStatement(existsQuery);
            exists.setString(1, databaseName);
            ResultSet resultSet = exists.executeQuery();
            // Existence is decided only by whether the query returns at least one row; the row's
            // contents are ignored.
            boolean found = resultSet.next();
            resultSet.close();
            exists.close();
            if (!found) {
                // The create statement is executed as given, with no parameter, so it has to carry
                // the database name itself.
                Statement create = connection.createStatement();
                create.execute(createStatement);
                create.close();
            }
        } catch (SQLException e) {
            // Any SQL failure in the check or the creation is rethrown unchecked with the database
            // name, while a failure closing the connection is only logged as a warning.
            throw new ConnectionBusRuntimeException("Error creating database '" + databaseName + "'.", e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    getLogger().warn("Error on closing the connection to the maintenance database.");
                }
            }
        }
    }
    
	/**
	 * Returns a new empty mutable list on each call; subclasses can override it to supply extra
	 * statements.
	 */
	public List<SqlStatement> getAdditionalConfigs(Configuration configuration) {
		return Lists.newArrayList();
	}

	/**
	 * Builds the renderer for the configured type on first use, with a NameGenerator for that
	 * type, and caches it in queryRenderer.
	 */
	public OqlQueryRenderer getQueryRenderer() {
        OqlQueryRenderer qr = queryRenderer;
        
        if (qr == null) {
            DatabaseType type = getSettings().getDatabaseType();
            NameGenerator nameGenerator = NameGenerator.forDatabase(type);
            switch (type) {
                case HSQLDB:
                    qr = new HsqldbQueryRenderer(nameGenerator);
                    break;
                case POSTGRESQL:
                    qr = new PostgreSqlRenderer(nameGenerator);
                    break;
                case SQLSERVER:
                    qr = new SqlServerQueryRenderer(nameGenerator);
                    break;
                case ORACLE:
                    qr = new OracleQueryRenderer(nameGenerator);
                    break;
                default:
                    throw new ConnectionBusRuntimeException("No query renderer suitable for this database type [" + type.name() + "].");    
            }
            
            queryRenderer = qr;
        }
            
        return qr;
    }
    
    /**
     * Removes the given connection from the pool so it is not handed out again; it does nothing
     * without a pool, and errors are logged, not thrown.
     */
    public void invalidateConnection(Connection connection) {
        if (connectionPool!=null) {
            try {
            	connectionPool.invalidateObject(connection);
            } catch (Exception e) {
                logger.error("Error occurred on invalidating an invalid JDBC connection.", e);
            }
        }
    }

    /**
     * The pool blocks when exhausted, waiting up to ConnectionPoolingMaxWait. All seven tuning
     * values come from settings properties and must hold a Long or an Integer as cast, since a
     * missing one fails on unboxing and a wrong type fails on the cast.
     */
    private DataSource createPoolingDataSource() {
        // ConnectionPool is configured from the Connection Bus properties
        connectionPool = new GenericObjectPool(null);
        ((GenericObjectPool)connectionPool).setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        ((GenericObjectPool)connectionPool).setMaxWait((Long) settings.getProperty("ConnectionPoolingMaxWait"));
        ((GenericObjectPool)connectionPool).setMaxActive((Integer) settings.getProperty("ConnectionPoolingMaxActive"));
        ((GenericObjectPool)connectionPool).setMaxIdle((Integer) settings.getProperty("ConnectionPoolingMaxIdle"));
        ((GenericObjectPool)connectionPool).setMinIdle((Integer) settings.getProperty("ConnectionPoolingMinIdle"));
        ((GenericObjectPool)connectionPool).setTimeBetweenEvictionRunsMillis((Long) settings.getProperty("ConnectionPoolingTimeBetweenEvictionRunsMillis"));
        ((GenericObjectPool)connectionPool).setSoftMinEvictableIdleTimeMillis((Long) settings.getProperty("ConnectionPoolingSoftMinEvictableIdleTimeMillis"));
        ((GenericObjectPool)connectionPool).setNumTestsPerEvictionRun((Integer) settings.getProperty("ConnectionPoolingNumTestsPerEvictionRun"));

        // Physical connections come from the unpooled primary source. The
        // PoolableConnectionFactory below gets no statement pool and no validation query, and it
        // sets connections to read-write with auto-commit on.
        DataSourceConnectionFactory connectionFactory = new DataSourceConnectionFactory(getDataSource());

        // the factory registers itself with the pool on construction
        @SuppressWarnings("unused")
        PoolableConnectionFactory poolableConnectionFactory = 
            new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, false, true);

        
        logger.trace("ConnectionPooling successfully setup");

        // Getting a connection from this data source borrows one from the pool, and closing it
        // returns it there.
        return new PoolingDataSource(connectionPool);
    }
    
    public DataSource getDataSource() {
        return rawDataSource;
    }
    
    public DataSource getPooledDataSource() {
        return dataSource;
    }
    
    public DataSource getFallbackDataSource() {
        return fallbackDataSource;
    }
    
    /**
     * Closes the pool if one exists; any failure is logged rather than thrown.
     */
    public void closeConnectionPool() {
        try {
            if (connectionPool != null) {
                connectionPool.close();
            }
        } catch (Exception e) {
            logger.error("Error on releasing Connection Bus resources.", e);
        }
    }

    public ObjectPool<Connection> getConnectionPool() {
        return connectionPool;
    }

    public JdbcDataStoreSettings getSettings() {
        return settings;
    }
    
    public abstract String getJdbcDriverName();
    
    public ILogNode getLogger() {
        return logger;
    }
}

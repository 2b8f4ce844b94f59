/*
 * Base for the supported database kinds: create picks a subclass by the settings' type, and
 * initialize then builds the raw, alternate and pooled data sources. The pool built there is kept
 * and serves clearPool, invalidateConnection and closePool, each of which does nothing while no
 * pool exists and logs rather than throws on failure. A query renderer matching the type is built
 * on its first request and reused after that.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbcp.DataSourceConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

public abstract class Database
{
	private ObjectPool<Connection> pool;

	private DataSource dataSource;

	private DataSource pooledDataSource;

	private DataSource alternateDataSource;

	private final ILogNode logger;

	protected final ConnectionSettings settings;

	private QueryRenderer queryRenderer;

	protected Database(ConnectionSettings settings, ILogNode logger)
	{
		super();
		this.settings = settings;
		this.logger = logger;
	}

	/**
	 * A type without a case here ends in a ConnectionBusRuntimeException.
	 */
	public static Database create(ConnectionSettings settings, ILogNode logger)
	{
		switch (settings.getType())
		{
		case HSQLDB:
			return new HsqldbDatabaseConnector(settings, logger);
		case POSTGRESQL:
			return new PostgresDatabaseHelper(settings, logger);
		case SQLSERVER:
			return new SqlServerDatabaseSetup(settings, logger);
		case ORACLE:
			return new OracleDatabaseConnector(settings, logger);
		default:
			throw new ConnectionBusRuntimeException("Invalid database type: " + settings.getType());
		}
	}

	public void initialize()
	{
		this.dataSource = createDataSource();
		this.alternateDataSource = createAlternateDataSource();
		// Must come after the raw data source is set, because the pool draws its connections from
		// getDataSource.
		this.pooledDataSource = createPooledDataSource();
	}

	protected abstract DataSource createDataSource();

	protected abstract DataSource createAlternateDataSource();
	
	public void clearPool() {
		if (this.pool != null)
			try
			{
				this.pool.clear();
			}
			catch (Exception e)
			{
				logger.error("Error occurred on clearing the JDBC connection pool.", e);
			}
	}

	public abstract void configureDatabase();

	/**
	 * Returns a new, empty list unless a subclass overrides it.
	 */
	public List<SqlCommand> getDatabaseObjects(Configuration settings)
	{
		return Lists.newArrayList();
	}

	public QueryRenderer getQueryRenderer() {
		QueryRenderer sqlGenerator = this.queryRenderer;
		if (sqlGenerator == null)
		{
			DatabaseType type = getSettings().getType();
			
			SqlNameMapper nameMapper = SqlNameMapper.create(type);
			
			// The renderer cases mirror the subclass cases in create; a type added to one switch
			// needs a case in the other too.
			switch (type)
			{
			case HSQLDB:
				sqlGenerator = new HsqldbQueryRenderer(nameMapper);
				break;
			case POSTGRESQL:
				sqlGenerator = new PostgresQueryRenderer(nameMapper);
				break;
			case SQLSERVER:
				sqlGenerator = new MsSqlQueryRenderer(nameMapper);
				break;
			case ORACLE:
				sqlGenerator = new OracleSqlGenerator(nameMapper);	
				break;
			default:
				throw new ConnectionBusRuntimeException("No query renderer suitable for this database type [" + type.name() + "].");
			}
			
			this.queryRenderer = sqlGenerator;
		}
		return sqlGenerator;
	}

	public void invalidateConnection(Connection connection) {
		if (this.pool != null) 
			try 
			{
				this.pool.invalidateObject(connection);
			} 
			catch (Exception e) 
			{
				logger.error("Error occurred on invalidating an invalid JDBC connection.", e);
			}
	}
	
	private DataSource createPooledDataSource()
	{
		@SuppressWarnings("deprecation")
		GenericObjectPool pool = new GenericObjectPool(null);
		this.pool = pool;
		pool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
		// Each pooling property must be present and stored as the boxed type cast to here, Long or
		// Integer; a missing key fails when the value is unboxed.
		pool.setMaxWait((Long)settings.getProperty("ConnectionPoolingMaxWait"));
		pool.setMaxActive((Integer)settings.getProperty("ConnectionPoolingMaxActive"));
		pool.setMaxIdle((Integer)settings.getProperty("ConnectionPoolingMaxIdle"));
		pool.setMinIdle((Integer)settings.getProperty("ConnectionPoolingMinIdle"));
		pool.setTimeBetweenEvictionRunsMillis((Long)settings.getProperty("ConnectionPoolingTimeBetweenEvictionRunsMillis"));
		pool.setSoftMinEvictableIdleTimeMillis((Long)settings.getProperty("ConnectionPoolingSoftMinEvictableIdleTimeMillis"));
		pool.setNumTestsPerEvictionRun((Integer)settings.getProperty("ConnectionPoolingNumTestsPerEvictionRun"));
		// Pooled connections are made by the raw data source; the poolable factory created next
		// uses no statement pool and no validation query, and hands out connections with read-only
		// off and auto-commit on.
		DataSourceConnectionFactory factory = new DataSourceConnectionFactory(getDataSource());
		// the factory registers itself with the pool
		@SuppressWarnings("unused")
		PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(factory, pool, null, null, false, true);
		logger.trace("ConnectionPooling successfully setup");
		// Connections borrowed through this data source go back to the pool when closed instead of
		// being closed for real.
		return new PoolingDataSource(pool);
	}

	public DataSource getDataSource()
	{
		return dataSource;
	}

	public DataSource getPooledDataSource()
	{
		return pooledDataSource;
	}
	
	public DataSource getAlternateDataSource()
	{
		return alternateDataSource;
	}

	public void closePool()
	{
		try
		{
			if (pool != null) 
				pool.close();
		}
		catch (Exception e)
		{
			logger.error("Error on releasing Connection Bus resources.", e);
		}
	}
	
	public ObjectPool<Connection> getPool()
	{
		return pool;
	}

	public ConnectionSettings getSettings()
	{
		return settings;
	}

	public abstract String getSchemaName();

	public ILogNode getLogger()
	{
		return logger;
	}
}

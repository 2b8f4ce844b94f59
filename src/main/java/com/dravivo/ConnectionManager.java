package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusNoDBExistRuntimeException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.logging.ILogNode;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.pool.ObjectPool;

/**
 * supports pooling and reconnecting
 */
public class ConnectionManager
{
	private final Database database;

	private final DataSource dataSource;

	private final ILogNode logger;

	private boolean reconnecting;

	/**
	 * indicates whether it should wait for connections to be available (startup-only, indefinitely)
	 * or it should throw an exception if the connection cannot be made.
	 */
	private final boolean failFast;

	public ConnectionManager(Database database, boolean failFast)
	{
		super();
		this.database = database;
		this.failFast = failFast;

		this.dataSource = database.getPooledDataSource();
		this.logger = database.getLogger();
	}

	public Connection openConnection(SqlNameMapper nameMapper)
	{
		logger.debug("Trying to create initial database connection...");
		Connection con = tryConnect(nameMapper);
		// With failFast a null connection is returned to the caller; otherwise this loops until a
		// connection is made.
		if (con == null && !failFast) {
			logger.info("Trying to create initial database connection...");
			while (con == null)
			{
				try
				{
					// Only a successful connect, an exception or an interrupt ends the loop.
					Thread.sleep(10000); //wait 10 seconds before trying again
				}
				catch (InterruptedException e) { // thread was interrupted
					Thread.currentThread().interrupt();
					throw new ConnectionBusRuntimeException("Interrupted while waiting to retry database connection.", e);
				}
				con = tryConnect(nameMapper);
			}
		}
		return con;
	}

	private Connection tryConnect(SqlNameMapper nameMapper)
	{
		Connection conn = null;
		try {
			conn = getConnection();
		} catch(SQLException e) 
		{
			// The database-not-found error code and SQL state mark a missing database and are
			// reported as such.
			if(nameMapper.getDatabaseNotFoundError() != null && nameMapper.getDatabaseNotFoundError().errorCode == e.getErrorCode() && ObjectUtils.equals(nameMapper.getDatabaseNotFoundError().sqlState, e.getSQLState()))
				throw new ConnectionBusNoDBExistRuntimeException(database.getSettings().getDatabaseName());
			else if((nameMapper.getRejectedConnectionError() != null && nameMapper.getRejectedConnectionError().errorCode == e.getErrorCode() && ObjectUtils.equals(nameMapper.getRejectedConnectionError().sqlState, e.getSQLState()))
				|| (nameMapper.getUnableToConnectError() != null && nameMapper.getUnableToConnectError().errorCode == e.getErrorCode() && ObjectUtils.equals(nameMapper.getUnableToConnectError().sqlState, e.getSQLState())))
			{
				// Errors matching the connection errors count as a retryable startup failure, so null
				// is returned when not failing fast.
				if(failFast)
					throw new ConnectionBusRuntimeException("Error on initializing database connection.", e);
				else
					logger.warn("Cannot create database connection.");
			}
			else
			{
				String message = nameMapper.getErrorExplanation(e.getErrorCode(), e.getSQLState());
				String msg = "Error on initializing database connection.";
				if(message != null)
					msg += " " + message;
				throw new ConnectionBusRuntimeException(msg, e);
			}
		}
		return conn;
	}


	/**
	 * "Raw" function to get a database pool connection
	 * @return the database connection
	 * @throws SQLException
	 */
	public Connection getConnection() throws SQLException 
	{
		Connection conn = null;
		int attempt = 0;
		int delay = 100;
		// Retries until a connection is made or handleConnectionError throws, at most four
		// attempts.
		while (conn == null) { 
			attempt++;
			try 
			{
				conn = (Connection) AccessController.doPrivileged(new java.security.PrivilegedExceptionAction()
						{
					public Connection connect() throws SQLException
					{
						return dataSource.getConnection();
					}
					
					@Override
					public Object run() throws Exception
					{
						return connect();
					}
						});
			}
			catch (java.security.PrivilegedActionException pae)
			{
				Throwable cause = pae.getCause();
				if (cause instanceof SQLException) 
				{
					SQLException e = (SQLException) cause;
					handleConnectionError(attempt, e);
				}
				else 
					throw new ConnectionBusRuntimeException(cause);
				try
				{
					Thread.sleep(delay);
					// Backoff doubles per failure: 100, 200, 400 ms between the attempts.
					delay *= 2L;
				} 
				catch (InterruptedException e)
				{
					logger.error("InterruptedException while sleeping in ConnectionManager::getConnection:" + e.getMessage());
					Thread.currentThread().interrupt();
					throw (SQLException) cause;
				}
			}
		}
		// Set when the last failure looked like a dropped connection; the next success logs
		// recovery once.
		if (reconnecting)
		{
			logger.info("Successfully reconnected to database.");
			reconnecting = false;
		}
		return conn;
	}
	
	/**
	 * Empties the pool, so that connections are closed and recreated
	 */
	public void clearPool()
	{
		database.clearPool();
	}
	
	/**
	 * Invalidates a database connection (and closes it if necessary)
	 * @param connection
	 */
	public void invalidateConnection(Connection connection)
	{
		database.invalidateConnection(connection);
	}
	

	public Connection getAlternateConnection() throws SQLException
	{
		Connection conn = null;
		int attempt = 0;
		int delay = 100;
		// Without an alternate data source the loop ends and null is returned.
		boolean connecting = true;
		while (conn == null && connecting) { 
			attempt++;
			try {
				if (database.getAlternateDataSource() != null) {
					conn = (Connection) AccessController.doPrivileged(new java.security.PrivilegedExceptionAction()
							{
						public Connection connect() throws SQLException
						{
							return database.getAlternateDataSource().getConnection();
						}
						
						@Override
						public Object run() throws Exception
						{
							return connect();
						}
							});
				} else {
					connecting = false;
				}
			}
			catch (java.security.PrivilegedActionException pae)
			{
				Throwable cause = pae.getCause();
				if (cause instanceof SQLException) {
					SQLException e = (SQLException) cause;
					handleAlternateError(attempt, e);
				}
				else {
					throw new ConnectionBusRuntimeException(cause);
				}
				try
				{
					Thread.sleep(delay);
					delay *= 2L;
				} catch (InterruptedException e)
				{
					logger.error("InterruptedException while sleeping in ConnectionManager::getConnection:" + e.getMessage());
					Thread.currentThread().interrupt();
					throw (SQLException) cause;
				}
			}
		}
		return conn;
	}

	public void closePool()
	{
		database.closePool();
	}
	
	public Database getDatabase()
	{
		return this.database;
	}

	private void handleConnectionError(int attempt, SQLException e) throws SQLException
	{
		SqlNameMapper nameMapper = SqlNameMapper.create(database.getSettings().getType());
		// A missing database is never retried.
		if(nameMapper.getDatabaseNotFoundError() != null && nameMapper.getDatabaseNotFoundError().errorCode == e.getErrorCode() && ObjectUtils.equals(nameMapper.getDatabaseNotFoundError().sqlState, e.getSQLState()))
			throw e;
		//for information and diagnostics purposes

		ObjectPool pool = database.getPool();
		if (pool != null)
		{
			StringBuilder b = new StringBuilder();
			b.append("Database connections: ");
			b.append(pool.getNumActive());
			b.append(" active, ");
			b.append(pool.getNumIdle());
			b.append(" idle.");
			logger.warn(b.toString());
		}

		String explanation = nameMapper.getErrorExplanation(e.getErrorCode(), e.getSQLState());

		// known errors are not retried
		if (explanation != null) 
		{
			throw e;
		}

		// Attempts 1 to 3 are logged and retried; the fourth failure is rethrown.
		if (attempt > 3)
		{
			// give up after four attempts
			logger.error("Opening JDBC connection to " + database.getSettings().getHost() + ":"
					+ database.getSettings().getPort() + " failed with SQLState: "
					+ e.getSQLState() + " Error code: " + e.getErrorCode() + " Message: "
					+ e.getMessage() + ", giving up...(4/4)");
			/*
			 * The following should never be true really, since the SQL State class "08" is supposed to mean that the connectionManager is closed/no longer connected 
			 * so this wouldn't be able to succesfully detect a connection error. 
			 * In practice, however some connection errors (other than drops or network failures) have different SQLState  but do indicate a transient connection problem.
			 */
			if (e.getSQLState() != null 
					&& (e.getSQLState().startsWith("08") 
							|| (e.getSQLState().startsWith("57") && !e.getSQLState().equals("57014"))))

			{
				this.reconnecting = true;
			}
			throw e;
		} else {
			logger.error("Opening JDBC connection to " + database.getSettings().getHost() + ":"
					+ database.getSettings().getPort() + " failed with SQLState: "
					+ e.getSQLState() + " Error code: " + e.getErrorCode() + " Message: "
					+ e.getMessage() + " Retrying...(" + attempt + "/4)");
		}
	}
	
	/**
	 * Same retry policy as handleConnectionError, without pool diagnostics or the reconnecting
	 * flag.
	 */
	private void handleAlternateError(int attempt, SQLException e) throws SQLException {
		
		SqlNameMapper nameMapper = SqlNameMapper.create(database.getSettings().getType());

		if (nameMapper.getDatabaseNotFoundError() != null && nameMapper.getDatabaseNotFoundError().errorCode == e.getErrorCode() && ObjectUtils.equals(nameMapper.getDatabaseNotFoundError().sqlState, e.getSQLState())) {
			throw e;
		}
		String explanation = nameMapper.getErrorExplanation(e.getErrorCode(), e.getSQLState());
		// known errors are not retried
		if (explanation != null) {
			throw e;
		}
		if (attempt > 3)
		{
			// give up after four attempts
			logger.error("Opening JDBC connection to " + database.getSettings().getHost() + ":"
					+ database.getSettings().getPort() + " failed with SQLState: "
					+ e.getSQLState() + " Error code: " + e.getErrorCode() + " Message: "
					+ e.getMessage() + ", giving up...(4/4)");
			throw e;
		} else {
			logger.error("Opening JDBC connection to " + database.getSettings().getHost() + ":"
					+ database.getSettings().getPort() + " failed with SQLState: "
					+ e.getSQLState() + " Error code: " + e.getErrorCode() + " Message: "
					+ e.getMessage() + " Retrying...(" + attempt + "/4)");
		}
	}
}

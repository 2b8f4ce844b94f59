package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.logging.ILogNode;

import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

/**
 * SQL Server data store. The secondary data source connects to the "master" database, from which
 * prepareDatabase creates the database of the settings.
 */
public class SqlServerDataStore extends AbstractDataStore {

	public SqlServerDataStore(JdbcDataStoreSettings settings, ILogNode logger) {
		super(settings, logger);
	}

	private SQLServerDataSource createDataSource(String databaseName) {
		if (StringUtils.isBlank(databaseName)) {
			throw new ConnectionBusRuntimeException("Database name is not set.");
		}
		SQLServerDataSource dataSource = new SQLServerDataSource();
		dataSource.setServerName(settings.getHost());
		// A port of zero leaves the driver's default port (1433).
		if (settings.getPort() > 0) {
			dataSource.setPortNumber(settings.getPort());
		}
		dataSource.setDatabaseName(databaseName);
		dataSource.setUser(settings.getUsername());
		dataSource.setPassword(settings.getPassword());
		dataSource.setEncrypt(settings.isSecure());
		return dataSource;
	}

	@Override
	protected DataSource createPrimaryDataSource() {
		return createDataSource(settings.getDatabaseName());
	}

	@Override
	protected DataSource createSecondaryDataSource() {
		return createDataSource("master");
	}

	/**
	 * Creates the database of the settings unless it exists.
	 */
	@Override
	public void prepareDatabase() {
		String databaseName = settings.getDatabaseName();
		Connection connection = null;
		try {
			connection = getFallbackDataSource().getConnection();
			PreparedStatement exists = connection.prepareStatement("SELECT 1 FROM sys.databases WHERE name = ?");
			exists.setString(1, databaseName);
			ResultSet resultSet = exists.executeQuery();
			boolean found = resultSet.next();
			resultSet.close();
			exists.close();
			if (!found) {
				Statement create = connection.createStatement();
				create.execute("CREATE DATABASE [" + databaseName.replace("]", "]]") + "]");
				create.close();
			}
		} catch (SQLException e) {
			throw new ConnectionBusRuntimeException("Error creating database '" + databaseName + "'.", e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					getLogger().warn("Error on closing the connection to the master database.");
				}
			}
		}
	}

	@Override
	public String getJdbcDriverName() {
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}
}

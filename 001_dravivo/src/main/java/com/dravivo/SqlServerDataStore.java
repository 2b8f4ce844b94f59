package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.logging.ILogNode;

import com.microsoft.sqlserver.jdbc.SQLServerDataSource;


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
		createDatabaseUnlessExists("SELECT 1 FROM sys.databases WHERE name = ?",
				"CREATE DATABASE [" + databaseName.replace("]", "]]") + "]");
	}

	@Override
	public String getJdbcDriverName() {
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}
}

package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.logging.ILogNode;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * PostgreSQL data store. The secondary data source connects to the "postgres" maintenance
 * database, from which prepareDatabase creates the database of the settings.
 */
public class PostgresDataStore extends AbstractDataStore {

	public PostgresDataStore(JdbcDataStoreSettings settings, ILogNode logger) {
		super(settings, logger);
	}

	private PGSimpleDataSource createDataSource(String databaseName) {
		if (StringUtils.isBlank(databaseName)) {
			throw new ConnectionBusRuntimeException("Database name is not set.");
		}
		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setServerName(settings.getHost());
		// A port of zero leaves the driver's default port (5432).
		if (settings.getPort() > 0) {
			dataSource.setPortNumber(settings.getPort());
		}
		dataSource.setDatabaseName(databaseName);
		dataSource.setUser(settings.getUsername());
		dataSource.setPassword(settings.getPassword());
		if (settings.isSecure()) {
			dataSource.setSsl(true);
		}
		return dataSource;
	}

	@Override
	protected DataSource createPrimaryDataSource() {
		return createDataSource(settings.getDatabaseName());
	}

	@Override
	protected DataSource createSecondaryDataSource() {
		return createDataSource("postgres");
	}

	/**
	 * Creates the database of the settings (UTF8) unless it exists.
	 */
	@Override
	public void prepareDatabase() {
		String databaseName = settings.getDatabaseName();
		createDatabaseUnlessExists("SELECT 1 FROM pg_database WHERE datname = ?",
				"CREATE DATABASE \"" + databaseName.replace("\"", "\"\"") + "\" ENCODING 'UTF8'");
	}

	@Override
	public String getJdbcDriverName() {
		return "org.postgresql.Driver";
	}
}

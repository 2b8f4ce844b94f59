/*
 * Supplies the base data store with its primary JDBC source, built from the host, optional port,
 * service name and login of the settings, and returns no secondary source.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.logging.ILogNode;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.commons.lang3.StringUtils;

/**
 * Oracle data store (thin driver). The database name of the settings is the service name. A
 * database cannot be created from here.
 */
public class OracleDataStore extends AbstractDataStore {

	public OracleDataStore(JdbcDataStoreSettings settings, ILogNode logger) {
		super(settings, logger);
	}

	@Override
	protected DataSource createPrimaryDataSource() {
		// A blank name fails here, before any driver object is made, as an unchecked
		// ConnectionBusRuntimeException.
		if (StringUtils.isBlank(settings.getDatabaseName())) {
			throw new ConnectionBusRuntimeException("Database name is not set.");
		}
		try {
			OracleDataSource dataSource = new OracleDataSource();
			dataSource.setDriverType("thin");
			dataSource.setServerName(settings.getHost());
			// A port of zero or less is not set, so the driver keeps its own default port.
			if (settings.getPort() > 0) {
				dataSource.setPortNumber(settings.getPort());
			}
			dataSource.setServiceName(settings.getDatabaseName());
			dataSource.setUser(settings.getUsername());
			dataSource.setPassword(settings.getPassword());
			// Floats and doubles travel in their binary form.
			Properties properties = new Properties();
			properties.setProperty("SetFloatAndDoubleUseBinary", "true");
			dataSource.setConnectionProperties(properties);
			return dataSource;
		} catch (SQLException e) {
			throw new ConnectionBusRuntimeException("Unable to create the Oracle data source.", e);
		}
	}

	@Override
	protected DataSource createSecondaryDataSource() {
		// No maintenance connection is built for Oracle; null stands for its absence.
		return null;
	}

	@Override
	public void prepareDatabase() {
		throw new UnsupportedOperationException("A new database cannot be created automatically for Oracle.");
	}

	@Override
	public String getJdbcDriverName() {
		return "oracle.jdbc.OracleDriver";
	}
}

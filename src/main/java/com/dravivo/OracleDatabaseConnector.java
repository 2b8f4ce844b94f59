/*
 * Builds Oracle data sources from the connection settings. The pooled source takes the driver
 * type, host, optional port, database or service name and credentials from the settings, and
 * always sends floats and doubles in binary form. No alternate source is offered, and automatic
 * database creation is refused.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.logging.ILogNode;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.commons.lang3.StringUtils;

public class OracleDatabaseConnector extends Database {

    public OracleDatabaseConnector(ConnectionSettings settings, ILogNode log) {
        super(settings, log);
    }

    @Override
    protected DataSource createDataSource() {
        String user = settings.getUserName();
        String password = settings.getPassword();
        // driverType is read from the extra settings properties and cast to String, so a value of
        // another type there causes a ClassCastException.
        String driverType = (String) settings.getProperty("driverType");
        OracleDataSource dataSource;
        try {
            dataSource = new OracleDataSource();
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException(e);
        }
        dataSource.setDriverType(driverType);
        dataSource.setServerName(settings.getHost());
        // A port of 0 or below leaves the data source's own default port in place.
        if (settings.getPort() > 0) {
            dataSource.setPortNumber(settings.getPort());
        }
        String dbName = settings.getDatabaseName();
        // Blank database and service names are both skipped, so either one can be given alone.
        if (StringUtils.isNotBlank(dbName)) {
            dataSource.setDatabaseName(dbName);
        }
        String service = (String)settings.getProperty("oracleServiceName");
        if (StringUtils.isNotBlank(service)) {
            dataSource.setServiceName(service);
        }
        dataSource.setUser(user);
        dataSource.setPassword(password);
        Properties props = new Properties();
        props.setProperty("SetFloatAndDoubleUseBinary", "true");
        try {
            dataSource.setConnectionProperties(props);
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException("Unable to set property 'SetFloatAndDoubleUseBinary'", e);
        }
        return dataSource;
    }

    @Override
    protected DataSource createAlternateDataSource() {
        return null;
    }

    @Override
    public void configureDatabase() {
        // The Oracle database must already exist, and this call always throws.
        throw new UnsupportedOperationException("A new database cannot be generated automatically for Oracle.");
    }

    @Override
    public String getSchemaName() {
        // Throws if no user is set.
        return settings.getUserName().toUpperCase();
    }

}

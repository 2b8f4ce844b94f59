/*
 * Connects to an embedded HSQLDB file database and prepares it. buildDataSource derives a file URL
 * from the database name. createDataSource uses it for the pooled source, configureDatabase opens
 * it once to set the file write delay, and closePool sends SHUTDOWN before the parent closes the
 * pool. getDatabaseObjects checks the catalog for the time-zone function that HsqldbQueryRenderer
 * calls, and it returns a CREATE FUNCTION statement when the function is missing.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.DateTimeLocalizationConverter;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hsqldb.jdbc.JDBCDataSource;

public class HsqldbDatabaseConnector extends Database {

    public HsqldbDatabaseConnector(ConnectionSettings settings, ILogNode log) {
        super(settings, log);
    }

    /**
     * A blank database name throws. For name shop and base path /data, the URL is
     * jdbc:hsqldb:file:/data/hsqldb/shop/shop, because the name is used both as the folder and as
     * the file name.
     */
    private DataSource buildDataSource(boolean shouldExist) {
        if (StringUtils.isBlank(settings.getDatabaseName())) throw new ConnectionBusRuntimeException("Database name is not set.");
        JDBCDataSource dataSource = new JDBCDataSource();
        StringBuilder connectionString = new StringBuilder();
        connectionString.append("jdbc:hsqldb:file:");
        String databaseName = settings.getDatabaseName();
        StringBuilder filePath = new StringBuilder("hsqldb");
        filePath.append("/").append(databaseName);
        filePath.append("/").append(databaseName);
        File dbFilePath = new File(settings.getBuiltInDatabasePath(), filePath.toString());
        connectionString.append(dbFilePath.toString());
        // createDataSource passes false and so gets ;ifexists=true appended, while
        // configureDatabase passes true and gets the URL without it.
        if (!shouldExist) {
            connectionString.append(";ifexists=true");
        }
        dataSource.setDatabase(connectionString.toString());
        String user = settings.getUserName();
        String password = settings.getPassword();
        dataSource.setUser(user);
        dataSource.setPassword(password);
        return dataSource;
    }

    @Override
    protected DataSource createDataSource() {
        return buildDataSource(false);
    }

    @Override
    protected DataSource createAlternateDataSource() {
        // HSQLDB offers no alternate data source, so this returns null.
        return null;
    }

    @Override
    public void configureDatabase() {
        try {
            DataSource dataSource = buildDataSource(true);
            try (Connection conn = dataSource.getConnection();
                 Statement statement = conn.createStatement()) {
			    // Runs the write-delay setting on a separate, unpooled connection, and
			    // try-with-resources closes both the statement and the connection.
			    statement.execute("SET FILES WRITE DELAY 1;");
            }
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException("Error creating database", e);
        }
    }

    @Override
    public void closePool() {
        try {
            // The database is shut down over a pooled connection before the pool itself closes; a
            // failure is only logged, so super.closePool still runs.
            DataSource dataSource = getPooledDataSource();
            Connection connection = dataSource.getConnection();
            Statement statement = connection.createStatement();
            statement.execute("SHUTDOWN");
        } catch (SQLException e) {
            getLogger().error("Error on shutdown HSQLDB database.", e);
        }
        super.closePool();
    }

    @Override
    public String getSchemaName() {
        // No schema name is used for HSQLDB.
        return null;
    }

    @Override
    public List<SqlCommand> getDatabaseObjects(Configuration configuration) {
        List<SqlCommand> sqlCommands = Lists.newArrayList();
        boolean functionExists;

        try {
            DataSource dataSource = getPooledDataSource();
            try (Connection connection = dataSource.getConnection()) {
                DatabaseMetaData meta = connection.getMetaData();
                // Looks up MX_TOLOCALDATETIME in the PUBLIC schema, and any returned row counts as
                // the function being present.
                ResultSet resultSet = meta.getProcedures(connection.getCatalog(), "PUBLIC", "MX_TOLOCALDATETIME");
                functionExists = resultSet.next();
                resultSet.close();
            }
        } catch (SQLException e) {
            SqlNameMapper mapper = SqlNameMapper.create(DatabaseType.HSQLDB);
            // An error matching the database-not-found code or SQL state counts as "function
            // absent". Any other SQL error is rethrown.
            if (mapper.getDatabaseNotFoundError().errorCode != e.getErrorCode() &&
                !ObjectUtils.equals(mapper.getDatabaseNotFoundError().sqlState, e.getSQLState())) {
                throw new ConnectionBusRuntimeException(e);
            } else {
                functionExists = false;
            }
        }

        // The external name is the converter's class name, a dot, and the name of the method at
        // index 0 of its declared methods, as in <converter class>.<method>.
        if (!functionExists) {
            String tmpConverterCompletePath = DateTimeLocalizationConverter.class.getName();
            Method method = DateTimeLocalizationConverter.class.getDeclaredMethods()[0];
            String programName = tmpConverterCompletePath + '.' + method.getName();
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE FUNCTION ");
            sb.append(HsqldbQueryRenderer.LOCAL_DATETIME_FUNCTION);
            sb.append("(v TIMESTAMP, timeZoneId NVARCHAR(50)) RETURNS TIMESTAMP ");
            sb.append("LANGUAGE JAVA DETERMINISTIC NO SQL ");
            sb.append("EXTERNAL NAME 'CLASSPATH:");
            sb.append(programName).append("'");
            sqlCommands.add(new SqlCommand(sb.toString()));
        }

        // An empty list means the function already exists.
        return sqlCommands;
    }

}

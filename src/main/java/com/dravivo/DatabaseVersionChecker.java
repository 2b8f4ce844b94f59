/*
 * Checks that the connected database meets the minimum version required by the name mapper,
 * records the detected version on the mapper, and reads the stored schema version from the version
 * system table into a SchemaSnapshot. readVersion opens one connection, validates the version, and
 * then calls readSystemVersion. readSystemVersion first asks hasSystemTable whether the version
 * table exists and otherwise leaves the snapshot untouched. SQL errors are wrapped in
 * ConnectionBusRuntimeException, and the connection is closed in the finally block whenever one
 * was obtained.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang3.SystemUtils;

public class DatabaseVersionChecker {

    private final SqlNameMapper     meta;
    private final JdbcDataStore     dataStore;
    private final SystemSchema      systemNames;

    private final ILogNode logger;

    public DatabaseVersionChecker(JdbcDataStore dataStore) {
        this.dataStore = dataStore;
        this.meta = this.dataStore.getNameMapper();
        this.systemNames = new SystemSchema(meta);
        this.logger = dataStore.getComponent().core().getLogger("ConnectionBus");
    }

    /**
     * Compares (major, minor) in order. With a minimum of 9.4, versions 9.3 and 8.9 fail while 9.4
     * and 10.0 pass. The mapper's version is set only after the check succeeds, so a rejected
     * database leaves the mapper unchanged.
     */
    protected void readVersion(SchemaSnapshot schema) {
        logger.debug(describeConnection());

        Connection connection = null;
        try {
            connection = dataStore.getConnection();
            DatabaseMetaData metaData = connection.getMetaData();
            int majorVersion = metaData.getDatabaseMajorVersion();
            int minorVersion = metaData.getDatabaseMinorVersion();
            String versionDescription = metaData.getDatabaseProductName() + ' ' + metaData.getDatabaseProductVersion();
            int minimalMajorVersion = meta.getMinimalMajorVersion();
            int minimalMinorVersion = meta.getMinimalMinorVersion();

            if (majorVersion < minimalMajorVersion || (majorVersion == minimalMajorVersion && minorVersion < minimalMinorVersion)) {
                throw new ConnectionBusRuntimeException("Minimal database version must be " + minimalMajorVersion + "." + minimalMinorVersion + ". You have connected to version " + versionDescription + '.');
            }

            meta.setMajorVersion(majorVersion);
            meta.setMinorVersion(minorVersion);

            readSystemVersion(schema, connection);
        }
        catch (SQLException ex) {
            throw new ConnectionBusRuntimeException(ex);
        }
        finally {
            // A failure while closing is only logged, so it does not replace the outcome of the
            // check.
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (SQLException ex) {
                    logger.warn("Exception occurred during closing connection", ex);
                }
            }
        }
    }

    /**
     * Selects every column of the version table and matches columns by name, so column order does
     * not matter. Columns that match none of the three names are ignored. Only the first row is
     * read. An empty table is an error, while a missing table simply returns with the snapshot
     * unchanged.
     */
    private void readSystemVersion(SchemaSnapshot schema, Connection connection) throws SQLException {
        if (!hasSystemTable(connection)) {
            return;
        }

        QueryExpression query = new QueryExpression();
        query.setColumns(new ExpressionList(new SelectColumn("*")));
        query.setFrom(new SelectItemList(new TableName(systemNames.versionTableName())));
        String sql;
        try {
            // Renders the query under a system context using the data store's renderer. A
            // rendering failure is rethrown as an unchecked ConnectionBusRuntimeException.
            sql = dataStore.getQueryRenderer().renderSelect(dataStore.getComponent().core().createSystemContext(), query).toString();
        }
        catch (InvalidQueryException ex) {
            throw new ConnectionBusRuntimeException(ex);
        }
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {

            if (!resultSet.next()) {
                throw new ConnectionBusRuntimeException("Could not retrieve version information from system tables");
            }

            ResultSetMetaData metaData = resultSet.getMetaData();
            final int columnCount = metaData.getColumnCount();
            for (int i = 1 ; i <= columnCount ; ++i) {
                String columnName = metaData.getColumnName(i);
                if (systemNames.versionLastSyncDateColumnName().equals(columnName)) {
                    schema.setDate(resultSet.getTimestamp(i));
                }
                else if (systemNames.versionNumberColumnName().equals(columnName)) {
                    schema.setSchemaFrom(QualifiedName.parse(resultSet.getString(i)));
                }
                else if (systemNames.versionPreAnalysisMigrationVersionColumnName().equals(columnName)) {
                    schema.setSchemaTo(QualifiedName.parse(resultSet.getString(i)));
                }
            }
        }
    }

    /**
     * Looks the table up through JDBC metadata, limited to the configured schema name and the
     * TABLE type. A single matching row means the table exists.
     */
    protected boolean hasSystemTable(Connection connection) {
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            ResultSet resultSet = metaData.getTables(null, dataStore.getDatabase().getSchemaName(), systemNames.versionTableName(), new String[] { "TABLE" });
            boolean resultSetNonEmpty = resultSet.next();
            resultSet.close();
            return resultSetNonEmpty;
        }
        catch (SQLException ex) {
            throw new ConnectionBusRuntimeException(ex);
        }
    }

    /**
     * Builds the debug text logged before connecting: the data store name in quotes, then the
     * driver name on the next line.
     */
    private String describeConnection() {
        ConnectionSettings settings = dataStore.getConfiguration();

        return new StringBuilder()
                .append("Database: ")
                .append('\'')
                .append(dataStore.getDataStoreName())
                .append('\'')
                .append(SystemUtils.LINE_SEPARATOR)
                .append("Driver: ")
                .append(settings.getDriverName())
            .toString();
    }

}

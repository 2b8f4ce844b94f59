/*
 * Builds an UPDATE on the version table that sets the model version and, when a project name is
 * given, the project name column. It renders the UPDATE through the data store's QueryRenderer and
 * executes it at once on a data store connection. The rendered literals come back as parameters
 * that are bound in order. SQL errors are rethrown as ConnectionBusRuntimeException, and the
 * connection and statement are always passed to closeConnectionAndStatement.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the model version and project name to the version table.
 */
public class ModelVersionWriter {

    public static void updateModelVersion(JdbcDataStore dataStore, String modelVersion, String projectName) {
        QueryRenderer queryRenderer = dataStore.getQueryRenderer();
        SystemSchema snames = new SystemSchema(dataStore.getNameMapper());
        UpdateQuery query = new UpdateQuery(new TableName(snames.versionTableName()));
        query.addAssignment(new Assignment(new SelectColumn(snames.versionModelVersionColumnName()), new StringLiteral(modelVersion)));
        // A null or empty projectName leaves the stored project name unchanged.
        if (StringUtils.isNotEmpty(projectName)) {
            query.addAssignment(new Assignment(new SelectColumn(snames.versionSprintrProjectNameColumnName()), new StringLiteral(projectName)));
        }
        SqlBuilder sql = queryRenderer.renderUpdate(dataStore.getComponent().createSystemContext(), query);
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = dataStore.getConnection();
            statement = connection.prepareStatement(sql.toString());
            // JDBC parameter indexes start at 1.
            int index = 1;

            for (ObjectValue param : sql.getParameters()) {
                statement.setObject(index++, param.getValue());
            }
            statement.execute();
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException("Error during model version update", e);
        } finally {
            dataStore.closeConnectionAndStatement(dataStore.getComponent().core().createSystemContext(), connection, statement);
        }
    }
}

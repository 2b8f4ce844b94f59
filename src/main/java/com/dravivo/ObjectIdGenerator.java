/*
 * Reserves blocks of object ids per entity from the entity identifier table. The constructor
 * renders two SQL statements once: an update that adds an amount to an entity's object sequence
 * and a select that reads the sequence back, both keyed by the entity's short id. reserveIds runs
 * them in one transaction on a fresh connection and returns the value read after the increment.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.objectmanagement.SchemeManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Generates ranges of object ids, using the entity identifier table.
 */
public class ObjectIdGenerator {
    private final SchemeManager schemeManager;
    private final JdbcDataStore database;

    /**
     * SQL that increments the object sequence of an entity by a given amount.
     */
    private final String updateSql;

    /**
     * SQL that retrieves the new current object sequence of an entity.
     */
    private final String selectSql;

    public ObjectIdGenerator(SchemeManager schemeManager, JdbcDataStore database) {
        this.schemeManager = schemeManager;
        this.database = database;

        SystemSchema schema = new SystemSchema(database.getNameMapper());
        // Both statements are rendered with a system context and reused as prepared SQL text for
        // every reservation.
        this.updateSql = buildUpdateSql(database, schema);
        this.selectSql = buildSelectSql(database, schema);
    }

    private String buildUpdateSql(JdbcDataStore database, SystemSchema schema) {
        final UpdateQuery query = new UpdateQuery(schema.entityIdentifierTableName());
        final SelectColumn column = new SelectColumn(schema.entityIdentifierObjectSequenceColumnName());
        ObjectValue value = new ObjectValue();

        // reserveIds binds sequenceSize as the first parameter and the short id as the second, so
        // this added value must render before the where condition.
        value.setOperator(Expression.Operator.ADDITION);

        final CompositeExpression expr = new CompositeExpression();
        expr.addExpression(column);
        expr.addExpression(value);

        query.addAssignment(
                schema.entityIdentifierObjectSequenceColumnName(),
                expr
        );

        final CompoundCondition where = new CompoundCondition();
        where.add(new ComparisonCondition(
                ComparisonCondition.ComparisonOperator.EQUAL,
                new SelectColumn(schema.entityIdentifierShortIdColumnName()),
                ObjectValue.getReadOnlyInstance()));

        query.setWhere(where);

        return database.getQueryRenderer().renderUpdate(
                database.getComponent().createSystemContext(),
                query
        ).toString();
    }

    private String buildSelectSql(JdbcDataStore database, SystemSchema schema) {
        final QueryExpression query = new QueryExpression();

        query.setColumns(new ExpressionList(
                new SelectColumn(schema.entityIdentifierObjectSequenceColumnName())
        ));

        query.addFromTable(schema.entityIdentifierTableName());

        query.addWhereCondition(new ComparisonCondition(
                ComparisonCondition.ComparisonOperator.EQUAL,
                new SelectColumn(schema.entityIdentifierShortIdColumnName()),
                ObjectValue.getReadOnlyInstance()
        ));
        return database.getQueryRenderer().renderSelect(
                database.getComponent().createSystemContext(),
                query
        ).toString();
    }

    /**
     * Synchronized so two reservations through this generator cannot interleave their update and
     * select. For a sequence of 100 and sequenceSize 50, the update stores 150 and 150 is
     * returned.
     */
    public synchronized long reserveIds(short entityId, int sequenceSize) {
        long startId = 0;
        Connection con = null;
        PreparedStatement preparedUpdateStatement = null;
        PreparedStatement preparedSelectStatement = null;

        try {
            con = database.getConnection();
            // Auto-commit is off so the increment and the read are committed together at
            // con.commit().
            con.setAutoCommit(false);

            preparedUpdateStatement = con.prepareStatement(updateSql);
            preparedUpdateStatement.setInt(1, sequenceSize);
            preparedUpdateStatement.setShort(2, entityId);
            preparedUpdateStatement.executeUpdate();

            preparedSelectStatement = con.prepareStatement(selectSql);
            preparedSelectStatement.setShort(1, entityId);
            ResultSet resultSet = preparedSelectStatement.executeQuery();

            if (resultSet.next()) {
                startId = resultSet.getLong(1);
            }

            con.commit();
            resultSet.close();
            closeStatement(preparedSelectStatement);
            // Only the update statement is passed here to be closed. The select statement is closed
            // just above.
            database.closeConnectionAndStatement(database.getComponent().createSystemContext(), con,
                    preparedUpdateStatement);
        } catch (SQLException e) {
            // On failure both statements and the connection are closed and the error is rethrown
            // naming the entity's type and the requested count.
            closeStatement(preparedSelectStatement);
            closeStatement(preparedUpdateStatement);
            database.closeConnection(database.getComponent().createSystemContext(), con);
            throw new ConnectionBusRuntimeException("Error occurred while reserving the next "
                    + sequenceSize + " object identifiers of entity "
                    + this.schemeManager.getObjectType(Short.valueOf(entityId)) + ".", e);
        }
        // A missing row, or a sequence that reads as 0, is treated as a failure too.
        if (startId == 0) {
            throw new ConnectionBusRuntimeException("Error occurred while reserving the next "
                    + sequenceSize + " object identifiers of entity "
                    + this.schemeManager.getObjectType(Short.valueOf(entityId)) + ".");
        }
        return startId;
    }

    /**
     * Close failures are swallowed so cleanup cannot replace the outcome of the reservation.
     */
    private static void closeStatement(PreparedStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException ignored) {
                // nothing more can be done with this statement
            }
        }
    }
}

/*
 * Reserves a block of object ids per entity type by raising a counter row in the id table and
 * reading it back. The constructor renders two SQL strings once through the data store's SQL
 * generator: an update that adds a bound amount to the counter of the row with a bound type id,
 * and a select of that counter. reserveIds runs both in one transaction on one connection and
 * returns the counter after the increment, so reserving 10 ids from a counter of 100 returns 110.
 * Calls are synchronized per instance.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.core.objectmanagement.SchemeManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reserves a bulk of meta object identifiers
 */
public class ObjectIdReserver {

    private final SchemeManager schemeManager;
    private final DataStore dataStore;
    private final String reserveUpdateSql;
    private final String reserveSelectSql;

    public ObjectIdReserver(SchemeManager schemeManager, DataStore dataStore) {
        this.schemeManager = schemeManager;
        this.dataStore = dataStore;
        ColumnNames columnNames = new ColumnNames(dataStore.getVersionInfo());

        reserveUpdateSql = buildReserveUpdateSql(dataStore, columnNames);
        reserveSelectSql = buildSelectValueSql(dataStore, columnNames);
    }

    /**
     * The SET value is a group made of the counter column followed by a placeholder marked as
     * addition, which expresses counter + ?; the WHERE term binds the type id.
     */
    private String buildReserveUpdateSql(DataStore dataStore, ColumnNames columnNames) {
        UpdateQuery updateQuery = new UpdateQuery(columnNames.tableName());

        SelectorLocation location = new SelectorLocation(columnNames.counterColumn());
        ValueUnknown unknown = new ValueUnknown();
        unknown.setOperatorType(SelectColumn.OperatorType.ADDITION);
        SelectColumnGroup newValue = new SelectColumnGroup();
        newValue.add(location);
        newValue.add(unknown);
        updateQuery.addTerm(columnNames.counterColumn(), newValue);

        WhereClause whereClause = new WhereClause();
        whereClause.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL,
                new SelectorLocation(columnNames.typeIdColumn()), ValueUnknown.getInstance()));
        updateQuery.setWhereClause(whereClause);
        return dataStore.getSqlGenerator().render(dataStore.getComponent().createSystemContext(), updateQuery).toString();
    }

    /**
     * Selects only the counter column of the row whose type id equals the bound parameter.
     */
    private String buildSelectValueSql(DataStore dataStore, ColumnNames columnNames) {
        SelectQuery selectQuery = new SelectQuery();

        SelectColumns counterColumn = new SelectColumns(
                new SelectorLocation(columnNames.counterColumn())
        );

        selectQuery.setSelectColumns(counterColumn);
        selectQuery.addFrom(columnNames.tableName());
        selectQuery.addWhereTerm(new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL,
                new SelectorLocation(columnNames.typeIdColumn()), ValueUnknown.getInstance()));

        return dataStore.getSqlGenerator().render(dataStore.getComponent().createSystemContext(), selectQuery).toString();
    }


    /**
     * Throws ConnectionBusRuntimeException on any SQL error and also when the counter read back is
     * 0, which covers a type id with no counter row.
     */
    public synchronized long reserveIds(short typeId, int idsToCreate) {
        Connection connection = null;
        PreparedStatement ps = null;
        PreparedStatement selectPs = null;
        ResultSet valueResultSet = null;
        long lastValue = 0;
        try {
            connection = dataStore.getConnection();
            // With auto-commit off, the update and the select share one transaction, so the value
            // read is the one this update produced.
            connection.setAutoCommit(false);

            ps = connection.prepareStatement(reserveUpdateSql);
            // Parameter 1 is the increment and parameter 2 the type id, which relies on the
            // rendered SET placeholder coming before the WHERE one.
            ps.setInt(1, idsToCreate);
            ps.setShort(2, typeId);
            ps.executeUpdate();

            selectPs = connection.prepareStatement(reserveSelectSql);
            selectPs.setShort(1, typeId);
            valueResultSet = selectPs.executeQuery();
            if (valueResultSet.next()) {
                lastValue = valueResultSet.getLong(1);
            }

            // The transaction is committed before anything is released; the connection and the
            // update statement then go to dataStore.releaseResources.
            connection.commit();
            valueResultSet.close();
            selectPs.close();
            dataStore.releaseResources(dataStore.getComponent().createSystemContext(), connection, ps);
        } catch (SQLException e) {
            if (connection != null) {
                try {
                    // Rollback failures are ignored so that the original SQLException is the one
                    // reported.
                    connection.rollback();
                } catch (SQLException ignored) {
                }
            }
            closeQuietly(valueResultSet);
            closeQuietly(selectPs);
            closeQuietly(ps);
            dataStore.releaseConnection(dataStore.getComponent().createSystemContext(), connection);
            throw new ConnectionBusRuntimeException("Error occurred while reserving the next " + idsToCreate + " object identifiers of entity " + schemeManager.getObjectType(typeId) + ".", e);
        }

        if (lastValue == 0) {
            throw new ConnectionBusRuntimeException("Error occurred while reserving the next " + idsToCreate + " object identifiers of entity " + schemeManager.getObjectType(typeId) + ".");
        }
        return lastValue;
    }

    /**
     * Closes any AutoCloseable, skipping null and swallowing close errors so that cleanup of the
     * other resources continues.
     */
    private static void closeQuietly(AutoCloseable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception ignored) {
            }
        }
    }
}

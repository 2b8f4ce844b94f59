/*
 * Builds the map from meta object model GUIDs to short type ids, reading stored pairs from the id
 * table and inserting rows for meta objects whose GUID has none. getObjectIds reads the GUID and
 * type id columns into an immutable Scala map held in an ObjectRef. It keeps only the component's
 * meta objects that ExistingIdFilter rejects, turns them into GUIDs with GuidMapper, and hands
 * them to insertNewIds along with the next free number. The inserts run as one batch on the same
 * connection, and the result is the stored map merged with the new entries, exposed as a Java map.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.core.component.LocalComponent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

import scala.Predef;
import scala.Predef$;
import scala.collection.Iterable$;
import scala.collection.JavaConversions$;
import scala.collection.TraversableLike;
import scala.math.Ordering;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;
import scala.runtime.RichInt$;

public final class EntityIdMapLoader {
    /**
     * Single instance, assigned by the private constructor when the static initializer runs at
     * class load.
     */
    public static EntityIdMapLoader MODULE$;

    static {
        new EntityIdMapLoader();
    }

    public Map<UUID, Object> getObjectIds(DataStore dataStore) {
        try {
            LocalComponent component = dataStore.getComponent();
            ColumnNames columnNames = new ColumnNames(dataStore.getVersionInfo());
            // The connection and statement close when the block ends, including on failure.
            try (Connection connection = dataStore.getConnection();
                    Statement statement = connection.createStatement()) {
            String selectSql = renderSelectIdsSql(component, dataStore, columnNames);
            ResultSet resultSet = statement.executeQuery(selectSql);

            ObjectRef existingIds = new ObjectRef(
                    Predef$.MODULE$.Map().empty());
            // Column 1 is parsed as a UUID and column 2 is read as a short, matching the select
            // order; a malformed GUID throws and ends the call. A repeated GUID keeps the value of
            // its last row.
            while (resultSet.next()) {
                existingIds.elem =
                        ((scala.collection.immutable.Map) existingIds.elem)
                                .$plus(Predef.ArrowAssoc$.MODULE$
                                        .$minus$greater$extension(
                                                Predef$.MODULE$.any2ArrowAssoc(UUID
                                                        .fromString(resultSet
                                                                .getString(1))),
                                                BoxesRunTime.boxToShort(resultSet.getShort(2))));
            }

            // filterNot drops meta objects whose GUID is already a key, so only unmapped ones are
            // turned into GUIDs.
            scala.collection.Iterable<UUID> unmappedGuids = (scala.collection.Iterable<UUID>)
                    ((scala.collection.Iterable) JavaConversions$.MODULE$
                            .iterableAsScalaIterable(component.core().getMetaObjects())
                            .filterNot(new ExistingIdFilter(existingIds)))
                            .map(new GuidMapper(),
                                    Iterable$.MODULE$.canBuildFrom());

            resultSet.close();
            statement.close();

            // Numbering continues after the highest stored id: stored values 3 and 7 give startId
            // 8, and an empty table gives 1.
            int startId = ((scala.collection.immutable.Map) existingIds.elem).size() == 0
                    ? 1
                    : BoxesRunTime.unboxToShort(
                            ((scala.collection.immutable.Map) existingIds.elem)
                                    .values().max(Ordering.Short$.MODULE$)) + 1;
            scala.collection.immutable.Map<UUID, Object> newIds = insertNewIds(component, dataStore, startId,
                    unmappedGuids, columnNames, connection);
            connection.close();

            // For a key present in both maps, the value from newIds wins, since Scala ++ keeps the
            // right-hand entry.
            return JavaConversions$.MODULE$.mapAsJavaMap(
                    ((scala.collection.immutable.Map) existingIds.elem).$plus$plus(newIds));
            }
        } catch (Throwable t) {
            // Any failure, checked or not, is rethrown as-is through sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    /**
     * Renders a select of the GUID column and then the type id column from the id table, using a
     * system context of the component.
     */
    private String renderSelectIdsSql(LocalComponent component,
            DataStore dataStore,
            ColumnNames columnNames) {
        SelectQuery query = new SelectQuery();

        SelectorLocation guidColumn =
                new SelectorLocation(columnNames.guidColumn());
        SelectorLocation typeIdColumn =
                new SelectorLocation(columnNames.typeIdColumn());
        SelectColumns selectColumns =
                new SelectColumns(guidColumn, typeIdColumn);

        query.setSelectColumns(selectColumns);
        query.addFrom(columnNames.tableName());

        return dataStore.getSqlGenerator()
                .render(component.core().createSystemContext(), query)
                .toString();
    }

    private scala.collection.immutable.Map<UUID, Object> insertNewIds(LocalComponent component,
            DataStore dataStore,
            int startId, scala.collection.Iterable<UUID> guids, ColumnNames columnNames,
            Connection connection) {
        try {
            // With nothing to insert, no statement is prepared and an empty map is returned.
            if (guids.size() == 0) {
                return Predef$.MODULE$.Map().empty();
            }

            try (PreparedStatement insertStatement = connection
                    .prepareStatement(
                            renderInsertSql(component, dataStore, columnNames))) {
            // Each GUID is zipped with the range startId until startId + size, so three GUIDs
            // starting at 8 pair with 8, 9 and 10. The pairs pass through EntryFilter and then
            // BatchBinder, which gets the insert statement and the newIds cell.
            ObjectRef newIds =
                    new ObjectRef(Predef$.MODULE$.Map().empty());

            ((TraversableLike) ((scala.collection.Iterable) guids).zip(
                    RichInt$.MODULE$.until$extension0(
                            Predef$.MODULE$.intWrapper(startId),
                            (startId + guids.size())),
                    Iterable$.MODULE$.canBuildFrom()))
                    .withFilter(new EntryFilter())
                    .foreach(new BatchBinder(insertStatement, newIds));
            // Runs the statement's batch in one call after all pairs have been handled.
            insertStatement.executeBatch();
            insertStatement.close();

            return (scala.collection.immutable.Map<UUID, Object>) newIds.elem;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private String renderInsertSql(LocalComponent component,
            DataStore dataStore,
            ColumnNames columnNames) {
        // Placeholders are added for the type id and then the GUID, and the counter column is set
        // to the literal 1.
        InsertQuery query = new InsertQuery();
        query.setLocation(columnNames.tableName());
        query.addUpdateTerm(
                new UpdateTerm(
                        new SelectorLocation(columnNames.typeIdColumn()),
                        ValueUnknown.getInstance()));
        query.addUpdateTerm(
                new UpdateTerm(
                        new SelectorLocation(columnNames.guidColumn()),
                        ValueUnknown.getInstance()));
        query.addUpdateTerm(
                new UpdateTerm(
                        new SelectorLocation(columnNames.counterColumn()),
                        new ValueInt(1L)));

        return dataStore.getSqlGenerator()
                .render(component.core().createSystemContext(), query)
                .toString();
    }

    private EntityIdMapLoader() {
        MODULE$ = this;
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so callers infer T as RuntimeException and need no throws clause.
        // The RuntimeException return type only lets them write throw sneakyThrow(t).
        throw (T) thrown;
    }
}

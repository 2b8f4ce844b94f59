/*
 * Gives every model entity a short numeric index stored in the entity identifier table and returns
 * the full GUID-to-index map. It reads the existing rows and picks out meta objects whose entity
 * GUID has no row. It numbers those consecutively after the highest existing index, inserts them
 * as one batch, and merges old and new entries. The class is a singleton reached through MODULE$,
 * which the static initializer sets by running the private constructor.
 */
package com.dravivo;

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

public final class IndexMapBuilder {

    /**
     * Set once, by the constructor, during class initialization.
     */
    public static IndexMapBuilder MODULE$;

    static {
        new IndexMapBuilder();
    }

    public Map<UUID, Object> buildIndexMap(JdbcDataStore dataStore) {
        try {
            LocalComponent component = dataStore.getComponent();
            SystemSchema systemSchema = new SystemSchema(dataStore.getNameMapper());

            try (Connection connection = dataStore.getConnection();
                    Statement statement = connection.createStatement()) {
            ResultSet resultSet = statement.executeQuery(buildExistingIndexQuery(component, dataStore, systemSchema));

            // A Scala immutable map held in a mutable reference, so that ExistingIndexFilter reads
            // the fully loaded map when it runs.
            ObjectRef existingIndexes = new ObjectRef(Predef$.MODULE$.Map().empty());

            while (resultSet.next()) {
                existingIndexes.elem = ((scala.collection.immutable.Map) existingIndexes.elem).$plus(Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc(UUID.fromString(resultSet.getString(1))), BoxesRunTime.boxToShort(resultSet.getShort(2))));
            }

            // Keeps only meta objects whose entity GUID is not already a key, then maps each of
            // them to that GUID.
            scala.collection.Iterable unindexedIds = (scala.collection.Iterable) ((scala.collection.Iterable) ((scala.collection.Iterable) JavaConversions$.MODULE$.iterableAsScalaIterable(component.core().getMetaObjects())).filterNot(new ExistingIndexFilter(existingIndexes))).map(new GuidMapper(), Iterable$.MODULE$.canBuildFrom());
            resultSet.close();
            statement.close();

            // The next index is 1 for an empty table, otherwise one more than the highest stored
            // short. For example, stored indexes 1, 2 and 5 give 6, so three new GUIDs get 6, 7
            // and 8.
            scala.collection.immutable.Map<UUID, Object> newIndexes = assignIndexes(component, dataStore, ((scala.collection.immutable.Map) existingIndexes.elem).size() == 0 ? 1 : BoxesRunTime.unboxToShort(((scala.collection.immutable.Map) existingIndexes.elem).values().max(Ordering.Short$.MODULE$)) + 1, unindexedIds, systemSchema, connection);
            connection.close();
            // The new GUIDs were filtered against the existing keys, so the two maps share no key.
            return JavaConversions$.MODULE$.mapAsJavaMap(((scala.collection.immutable.Map) existingIndexes.elem).$plus$plus(newIndexes));
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, passes through unchanged, after the connection has been
            // closed.
            throw rethrow(thrown);
        }
    }

    /**
     * Selects the GUID column and then the short id column, which is why rows are read with
     * getString(1) and getShort(2).
     */
    private String buildExistingIndexQuery(LocalComponent component, JdbcDataStore dataStore, SystemSchema systemSchema) {
        final QueryExpression query = new QueryExpression();
        final SelectColumn idColumn = new SelectColumn(systemSchema.entityIdentifierIdColumnName());
        final SelectColumn shortIdColumn = new SelectColumn(systemSchema.entityIdentifierShortIdColumnName());

        query.setColumns(new ExpressionList(idColumn, shortIdColumn));
        query.addFromTable(systemSchema.entityIdentifierTableName());

        return dataStore.getQueryRenderer().renderSelect(component.core().createSystemContext(), query).toString();
    }
    
    private scala.collection.immutable.Map<UUID, Object> assignIndexes(LocalComponent component, JdbcDataStore dataStore, int startIndex, scala.collection.Iterable<UUID> ids, SystemSchema systemSchema, Connection connection) {
        try {
            // With nothing to insert, no statement is prepared and an empty map is returned.
            if(ids.size() == 0) {
                return Predef$.MODULE$.Map().empty();
            }

            try (PreparedStatement statement = connection.prepareStatement(buildIndexInsertSql(component, dataStore, systemSchema))) {
            // The ids are zipped with the range from startIndex up to, but not including,
            // startIndex plus their count, so each id gets exactly one index. The insert function
            // batches each pair and fills this map.
            ObjectRef newIndexes = new ObjectRef(Predef$.MODULE$.Map().empty());

            ((TraversableLike) ((scala.collection.Iterable) ids).zip(RichInt$.MODULE$.until$extension0(Predef$.MODULE$.intWrapper(startIndex), startIndex + ids.size()), Iterable$.MODULE$.canBuildFrom())).withFilter(new NonNullTupleFilter()).foreach(new IndexInsertFunction(statement, 
                    newIndexes));

            // All rows reach the database in a single batch execution, after every pair has been
            // added.
            statement.executeBatch();
            statement.close();
            return (scala.collection.immutable.Map) newIndexes.elem;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private String buildIndexInsertSql(LocalComponent component, JdbcDataStore dataStore, SystemSchema systemSchema) {
        InsertStatement statement = new InsertStatement();
        statement.setTableName(systemSchema.entityIdentifierTableName());
        statement.addAssignment(new Assignment(new SelectColumn(systemSchema.entityIdentifierShortIdColumnName()), ObjectValue.getReadOnlyInstance()));
        statement.addAssignment(new Assignment(new SelectColumn(systemSchema.entityIdentifierIdColumnName()), ObjectValue.getReadOnlyInstance()));
        // Each new row starts its object sequence at 1.
        statement.addAssignment(new Assignment(new SelectColumn(systemSchema.entityIdentifierObjectSequenceColumnName()), new LongValue(1L)));
        return dataStore.getQueryRenderer().renderInsert(component.core().createSystemContext(), statement).toString();
    }

    /**
     * Called only from the static initializer, which publishes the instance through MODULE$.
     */
    private IndexMapBuilder() {
        MODULE$ = this;
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

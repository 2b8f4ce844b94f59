/*
 * Reads the persisted DomainModel back from a JDBC database. load borrows a connection from the
 * JdbcDataStore; loadFromConnection asks the JDBC metadata whether the store's version table
 * exists in the configured schema and, only if so, runs a SchemaPopulator over one statement to
 * fill the model. A database without that table yields an empty model. Checked exceptions escape
 * undeclared and unwrapped via sneakyThrow.
 */
package com.dravivo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;

import scala.Predef$;

public final class SchemaLoader
{
    /**
     * Scala object style singleton: the static initializer creates the instance and the
     * constructor publishes it here.
     */
    public static SchemaLoader MODULE$;

    static {
        new SchemaLoader();
    }

    private SchemaLoader()
    {
        MODULE$ = this;
    }

    public DomainModel load(JdbcDataStore store)
    {
        try {
            // The connection is closed whether or not loading succeeds; any failure from
            // loadFromConnection is rethrown after closing.
            Connection connection = store.getConnection();
            DomainModel schema;
            try {
                schema = loadFromConnection(store, connection);
            } finally {
                store.closeConnection(store.getComponent().createSystemContext(), connection);
            }

            return schema;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public DomainModel loadFromConnection(JdbcDataStore store, Connection connection)
    {
        try {
            // A null store fails here with an IllegalArgumentException from require, before any
            // metadata is read.
            Predef$.MODULE$.require(store != null);

            DomainModel model = new DomainModel();

            DatabaseMetaData meta = connection.getMetaData();

            SystemSchema systemSchema = new SystemSchema(store.getNameMapper());

            ResultSet r = meta.getTables(
                null, store.getDatabase().getSchemaName(),
                systemSchema.versionTableName(), new String[] { "TABLE" }
            );
            boolean storeExists;
            try {
                // One matching row proves the table exists; the result set is closed either way.
                storeExists = r.next();
            } finally {
                r.close();
            }

            if (storeExists) {
                QueryRenderer queryRenderer = store.getQueryRenderer();
                Statement s = connection.createStatement();
                try {
                    SchemaPopulator populator = new SchemaPopulator(store.getComponent());

                    populator.populate(systemSchema, model, queryRenderer, s);
                } finally {
                    // The statement is closed whether population succeeds or throws.
                    s.close();
                }
            }

            return model;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}

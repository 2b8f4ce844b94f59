/*
 * Loads the stored schema into an EntityGraph, returning an empty graph when the store's stamp
 * table does not exist. loadSchema borrows a connection from the data store, passes it to
 * loadSchemaFrom and hands it back afterwards. loadSchemaFrom checks for the stamp table through
 * JDBC metadata and, only when it exists, has SchemaTableLoader fill the graph using a new
 * Statement. The single instance is reached through MODULE$, which the static block sets via the
 * private constructor, and every failure is rethrown unchecked.
 */
package com.dravivo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;

import scala.Predef$;

public final class SchemaInitializer {
    /**
     * Set by the private constructor during class initialization; it is null until the static
     * block has run.
     */
    public static SchemaInitializer MODULE$;

    static {
        new SchemaInitializer();
    }

    public EntityGraph loadSchema(DataStore dataStore) {
        try {
            Connection conn = dataStore.getConnection();
            EntityGraph graph;

            try {
                graph = loadSchemaFrom(dataStore, conn);
            } finally {
                // The connection is released whether loading succeeds or throws.
                dataStore.releaseConnection(dataStore.getComponent().createSystemContext(), conn);
            }

            return graph;
        } catch (Throwable err) {
            throw sneakyThrow(err);
        }
    }

    public EntityGraph loadSchemaFrom(DataStore dataStore, Connection conn) {
        try {
            // Throws IllegalArgumentException when dataStore is null, before any metadata is read.
            Predef$.MODULE$.require(dataStore != null);
            EntityGraph graph = new EntityGraph();

            DatabaseMetaData dbmd = conn.getMetaData();
            ColumnNames names = new ColumnNames(dataStore.getVersionInfo());

            // The schema is only read when its stamp table already exists
            ResultSet rs = dbmd.getTables(null, dataStore.getSqlCache().getSettings().getSchemaName(), names.stampTable(),
                    new String[]{"TABLE"});
            boolean storeHasBeenInitialised;
            try {
                // A single matching table row is enough to treat the store as initialised.
                storeHasBeenInitialised = rs.next();
            } finally {
                rs.close();
            }

            if (storeHasBeenInitialised) {
                OqlQueryRenderer sqlGenerator = dataStore.getSqlGenerator();
                Statement stmt = conn.createStatement();
                try {
                    new SchemaTableLoader(dataStore.getComponent()).load(names, graph, sqlGenerator, stmt);
                } finally {
                    // The statement is closed whether load returns normally or throws.
                    stmt.close();
                }
            }

            return graph;
        } catch (Throwable err) {
            throw sneakyThrow(err);
        }
    }

    private SchemaInitializer() {
        MODULE$ = this;
    }

    // Rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

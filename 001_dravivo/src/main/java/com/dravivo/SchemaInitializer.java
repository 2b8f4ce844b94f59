package com.dravivo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;

import scala.Predef$;

/**
 * A Java singleton in the Scala object style: the static initializer runs the private constructor,
 * which sets MODULE$.
 */
public final class SchemaInitializer {
    public static SchemaInitializer MODULE$;

    static {
        new SchemaInitializer();
    }

    public EntityGraph loadSchema(DataStore dataStore) {
        try {
            Connection conn = dataStore.getConnection();
            EntityGraph graph;

            graph = loadSchemaFrom(dataStore, conn);

            // The connection is released only on success; if loading throws, the exception is
            // rethrown and releaseConnection is never called.
            dataStore.releaseConnection(dataStore.getComponent().createSystemContext(), conn);

            return graph;
        } catch (Throwable err) {
            throw sneakyThrow(err);
        }
    }

    public EntityGraph loadSchemaFrom(DataStore dataStore, Connection conn) {
        try {
            // Fails with IllegalArgumentException when dataStore is null.
            Predef$.MODULE$.require(dataStore != null);
            EntityGraph graph = new EntityGraph();

            DatabaseMetaData dbmd = conn.getMetaData();
            ColumnNames names = new ColumnNames(dataStore.getVersionInfo());

            // The schema is only read when its stamp table already exists
            ResultSet rs = dbmd.getTables(null, dataStore.getSqlCache().getSettings().getSchemaName(), names.stampTable(),
                    new String[]{"TABLE"});
            // Any matching row means the stamp table is present. Without it, an empty graph is
            // returned and no metadata is read.
            boolean storeHasBeenInitialised = rs.next();
            rs.close();

            if (storeHasBeenInitialised) {
                OqlQueryRenderer sqlGenerator = dataStore.getSqlGenerator();
                Statement stmt = conn.createStatement();
                new SchemaTableLoader(dataStore.getComponent()).load(names, graph, sqlGenerator, stmt);
                // The statement is closed only when load returns normally.
                stmt.close();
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

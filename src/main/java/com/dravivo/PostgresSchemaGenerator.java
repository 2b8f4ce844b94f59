/*
 * Sets up the PostgreSQL schema dialect by registering its change generators with DdlDialect at
 * construction, and the rename templates take their quote characters from the inherited openQuote
 * and closeQuote fields.
 */
package com.dravivo;

public class PostgresSchemaGenerator extends DdlDialect {
    public PostgresSchemaGenerator(JdbcDataStore dataStore) {
        super(dataStore);

        // Each generator registered here handles one kind of schema change for this dialect.
        register(new FormattedColumnGenerator(this, "ALTER TABLE %s RENAME COLUMN %s TO %s", openQuote, closeQuote));
        register(new NullabilityAlterer(this));
        register(new AlterColumnTypeOperation(this));
        register(new FormattedTableGenerator(this, "ALTER TABLE %s RENAME TO %s", openQuote, closeQuote));
        register(new AddColumnOperation(this));
        register(new RenameTableDdl(this));

        register(new SequenceDropper(this));
    }
}

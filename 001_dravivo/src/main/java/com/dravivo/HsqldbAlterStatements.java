/*
 * Fills the alter-statement registry with HSQLDB syntax: two format templates for column and table
 * renames that use the registry's quote characters, plus generators for nullability, data type,
 * sequence creation and rename, and removing a column's generation.
 */
package com.dravivo;

public class HsqldbAlterStatements extends AlterStatementRegistry {
    public HsqldbAlterStatements(DataStore jdbcDataStore) {
        super(jdbcDataStore);
        register(new RenameColumnGenerator(this, "ALTER TABLE %s ALTER COLUMN %s RENAME TO %s", openQuote, closeQuote));
        register(new AlterColumnNullabilityGenerator(this));
        register(new AlterColumnTypeGenerator(this));
        register(new RenameTableGenerator(this, "ALTER TABLE %s RENAME TO %s", openQuote, closeQuote));
        register(new CreateSequenceGenerator(this));
        register(new RenameSequenceGenerator(this));
        register(new DropGeneratedGenerator(this));
    }
}

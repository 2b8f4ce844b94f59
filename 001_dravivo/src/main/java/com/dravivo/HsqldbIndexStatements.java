/*
 * Fills an alter-statement registry with nine generators. Three are format templates for RENAME
 * COLUMN, MODIFY and RENAME TO, each with %s slots and the registry's open and close quotes; the
 * others receive only the registry, except InsertSelectRewriter, which also receives the data
 * store.
 */
package com.dravivo;

public class HsqldbIndexStatements extends AlterStatementRegistry {
    public HsqldbIndexStatements(DataStore jdbcDataStore) {
        super(jdbcDataStore);
        this.register(new RenameColumnGenerator(this, "ALTER TABLE %s RENAME COLUMN %s TO %s", this.openQuote, this.closeQuote));
        this.register(new FormattedAlterGenerator(this, "ALTER TABLE %s MODIFY (%s)", this.openQuote, this.closeQuote));
        this.register(new ColumnModifyGenerator(this));
        this.register(new RenameTableGenerator(this, "ALTER TABLE %s RENAME TO %s", this.openQuote, this.closeQuote));
        this.register(new TableConstraintDropper(this));
        this.register(new RenameStatementBuilder(this));
        this.register(new DropSequenceGenerator(this));
        this.register(new InsertSelectRewriter(jdbcDataStore, this));
        this.register(new ConstraintIndexDropGenerator(this));
    }
}

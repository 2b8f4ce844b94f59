/*
 * Sets up the Oracle DDL dialect by registering its generators: column and table rename templates,
 * column MODIFY, index and constraint drops, sequence drop, and a renderer that reshapes INSERT
 * ... SELECT statements containing function calls.
 */
package com.dravivo;

public class OracleSchemaGenerator extends DdlDialect {

    public OracleSchemaGenerator(JdbcDataStore store) {
        super(store);

        // Registers the Oracle generators. Column renames and MODIFY use the dialect quote characters
        // around identifiers.
        register(new FormattedColumnGenerator(this, "ALTER TABLE %s RENAME COLUMN %s TO %s", openQuote, closeQuote));
        register(new ColumnDefinitionGenerator(this, "ALTER TABLE %s MODIFY (%s)", openQuote, closeQuote));
        register(new ModifyColumnOperation(this));
        register(new FormattedTableGenerator(this, "ALTER TABLE %s RENAME TO %s", openQuote, closeQuote));
        register(new DropIndexesOperation(this));
        register(new RenameColumnOperation(this));
        register(new DropSequenceGenerator(this));
        // The only generator here that also takes the data store, besides the dialect.
        register(new SubqueryAwareSelectRenderer(store, this));
        register(new DropConstraintOperation(this));
    }
}

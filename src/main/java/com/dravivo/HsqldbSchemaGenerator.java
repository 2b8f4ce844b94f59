/*
 * Sets up the HSQLDB DDL dialect by registering its statement generators with the parent, one per
 * kind of change. Column and table renames go through format templates, and nullability, type,
 * sequence and drop-generated changes go through dedicated classes.
 */
package com.dravivo;

public class HsqldbSchemaGenerator extends DdlDialect {

    public HsqldbSchemaGenerator(JdbcDataStore store) {
        super(store);

        // Registers the HSQLDB statement generators; each template gets the dialect quote characters
        // for identifiers.
        register(new FormattedColumnGenerator(this, "ALTER TABLE %s ALTER COLUMN %s RENAME TO %s", openQuote, closeQuote));
        register(new AlterColumnNullabilityGenerator(this));
        register(new AlterColumnTypeGenerator(this));
        register(new FormattedTableGenerator(this, "ALTER TABLE %s RENAME TO %s", openQuote, closeQuote));
        register(new CreateSequenceGenerator(this));
        register(new RenameSequenceGenerator(this));
        register(new DropGeneratedGenerator(this));
    }
}

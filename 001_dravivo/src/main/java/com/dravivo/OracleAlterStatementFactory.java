/*
 * Builds an alter statement registry and registers its rename, create, alter-column, add-column
 * and drop-table generators, each constructed with this registry.
 */
package com.dravivo;

public class OracleAlterStatementFactory extends AlterStatementRegistry {

	public OracleAlterStatementFactory(DataStore dataStore) {
		super(dataStore);

		// Registration follows super(dataStore), so the inherited quote fields are read only after
		// the base constructor has run.
		register(new RenameColumnGenerator(this, "ALTER TABLE %s RENAME COLUMN %s TO %s", openQuote, closeQuote));
		register(new CreateTableGenerator(this));
		register(new PostgresAlterColumnType(this));
		register(new RenameTableGenerator(this, "ALTER TABLE %s RENAME TO %s", openQuote, closeQuote));
		register(new PostgresAddColumn(this));
		register(new PostgresRenameTable(this));
		register(new DropTableGenerator(this));
	}

}

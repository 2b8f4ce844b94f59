/*
 * Builds an ALTER TABLE ... MODIFY statement for a changed column, using one of two formatted
 * generators made at construction, both with the registry's identifier quotes.
 */
package com.dravivo;

import java.util.List;

/**
 * Modify the data type of the column
 */
public class ColumnModifyGenerator extends ColumnAlterGenerator {
	
	private BaseAlterColumnType modifyColumn;
	private BaseAlterColumnType modifyNullableColumn;
	
	public ColumnModifyGenerator(AlterStatementRegistry alterStatementRegistry) {
		super(alterStatementRegistry);
		modifyColumn = new FormattedAlterGenerator(alterStatementRegistry, "ALTER TABLE %s MODIFY (%s)", 
				alterStatementRegistry.getQuoteStart(), alterStatementRegistry.getQuoteEnd());
		modifyNullableColumn = new FormattedAlterGenerator(alterStatementRegistry, "ALTER TABLE %s MODIFY (%s)", 
				alterStatementRegistry.getQuoteStart(), alterStatementRegistry.getQuoteEnd());
	}

	@Override
	public void addAlterStatements(List<SqlStatement> statements, Column c) {
		// Columns that are not required go to the nullable generator. Either generator gets the
		// same column twice and appends its statements to the caller's list.
		if (!c.isRequired())
			modifyNullableColumn.addAlterStatements(statements, c, c);
		else
			modifyColumn.addAlterStatements(statements, c, c);
	}
	
}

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
				alterStatementRegistry.getOpenQuote(), alterStatementRegistry.getCloseQuote());
		modifyNullableColumn = new FormattedAlterGenerator(alterStatementRegistry, "ALTER TABLE %s MODIFY (%s)", 
				alterStatementRegistry.getOpenQuote(), alterStatementRegistry.getCloseQuote());
	}

	@Override
	public void addAlterStatements(List<SqlStatement> statements, Column c) {
		// Both branches emit the same ALTER TABLE ... MODIFY form; only the generator object
		// differs.
		if (!c.isRequired())
			modifyNullableColumn.addStatements(statements, c, c);
		else
			modifyColumn.addStatements(statements, c, c);
	}
	
}

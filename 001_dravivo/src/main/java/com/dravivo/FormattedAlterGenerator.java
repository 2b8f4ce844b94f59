package com.dravivo;

import java.util.List;

/**
 * Changes a column with one statement made from a format with two places: the quoted table name
 * and the new column definition (for instance "ALTER TABLE %s MODIFY (%s)").
 */
public class FormattedAlterGenerator extends BaseAlterColumnType {
	private final String format;
	private final String openQuote;
	private final String closeQuote;

	public FormattedAlterGenerator(AlterStatementRegistry registry, String format, String openQuote, String closeQuote) {
		super(registry);
		this.format = format;
		this.openQuote = openQuote;
		this.closeQuote = closeQuote;
	}

	@Override
	public void addAlterStatements(List<SqlStatement> statements, Column column, Column newColumn) {
		StringBuilder definition = new StringBuilder();
		registry.appendColumnDefinition(definition, newColumn);
		String table = openQuote + column.getTable().getName() + closeQuote;
		statements.add(new SqlStatement(String.format(format, table, definition.toString())));
	}
}

package com.dravivo;

import java.util.List;

/**
 * Renames a column with one statement made from a format with three places: the quoted table
 * name, the quoted current column name and the quoted new name.
 */
public class RenameColumnGenerator {
	protected final AlterStatementRegistry registry;
	private final String format;
	private final String openQuote;
	private final String closeQuote;

	public RenameColumnGenerator(AlterStatementRegistry registry, String format, String openQuote, String closeQuote) {
		this.registry = registry;
		this.format = format;
		this.openQuote = openQuote;
		this.closeQuote = closeQuote;
	}

	public void addRenameStatement(List<SqlStatement> statements, Column column, String newName) {
		statements.add(new SqlStatement(String.format(format, quote(column.getTable().getName()), quote(column.getName()), quote(newName))));
	}

	private String quote(String name) {
		return openQuote + name + closeQuote;
	}
}

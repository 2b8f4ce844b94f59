package com.dravivo;

import java.util.List;

/**
 * Renames a table with one statement made from a format with two places: the quoted current name
 * and the quoted new name.
 */
public class RenameTableGenerator {
	protected final AlterStatementRegistry registry;
	private final String format;
	private final String openQuote;
	private final String closeQuote;

	public RenameTableGenerator(AlterStatementRegistry registry, String format, String openQuote, String closeQuote) {
		this.registry = registry;
		this.format = format;
		this.openQuote = openQuote;
		this.closeQuote = closeQuote;
	}

	public void addRenameStatement(List<SqlStatement> statements, Table table, String newName) {
		statements.add(new SqlStatement(String.format(format, openQuote + table.getName() + closeQuote, openQuote + newName + closeQuote)));
	}
}

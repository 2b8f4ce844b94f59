/*
 * Turns a change on a table into one SQL command by filling a format template with the table name
 * and then the change text. Both are passed through the dialect's concatParts with the quotes
 * given to the constructor.
 */
package com.dravivo;

import java.util.List;

public class FormattedTableGenerator extends TableChangeBuilder
{
	private final String template;
	private final String openQuote;
	private final String closeQuote;
	
	public FormattedTableGenerator(DdlDialect dialect, String template, String openQuote, String closeQuote) {
		super(dialect);
		this.template = template;
		this.openQuote = openQuote;
		this.closeQuote = closeQuote;
	}
	
	@Override
	public void addTableChange(List<SqlCommand> commands, Table table, String change) {
		String sql = String.format(template, dialect.concatParts(table.getName(), 
				openQuote, closeQuote), dialect.concatParts(change, openQuote, closeQuote));
		commands.add(new SqlCommand(sql));
	}
}

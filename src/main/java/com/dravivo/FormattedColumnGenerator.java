/*
 * Turns a string change on a column into one SQL command by filling a format template with three
 * arguments in this order: table name, column name, change text. Each is passed through the
 * dialect's concatParts with this generator's own open and close quotes.
 */
package com.dravivo;

import java.util.List;

public class FormattedColumnGenerator extends StringChangeBuilder
{
	private final String template;
	private final String openQuote;
	private final String closeQuote;
	
	public FormattedColumnGenerator(DdlDialect dialect, String template, String openQuote, String closeQuote) {
		super(dialect);
		this.template = template;
		this.openQuote = openQuote;
		this.closeQuote = closeQuote;
	}
	
	@Override
	public void addStringChange(List<SqlCommand> commands, Column column, String change) {
		String sql = String.format(template, dialect.concatParts(column.getTable().getName(), 
				openQuote, closeQuote), dialect.concatParts(column.getName(), openQuote, closeQuote), dialect.concatParts(change, openQuote, closeQuote));
		commands.add(new SqlCommand(sql));
	}
}

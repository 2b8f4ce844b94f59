/*
 * Builds one SQL command for a column by filling a format template with two arguments. The first
 * is the table name, passed through the dialect's concatParts with this generator's quotes. The
 * second is the quoted column name, a space, and the type name that the dialect's name mapper
 * gives for that column.
 */
package com.dravivo;

import java.util.List;

public class ColumnDefinitionGenerator extends ColumnPairChangeBuilder
{
	private final String template;
	private final String openQuote;
	private final String closeQuote;
	
	public ColumnDefinitionGenerator(DdlDialect dialect, String template, String openQuote, String closeQuote) {
		super(dialect);
		this.template = template;
		this.openQuote = openQuote;
		this.closeQuote = closeQuote;
	}
	
	@Override
	public void addColumnPairChange(List<SqlCommand> commands, Column column, Column changeColumn) {
		StringBuilder builder = new StringBuilder();
		// The column definition uses the dialect's own quotes, while the table name uses the quotes
		// given to the constructor.
		builder.append(dialect.getOpenQuote());
		builder.append(column.getName());
		builder.append(dialect.getCloseQuote());
		builder.append(' ');
		builder.append(dialect.getNameMapper().getPrimitiveTypeName(column));
		// The template takes the table argument first and the column definition second;
		// String.format throws if the template refers to a third argument.
		String sql = String.format(template, dialect.concatParts(column.getTable().getName(), 
				openQuote, closeQuote), builder.toString());
		commands.add(new SqlCommand(sql));
	}
}

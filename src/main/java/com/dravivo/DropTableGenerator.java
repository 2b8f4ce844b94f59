package com.dravivo;

import java.util.List;

public class DropTableGenerator extends SqlBuilderBase
{
	public DropTableGenerator(DdlDialect dialect) {
		super(dialect);
	}

	/**
	 * Appends one DROP TABLE statement for the table, with its name wrapped in the dialect's quote
	 * characters.
	 */
	public void generateDropTable(List<SqlCommand> sqlCommands, Table table)
	{
		StringBuilder builder = new StringBuilder();

		builder.append("DROP TABLE ");

		builder.append(dialect.getOpenQuote());
		builder.append(table.getName());
		builder.append(dialect.getCloseQuote());

		sqlCommands.add(new SqlCommand(builder.toString()));
	}
}

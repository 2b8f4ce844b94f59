package com.dravivo;

import java.util.List;

public class DropTableGenerator extends SqlBuilderBase
{
	public DropTableGenerator(DdlDialect bus) {
		super(bus);
	}

	/**
	 * Appends one DROP TABLE statement for the table, with its name wrapped in the bus's quote
	 * characters.
	 */
	public void generateDropTable(List<SqlCommand> sqlCommands, Table table)
	{
		StringBuilder builder = new StringBuilder();

		builder.append("DROP TABLE ");

		builder.append(bus.getOpenQuote());
		builder.append(table.getName());
		builder.append(bus.getCloseQuote());

		sqlCommands.add(new SqlCommand(builder.toString()));
	}
}

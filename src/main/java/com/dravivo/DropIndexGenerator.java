package com.dravivo;

import java.util.List;

public class DropIndexGenerator extends SqlBuilderBase
{
	public DropIndexGenerator(DdlDialect bus) {
		super(bus);
	}
	
	/**
	 * Appends one DROP INDEX statement for the given index; the name is wrapped in the bus's quote
	 * characters.
	 */
	public void generateDropIndex(List<SqlCommand> sqlCommands, Index index)
	{
		StringBuilder builder = new StringBuilder();

		builder.append("DROP INDEX ");

		builder.append(bus.getOpenQuote());
		builder.append(index.getName());
		builder.append(bus.getCloseQuote());
		
		sqlCommands.add(new SqlCommand(builder.toString()));
	}
}

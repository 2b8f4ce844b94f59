package com.dravivo;

import java.util.List;

public class DropIndexGenerator extends SqlBuilderBase
{
	public DropIndexGenerator(DdlDialect dialect) {
		super(dialect);
	}
	
	/**
	 * Appends one DROP INDEX statement for the given index; the name is wrapped in the dialect's quote
	 * characters.
	 */
	public void generateDropIndex(List<SqlCommand> sqlCommands, Index index)
	{
		StringBuilder builder = new StringBuilder();

		builder.append("DROP INDEX ");

		builder.append(dialect.getOpenQuote());
		builder.append(index.getName());
		builder.append(dialect.getCloseQuote());
		
		sqlCommands.add(new SqlCommand(builder.toString()));
	}
}

package com.dravivo;

import java.util.List;

public class DropConstraintGenerator extends SqlBuilderBase
{
	public DropConstraintGenerator(DdlDialect bus) {
		super(bus);
	}
	
	/**
	 * Appends an ALTER TABLE statement dropping the table's primary key constraint, so the table
	 * must have a primary key with a name.
	 */
	public void generateDropConstraint(List<SqlCommand> sqlCommands, Table table)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("ALTER TABLE ");
		builder.append(bus.getOpenQuote());
		builder.append(table.getName());
		builder.append(bus.getCloseQuote());
		// Puts the DROP CONSTRAINT clause on its own indented line; this affects layout only, not
		// meaning.
		SqlWhitespace.appendNewlineAndTab(builder);
		builder.append("DROP CONSTRAINT ");
		builder.append(bus.getOpenQuote());
		PrimaryKey primaryKey = table.getPrimaryKey();
		builder.append(primaryKey.getName());
		builder.append(bus.getCloseQuote());
		
		sqlCommands.add(new SqlCommand(builder.toString()));
	}
}

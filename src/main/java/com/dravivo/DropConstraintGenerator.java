/*
 * Produces one ALTER TABLE statement that drops the table's primary key constraint by name. The
 * table name and constraint name are each wrapped in the dialect's quote characters, and the DROP
 * CONSTRAINT clause starts on a new, tab-indented line.
 */
package com.dravivo;

import java.util.List;

public class DropConstraintGenerator extends SqlBuilderBase
{
	public DropConstraintGenerator(DdlDialect dialect) {
		super(dialect);
	}
	
	public void generateDropConstraint(List<SqlCommand> sqlCommands, Table table)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("ALTER TABLE ");
		builder.append(dialect.getOpenQuote());
		builder.append(table.getName());
		builder.append(dialect.getCloseQuote());
		SqlWhitespace.appendNewlineAndTab(builder);
		builder.append("DROP CONSTRAINT ");
		builder.append(dialect.getOpenQuote());
		// The table must have a primary key; a null key throws NullPointerException on the next
		// line.
		PrimaryKey primaryKey = table.getPrimaryKey();
		builder.append(primaryKey.getName());
		builder.append(dialect.getCloseQuote());
		
		sqlCommands.add(new SqlCommand(builder.toString()));
	}
}

package com.dravivo;

import java.util.List;

/**
 * Builds ALTER TABLE ... ADD for a constraint, with the constraint text written by the bus.
 */
public class AddConstraintBuilder extends SqlBuilderBase
{
	public AddConstraintBuilder(DdlDialect bus)
	{
		super(bus);
	}

	public void addConstraintStatement(List<SqlCommand> commands, Table table)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ALTER TABLE ");
		sb.append(this.bus.getOpenQuote());
		sb.append(table.getName());
		sb.append(this.bus.getCloseQuote());
		SqlWhitespace.appendNewlineAndTab(sb);
		sb.append("ADD ");
		this.bus.renderPrimaryKey(sb, table);
		commands.add(new SqlCommand(sb.toString()));
	}
}

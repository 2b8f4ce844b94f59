package com.dravivo;

import java.util.List;

/**
 * Builds ALTER TABLE ... ADD for one column, with the column definition written by the bus and the
 * table name quoted.
 */
public class AddColumnBuilder extends SqlBuilderBase
{

	public AddColumnBuilder(DdlDialect bus)
	{
		super(bus);
	}

	public void addColumnStatement(List<SqlCommand> commands, Column column)
	{
		Table table = column.getTable();
		StringBuilder sb = new StringBuilder();
		sb.append("ALTER TABLE ");
		sb.append(this.bus.getOpenQuote());
		sb.append(table.getName());
		sb.append(this.bus.getCloseQuote());
		SqlWhitespace.appendNewlineAndTab(sb);
		sb.append("ADD ");
		this.bus.renderColumnDefinition(sb, column);
		commands.add(new SqlCommand(sb.toString()));
	}
}

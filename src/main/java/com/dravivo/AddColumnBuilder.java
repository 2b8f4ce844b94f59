package com.dravivo;

import java.util.List;

/**
 * Builds ALTER TABLE ... ADD for one column, with the column definition written by the dialect and the
 * table name quoted.
 */
public class AddColumnBuilder extends SqlBuilderBase
{

	public AddColumnBuilder(DdlDialect dialect)
	{
		super(dialect);
	}

	public void addColumnStatement(List<SqlCommand> commands, Column column)
	{
		Table table = column.getTable();
		StringBuilder sb = new StringBuilder();
		sb.append("ALTER TABLE ");
		sb.append(this.dialect.getOpenQuote());
		sb.append(table.getName());
		sb.append(this.dialect.getCloseQuote());
		SqlWhitespace.appendNewlineAndTab(sb);
		sb.append("ADD ");
		this.dialect.renderColumnDefinition(sb, column);
		commands.add(new SqlCommand(sb.toString()));
	}
}

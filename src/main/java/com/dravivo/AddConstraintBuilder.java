package com.dravivo;

import java.util.List;

/**
 * Builds ALTER TABLE ... ADD for a constraint, with the constraint text written by the dialect.
 */
public class AddConstraintBuilder extends SqlBuilderBase
{
	public AddConstraintBuilder(DdlDialect dialect)
	{
		super(dialect);
	}

	public void addConstraintStatement(List<SqlCommand> commands, Table table)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ALTER TABLE ");
		sb.append(this.dialect.getOpenQuote());
		sb.append(table.getName());
		sb.append(this.dialect.getCloseQuote());
		SqlWhitespace.appendNewlineAndTab(sb);
		sb.append("ADD ");
		this.dialect.renderPrimaryKey(sb, table);
		commands.add(new SqlCommand(sb.toString()));
	}
}

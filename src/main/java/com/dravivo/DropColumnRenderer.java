/*
 * Renders an ALTER TABLE ... DROP COLUMN statement for a column and adds it as one command. The
 * table is taken from the column itself, and both names get the dialect's quotes.
 */
package com.dravivo;

import java.util.List;

public class DropColumnRenderer extends SqlBuilderBase {

	public DropColumnRenderer(DdlDialect dialect) {
		super(dialect);
	}

	public void render(List<SqlCommand> target, Column column) {
		Table table = column.getTable();
		StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE ");
		sql.append(dialect.getOpenQuote());
		sql.append(table.getName());
		sql.append(dialect.getCloseQuote());
		SqlWhitespace.appendNewlineAndTab(sql);
		sql.append("DROP COLUMN ");
		sql.append(dialect.getOpenQuote());
		sql.append(column.getName());
		sql.append(dialect.getCloseQuote());
		target.add(new SqlCommand(sql.toString()));
	}

}

/*
 * Lists the primary key columns in the order they were added, with an optional name that stays
 * null until setName is called. describe nests each column's full description one level below the
 * header.
 */
package com.dravivo;

import com.google.common.collect.Lists;

import java.util.List;

public class PrimaryKey {
	
	private String name;
	private final List<Column> columns = Lists.newArrayList();
	
	public void addColumn(Column column) {
		this.columns.add(column);
	}
	
	public List<Column> getColumns() {
		return columns;
	}

	public String getName() {
		return name;
	}
	
	public PrimaryKey setName(String name) {
		this.name = name;
		return this;
	}
	
	@Override
	public String toString() {
		return this.describe(0);
	}
	public String describe(int indent) {
		StringBuilder sb = new StringBuilder();
		SqlWhitespace.appendIndent(sb, indent).append("PRIMARYKEY");
		indent++;
		for (Column c : this.getColumns()) {
			sb.append(c.describe(indent));
			SqlWhitespace.appendNewline(sb);
		}
		
		return sb.toString();
	}
	
}

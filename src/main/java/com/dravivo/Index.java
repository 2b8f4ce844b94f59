/*
 * Describes a named index on a table as an ordered list of IndexColumn entries. addColumn appends,
 * so order and duplicates follow the calls, and getColumns returns the live list. describe prints
 * the name one level deeper and then each column block, each followed by a newline.
 */
package com.dravivo;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class Index {
	
	private final Table table;
	private final String name;
	private List<IndexColumn> columns = Lists.newArrayList();
	
	public Index(Table table, String name) {
		this.table = table;
		this.name = name;
	}
	
	public Table getTable() {
		return table;
	}
	
	public String getName() {
		return name;
	}
	
	public Collection<IndexColumn> getColumns() {
		return columns;
	}
	
	public void addColumn(IndexColumn indexColumn) {
		this.columns.add(indexColumn);
	}
	
	@Override
	public String toString() {
		return this.describe(0);
	}
	public String describe(int indent) {
		StringBuilder sb = new StringBuilder();
		SqlWhitespace.appendIndent(sb, indent).append("INDEX");
		indent++;
		SqlWhitespace.appendNewlineAndIndent(sb, indent).append("name: ").append(this.getName());
		SqlWhitespace.appendNewline(sb);
		for (IndexColumn ic : this.getColumns()) {
			sb.append(ic.describe(indent));
			SqlWhitespace.appendNewline(sb);
		}
		
		return sb.toString();
	}
}

/*
 * Pairs a Column with a SortDirection for use in an Index; both are fixed at construction.
 * describe prints only the column's name, not its full definition, plus the direction, one indent
 * below the header.
 */
package com.dravivo;

public class IndexColumn {
	
	private final SortDirection sortDirection;
	private final Column column;
	
	public IndexColumn(Column column, SortDirection sortDirection) {
		this.column = column;
		this.sortDirection = sortDirection;
	}
	
	public Column getColumn() {
		return column;
	}

	public SortDirection getSortDirection() {
		return sortDirection;
	}
	
	@Override
	public String toString() {
		return this.describe(0);
	}
	public String describe(int indent) {
		StringBuilder sb = new StringBuilder();
		SqlWhitespace.appendIndent(sb, indent).append("INDEXCOLUMN");
		indent++;
		SqlWhitespace.appendNewlineAndIndent(sb, indent).append("attribute column name: ").append(this.getColumn().getName());
		SqlWhitespace.appendNewlineAndIndent(sb, indent).append("sort direction: ").append(this.getSortDirection());
		return sb.toString();
	}
	
}

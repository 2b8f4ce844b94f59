/*
 * Holds a named sequence bound to one column; the start value and increment can change after
 * construction while the column stays fixed. describe prints the name and start value one level
 * under the header, but not the increment.
 */
package com.dravivo;

public class Sequence {
	
	private final Column column;
	private String name;
	private long startValue;
	private long increment;
	
	public Sequence(Column column, String name, long startValue, long increment) {
		this.column = column;
		this.name = name;
		this.startValue = startValue;
		this.increment = increment;
	}
	
	public Column getColumn() {
		return column;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public long getStartValue() {
		return startValue;
	}
	
	public void setStartValue(long startValue) {
		this.startValue = startValue;
	}

	public void setIncrement(long increment) {
		this.increment = increment;
	}
	
	public long getIncrement() {
		return increment;
	}
	
	@Override
	public String toString() {
		return this.describe(0);
	}
	public String describe(int indent) {
		StringBuilder sb = new StringBuilder();
		SqlWhitespace.appendIndent(sb, indent).append("SEQUENCE");
		indent++;
		SqlWhitespace.appendNewlineAndIndent(sb, indent).append("name: ").append(this.getName());
		SqlWhitespace.appendNewlineAndIndent(sb, indent).append("start value: ").append(this.getStartValue());
		
		return sb.toString();
	}
	
}

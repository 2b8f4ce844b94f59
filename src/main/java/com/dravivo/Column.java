/*
 * Holds the definition of one table column (name, JDBC type code, length, default value,
 * autonumber and required flags) together with a reference to its owning Table and an optional
 * Sequence. The fluent setters return this so calls can be chained. getIndexes reads the owning
 * table's indexes, so the table must be set first. describe renders the nested text that toString,
 * Table and PrimaryKey print.
 */
package com.dravivo;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class Column implements Cloneable {
	
	private Table table;
	private String name;
	/**
	 * JDBC type code; the migration code passes java.sql.Types constants such as NVARCHAR,
	 * SMALLINT and BIGINT here, with length 0 for the numeric ones.
	 */
	private int type;
	private int length;
	private String defaultValue;
	private boolean autonumber;
	private boolean required;
	private Sequence sequence;
	
	public Column(Table table, String name, int type, int length, String defaultValue, boolean autonumber, boolean required) {
		this.table = table;
		this.name = name;
		this.type = type;
		this.length = length;
		this.defaultValue = defaultValue;
		this.autonumber = autonumber;
		this.required = required;
	}
	
	public Table getTable() {
		return table;
	}
	
	public String getName() {
		return name;
	}
	
	public int getType() {
		return type;
	}
	
	public int getLength() {
		return length;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public boolean isAutonumber() {
		return autonumber;
	}
	
	public boolean isRequired() {
		return required;
	}
	
	public Column setTable(Table table) {
		this.table = table;
		return this;
	}
	
	public Column setName(String name) {
		this.name = name;
		return this;
	}
	
	public Column setType(int type) {
		this.type = type;
		return this;
	}
	
	public Column setLength(int length) {
		this.length = length;
		return this;
	}
	
	public Column setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}
	
	public Column setAutonumber(boolean autonumber) {
		this.autonumber = autonumber;
		return this;
	}
	
	public Column setRequired(boolean required) {
		this.required = required;
		return this;
	}
	
	public void setSequence(Sequence sequence) {
		this.sequence = sequence;
	}
	
	public Sequence getSequence() {
		return sequence;
	}
	
	/**
	 * Matches by column name rather than by object, so an index built from a separate Column
	 * instance with the same name still counts. An index that lists this column twice is added
	 * twice.
	 */
	public Collection<Index> getIndexes() {
		List<Index> indexes = Lists.newArrayList();
		for (Index index : this.table.getIndexes()) {
			for (IndexColumn column : index.getColumns()) {
				if (column.getColumn().getName().equals(this.getName())) {
					indexes.add(index);
				}
			}
		}
		return indexes;
	}
	
	@Override
	public String toString() {
		return this.describe(0);
	}
	public String describe(int indent) {
		StringBuilder sb = new StringBuilder();
		SqlWhitespace.appendIndent(sb, indent).append("COLUMN");
		// The header stays at the caller's indent; every property line and the sequence block go
		// one level deeper.
		indent++;
		SqlWhitespace.appendNewlineAndIndent(sb, indent).append("column name: ").append(this.getName());
		SqlWhitespace.appendNewlineAndIndent(sb, indent).append("type: ").append(this.getType());
		SqlWhitespace.appendNewlineAndIndent(sb, indent).append("length: ").append(this.getLength());		
		SqlWhitespace.appendNewlineAndIndent(sb, indent).append("default value: ").append(this.getDefaultValue());
		SqlWhitespace.appendNewlineAndIndent(sb, indent).append("is autonumber: ").append(this.isAutonumber());
		SqlWhitespace.appendNewlineAndIndent(sb, indent).append("is required: ").append(this.isRequired());
		
		if (this.getSequence() != null) {
			sb.append( this.getSequence().describe(indent));
		}
		
		return sb.toString();
	}
	
	/**
	 * super.clone copies every field shallowly, so the copy keeps the same table and sequence
	 * references. Table.copy then calls setTable to attach the copy to the new table.
	 */
	public Column copy() {
		Column copy;
		try {
			copy = (Column) super.clone();
		} catch (CloneNotSupportedException e) {
			// Never happens.
			throw new InternalError(e.getLocalizedMessage());
		}
		// The table must NOT be cloned.
		copy.name = this.name;
		copy.type = this.type;
		copy.length = this.length;
		copy.defaultValue = this.defaultValue;
		copy.autonumber = this.autonumber;
		copy.required = this.required;
		return copy;
	}
	
	/**
	 * Delegates to copy, so it never actually throws CloneNotSupportedException.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}
}

/*
 * Models a table as an ordered name-to-Column map, a name-to-Index map, an optional primary key
 * and optional names of system columns. Columns and indexes are keyed by their current names, so
 * renaming goes through renameColumn. copy produces an independent table whose columns, key and
 * indexes point at the copied columns rather than the originals.
 */
package com.dravivo;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Table implements Cloneable {
	
	private String name;
	private PrimaryKey primaryKey;
	/*
	 * LinkedHashMap, to maintain the insertion order.
	 */
	private Map<String, Column> columnsByName = Maps.newLinkedHashMap();
	private Map<String, Index> indexesByName = Maps.newLinkedHashMap();
	/**
	 * System column names are set only by the five-argument constructor; the matching getters look
	 * them up by name in the column map.
	 */
	private String ownerColumnName;
	private String changedByColumnName;
	private String createdDateColumnName;
	private String changedDateColumnName;
	/**
	 * Captured at construction; setName does not change it, so after a rename getOriginalName
	 * still reports the first name.
	 */
	private String originalName;
	
	public Table(String name) {
		this.name = name;
		this.originalName = this.name;
	}
	
	public Table(
		String name, 
		String ownerColumnName, 
		String changedByColumnName,
		String createdDateColumnName,
		String changedDateColumnName
	) {
		this(name);
		this.ownerColumnName = ownerColumnName;
		this.changedByColumnName = changedByColumnName;
		this.createdDateColumnName = createdDateColumnName;
		this.changedDateColumnName = changedDateColumnName;	
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * A put under an existing name replaces that column but keeps its original position in the
	 * order.
	 */
	public void addColumn(Column column) {
		this.columnsByName.put(column.getName(), column);
	}
	
	public void removeColumn(Column column) {
		this.columnsByName.remove(column.getName());
	}
	
	public Collection<Column> getColumns() {
		return this.columnsByName.values();
	}
	
	public Column getColumn(String columnName) {
		return this.columnsByName.get(columnName);
	}
	
	public Collection<Index> getIndexes() {
		return this.indexesByName.values();
	}
	
	public void addIndex(Index index) {
		// Replaces an existing index with the same name.
		this.indexesByName.put(index.getName(), index);
	}
	
	public void removeIndex(Index index) {
		this.indexesByName.remove(index.getName());
	}
	
	public void setPrimaryKey(PrimaryKey primaryKey) {
		this.primaryKey = primaryKey;
	}
	
	public PrimaryKey getPrimaryKey() {
		return this.primaryKey;
	}
	
	/**
	 * The map is keyed by old names, so after setName it is rebuilt from the old values in order;
	 * e.g. a, b, c with b renamed to x gives a, x, c. If newName equals another column's name, the
	 * later column in order keeps the key.
	 */
	public void renameColumn(Column column, String newName) {
		column.setName(newName);
		
		Map<String, Column> oldCols = this.columnsByName;
		this.columnsByName = new LinkedHashMap<String, Column>(oldCols.size());
		for (Column c : oldCols.values()) {
			this.addColumn(c);
		}
	}
	
	public Column getSystemOwnerColumn() {
		return this.getColumn(this.ownerColumnName);
	}
	
	public Column getSystemChangedByColumn() {
		return this.getColumn(this.changedByColumnName);
	}
	
	public Column getLastChangedColumn() {
		return this.getColumn(this.changedDateColumnName);
	}
	
	public Column getCreatedColumn() {
		return this.getColumn(this.createdDateColumnName);
	}
	
	public String getOriginalName() {
		return this.originalName;
	}

	@Override
	public String toString() {
		return this.describe(0);
	}
	/**
	 * Unlike the member objects, this does not increase the indent, so columns and indexes start
	 * at the table header's level.
	 */
	public String describe(int indent) {
		StringBuilder sb = new StringBuilder();
		SqlWhitespace.appendIndent(sb, indent).append("TABLE");
		SqlWhitespace.appendNewlineAndIndent(sb, indent).append("table name: ").append(this.getName());
		SqlWhitespace.appendNewline(sb);
		for (Column column : this.getColumns()) {
			sb.append(column.describe(indent));
			SqlWhitespace.appendNewline(sb);
		}
		
		for (Index index : this.getIndexes()) {
			sb.append(index.describe(indent));
			SqlWhitespace.appendNewline(sb);
		}
		
		if (this.getPrimaryKey() != null) {
			sb.append(this.getPrimaryKey().describe(indent));
		}
		
		SqlWhitespace.appendNewline(sb);
		
		return sb.toString();
	}
	
	/**
	 * super.clone shares every map, so each one is replaced below. Columns are copied and attached
	 * to the new table first, because the primary key and indexes are then rebuilt by looking up
	 * the copied columns by name.
	 */
	public Table copy() {
		Table copy;
		try {
			copy = (Table) super.clone();
		} catch (CloneNotSupportedException e) {
			// Never happens.
			throw new InternalError(e.getLocalizedMessage());
		}
		copy.name = this.name;
		copy.columnsByName = new LinkedHashMap<String, Column>(this.columnsByName.size());
		for (Column column : this.columnsByName.values()) {
			copy.addColumn(column.copy().setTable(copy));
		}
		
		// A primary key must be set before copying, since its columns are read directly; the new
		// key's name is left unset.
		PrimaryKey newPrimaryKey = new PrimaryKey();
		for (Column c : this.primaryKey.getColumns()) {
			newPrimaryKey.addColumn(copy.getColumn(c.getName()));
		}
		copy.primaryKey = newPrimaryKey;
		
		copy.indexesByName = Maps.newLinkedHashMap();
		for (Index i : this.indexesByName.values()) {
			Index copiedIndex = new Index(copy, i.getName());
			for (IndexColumn ic : i.getColumns()) {
				// Index columns are resolved by name in the copy, so an index naming a column the
				// table lacks gets a null column here.
				Column copiedColumn = copy.getColumn(ic.getColumn().getName());
				copiedIndex.addColumn(new IndexColumn(copiedColumn, ic.getSortDirection()));
			}
			copy.addIndex(copiedIndex);
		}

		return copy;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}
}

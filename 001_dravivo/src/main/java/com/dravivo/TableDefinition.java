package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTableSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The column layout of an {@link AssociationTable}: the table (or query) name and its columns in
 * order, with the key columns that identify a row.
 */
public class TableDefinition implements IDataTableSchema {
	private final String name;
	private final List<DataColumn> columns = new ArrayList<DataColumn>();
	private final Map<String, DataColumn> columnsByName = new HashMap<String, DataColumn>();
	private List<DataColumn> keys = new ArrayList<DataColumn>();

	public TableDefinition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The table as the location of an insert, update or delete.
	 */
	public FromLocation getLocation() {
		return new FromLocation(name);
	}

	public DataColumn addColumn(String columnName) {
		return addColumn(columnName, false, false);
	}

	public DataColumn addColumn(String columnName, boolean hidden, boolean secured) {
		DataColumn column = new DataColumn(columnName, columns.size(), hidden, secured);
		register(column);
		return column;
	}

	/**
	 * Adds a column like the given one (of another table) at the end of this table.
	 */
	public DataColumn addColumn(DataColumn other) {
		DataColumn column = other.copy(columns.size());
		register(column);
		return column;
	}

	private void register(DataColumn column) {
		columns.add(column);
		if (column.getName() != null && !columnsByName.containsKey(column.getName())) {
			columnsByName.put(column.getName(), column);
		}
	}

	public DataColumn getColumn(int index) {
		return columns.get(index);
	}

	public DataColumn columnAt(int index) {
		return getColumn(index);
	}

	/**
	 * The column of that name, or null.
	 */
	public DataColumn getColumn(String columnName) {
		return columnsByName.get(columnName);
	}

	public DataColumn getColumnByName(String columnName) {
		return getColumn(columnName);
	}

	/**
	 * The column of an association path of an aggregate ("Module.Assoc/Module.Entity/Attr"):
	 * the column of that full name, else the column of its last element.
	 */
	public DataColumn getPathColumn(String path) {
		DataColumn column = getColumn(path);
		if (column == null && path.indexOf('/') >= 0) {
			column = getColumn(path.substring(path.lastIndexOf('/') + 1));
		}
		if (column == null) {
			throw new IllegalArgumentException("DataTableSchema doesn't have column '" + path + "'.");
		}
		return column;
	}

	@Override
	public boolean hasColumn(String columnName) {
		return columnsByName.containsKey(columnName);
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * The position of the column of that name, or -1.
	 */
	@Override
	public int getColumnIndex(String columnName) {
		DataColumn column = columnsByName.get(columnName);
		return column == null ? -1 : column.getIndex();
	}

	/**
	 * The position of a column given by its own name or by its name after the table name
	 * ("Order.Total"), or -1.
	 */
	public int findColumnIndex(String tableName, String columnName) {
		int index = getColumnIndex(columnName);
		if (index == -1 && tableName != null) {
			index = getColumnIndex(tableName + '.' + columnName);
		}
		return index;
	}

	@Override
	public DataColumn getColumnSchema(int index) {
		return getColumn(index);
	}

	@Override
	public DataColumn getColumnSchema(String columnName) {
		return getColumn(columnName);
	}

	@Override
	public List<DataColumn> getColumnSchemas() {
		return Collections.unmodifiableList(columns);
	}

	/**
	 * The column of the object id, or null when the table has none.
	 */
	public DataColumn getIdColumn() {
		for (DataColumn column : columns) {
			if ("id".equalsIgnoreCase(column.getName())) {
				return column;
			}
		}
		return null;
	}

	/**
	 * The first key column; without keys, the id column.
	 */
	public DataColumn getPrimaryKeyColumn() {
		return keys.isEmpty() ? getIdColumn() : keys.get(0);
	}

	/**
	 * The column whose value tells whether a row still exists when an update changed nothing: the
	 * object id; null for tables without one, such as association tables.
	 */
	public DataColumn getExistenceColumn() {
		return getIdColumn();
	}

	public List<DataColumn> getKeys() {
		return keys;
	}

	public void setKeys(List<DataColumn> keys) {
		List<DataColumn> newKeys = new ArrayList<DataColumn>(keys);
		for (DataColumn column : columns) {
			column.setPrimaryKey(newKeys.contains(column));
		}
		this.keys = newKeys;
	}

	public static String indent(int level) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < level; i++) {
			s.append("  ");
		}
		return s.toString();
	}

	@Override
	public String toString() {
		return name + columns;
	}
}

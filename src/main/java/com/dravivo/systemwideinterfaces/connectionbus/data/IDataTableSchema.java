package com.dravivo.systemwideinterfaces.connectionbus.data;

import java.util.List;

public interface IDataTableSchema {

	public boolean hasColumn(String name);
	
	public int getColumnCount();
	
	/**
	 * returns the column index of the given column name
	 * @param name
	 * @return the index of the given column name
	 */
	public int getColumnIndex(String name);
	
	/**
	 * Columns can be looked up either by position or by their unique name.
	 */
	public IDataColumnSchema getColumnSchema(int index);
	
	public IDataColumnSchema getColumnSchema(String name);
	
	public List<? extends IDataColumnSchema> getColumnSchemas();
}

package com.dravivo.systemwideinterfaces.connectionbus.data;

/**
 * The schema of a column in a @IDataTable
 */
public interface IDataColumnSchema {

	/**
	 * returns the unique name (identifier) of the column in the containing @IDataTableSchema
	 * @return
	 */
	public String getName();
	
	/**
	 * returns the index of the column in the containing @IDataTableSchema
	 * @return
	 */
	public int getIndex();
	
}

/*
 * Table of rows that share one schema, which callers can also walk with a for-each loop.
 */
package com.dravivo.systemwideinterfaces.connectionbus.data;

import java.util.List;

public interface IDataTable extends Iterable<IDataRow>{

	public IDataTableSchema getSchema();
	
	public int getRowCount();
	
	public long getTotalRowCount();
	
	public List<? extends IDataRow> getRows();

}

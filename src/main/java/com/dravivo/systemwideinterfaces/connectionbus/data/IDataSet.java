package com.dravivo.systemwideinterfaces.connectionbus.data;

import java.util.List;

/**
 * The result of a retrieval: one or more data tables.
 */
public interface IDataSet {

	/**
	 * @return the tables of this data set
	 */
	public List<? extends IDataTable> getTables();
}

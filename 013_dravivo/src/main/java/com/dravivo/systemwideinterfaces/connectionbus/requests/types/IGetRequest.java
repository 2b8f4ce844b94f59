package com.dravivo.systemwideinterfaces.connectionbus.requests.types;

import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;

public interface IGetRequest {

	public IRetrievalSchema getRetrievalSchema();
	
	/**
	 * Sets the retrievalschema of the request
	 * @param rs
	 */
	public void setRetrievalSchema(IRetrievalSchema rs);
	
	/**
	 * When true, the total row count is also retrieved, as reported by
	 * IDataTable.getTotalRowCount.
	 */
	public boolean shouldRetrieveCount();
	
	/**
	 * Instruct the executor to retrieve a total count of rows as well as the actual data, typically used for data-pagination on client-side
	 * @param retrieveCount
	 */
	public void setRetrieveCount(boolean retrieveCount);
	
	public int getQueryTimeout();
	
	/**
	 * Sets the timeout (in seconds) for query execution
	 * @param queryTimeout the timeout in seconds
	 */
	public void setQueryTimeout(int queryTimeout);
}

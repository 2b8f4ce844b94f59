package com.dravivo.systemwideinterfaces.connectionbus.requests.types;

import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;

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

	/**
	 * @return whether the request returns objects or raw rows
	 */
	public ResultType getResultType();

	/**
	 * Sets whether the request returns objects or raw rows
	 */
	public void setResultType(ResultType resultType);

	/**
	 * @return the parameter values of the request
	 */
	public IParameterMap getParameters();

	/**
	 * Sets the parameter values of the request
	 */
	public void setParameters(IParameterMap parameters);

	/**
	 * @return a new, empty parameter map for this request
	 */
	public IParameterMap createParameterMap();

	/**
	 * @return whether access rules are left out of the query
	 */
	public boolean isSecurityDisabled();

	/**
	 * Sets whether access rules are left out of the query
	 */
	public void setSecurityDisabled(boolean securityDisabled);

	/**
	 * @return whether the given access right is retrieved along with the data
	 */
	public boolean mustRetrieveAccessRight(int accessRight);

	/**
	 * @return whether all access rights are retrieved along with the data
	 */
	public boolean mustRetrieveAllAccessRights();

	/**
	 * Sets the access rights to retrieve along with the data
	 */
	public void setAccessRightsToRetrieve(int... accessRightsToRetrieve);

	/**
	 * @return the access rights to retrieve along with the data, as a bit mask
	 */
	public int getAccessRightsToRetrieve();

	/**
	 * @return whether access rules are retrieved without restricting the rows returned
	 */
	public boolean doNotRestrictResultsBySecurity();

	/**
	 * Sets whether access rules are retrieved without restricting the rows returned
	 */
	public void setDoNotRestrictResultsBySecurity(boolean doNotRestrictResultsBySecurity);

	/**
	 * @return whether only the access rights are retrieved, not the data
	 */
	public boolean mustRetrieveOnlyRights();

	/**
	 * Sets whether only the access rights are retrieved, not the data
	 */
	public void setRetrieveOnlyRights(boolean retrieveOnlyRights);

	/**
	 * @return a description of this request for the trace log
	 */
	public String toTraceString();
}

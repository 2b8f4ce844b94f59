/*
 * Runs an XPath aggregate query through the connection bus and returns its numeric result as a
 * Long. The constructor checks the query and schema, takes the connection bus from the component
 * and records the parameters in metaInfo. executeAction calls retrieveAggregateNumber, which
 * builds an ENTITY request with the caller's schema, security flag and timeout, then reads the
 * first value of the first row of the first table. setQueryExecutionTimeout only takes effect if
 * it is called before executeAction.
 */
package com.dravivo.core.action.user;

import com.dravivo.ConnectionBus;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserAction;

import org.json.JSONObject;

public class RetrieveXPathAggregateSchemaAction extends UserAction<Long>
{
	private final ConnectionBus connectionBus;
	private final String xpathQuery;
	private final IRetrievalSchema retrievalSchema;
	/**
	 * Neither final nor set by the constructor, so it stays 0 unless setQueryExecutionTimeout runs
	 * first.
	 */
	private int queryExecutionTimeout;
	private final boolean disableSecurity;

	public RetrieveXPathAggregateSchemaAction(IContext context, String xpathQuery, IRetrievalSchema retrievalSchema, boolean disableSecurity)
	{
		super(context);
		if (xpathQuery == null)
			throw new IllegalArgumentException("XPath query should not be null");
		if (retrievalSchema == null)
			throw new IllegalArgumentException("RetrievalSchema should not be null");

		this.connectionBus = this.getComponent().connectionBus();
		this.xpathQuery = xpathQuery;
		this.retrievalSchema = retrievalSchema;
		this.disableSecurity = disableSecurity;
		
		this.metaInfo = new JSONObject()
				.put("type", "RetrieveXPathAggregateSchemaAction")
				.put("xpath", xpathQuery)
				.put("schema", retrievalSchema.toString())
				.put("disableSecurity", disableSecurity);
	}

	@Override
	public Long executeAction() throws Exception
	{
		Long returnValue = null;
		Number result = this.retrieveAggregateNumber(this.getContext(), this.xpathQuery);
		// A query starting with "SUM" that yields no value returns 0 instead of null, while any
		// other empty result stays null. longValue truncates fractions, so a result of 2.7 becomes
		// 2.
		if (result == null && this.xpathQuery.startsWith("SUM"))
			returnValue = 0L;
		else if (result != null)
			returnValue = result.longValue();

		return returnValue;
	}
	
	public Number retrieveAggregateNumber(IContext context, String query) throws Exception
	{
		Number result = null;

		IXPathTextGetRequest request = ConnectionBus.createXPathRequest();
		if (request != null)
		{
			request.setRetrieveCount(false);
			request.setRetrievalSchema(this.retrievalSchema);
			request.setResultType(ResultType.ENTITY);
			request.setQuery(query);
			request.setQueryTimeout(this.queryExecutionTimeout);
			request.setSecurityDisabled(this.disableSecurity);
			
			IDataSet dataSet = connectionBus.retrieve(context, request);
			// Only the first row of the first table is read; with no tables or no rows the result
			// stays null.
			if (dataSet.getTables().size() > 0 && dataSet.getTables().get(0).getRows().size() > 0)
			{
				IDataRow row = dataSet.getTables().get(0).getRows().get(0);
				
				try
				{
					// The value at index 0 must be a Number; anything else turns the
					// ClassCastException into a CoreException.
					result = (Number) row.getValue(null, 0);
				} catch (ClassCastException e)
				{
					throw new CoreException("The value returned by the ConnectionBus is not a number");
				}
			}
		} else
		{
			throw new CoreException("Connectionbus could not create a valid request");
		}
		return result;
	}

	public void setQueryExecutionTimeout(int queryExecutionTimeout) {
		this.queryExecutionTimeout = queryExecutionTimeout;
	}
}

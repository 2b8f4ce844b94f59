/*
 * Sends an XPath query with a caller-supplied retrieval schema through the connection bus and
 * returns the one data table it yields, or null. The first constructor takes a ready schema. The
 * second writes offset, amount and sort into the given schema before storing it. The setters for
 * read-only access checking, unrestricted results and the query timeout must run before
 * executeAction. executeAction passes the stored query, count flag and schema to
 * retrieveXPathSchemaRaw, which picks the result type from the schema's distinct flag and adds the
 * security settings to the request.
 */
package com.dravivo.core.action.user;

import com.dravivo.ConnectionBus;
import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserAction;

import java.util.Map;

import org.json.JSONObject;

public class RetrieveXPathSchemaRawAction extends UserAction<IDataTable>
{
	private final ConnectionBus connectionBus;
	private final String xpathQuery;
	private final boolean shouldRetrieveCount;
	private final boolean disableSecurity;
	private final IRetrievalSchema retrievalSchema;
	/**
	 * These setter-controlled fields start as false, false and 0 until their setters run.
	 */
	private boolean checkOnlyReadAccess;
	private boolean doNotRestrictResultsBySecurity;
	private int queryExecutionTimeout;
	
	public RetrieveXPathSchemaRawAction(IContext context, String xpathQuery, boolean shouldRetrieveCount, boolean disableSecurity, IRetrievalSchema retrievalSchema)
	{
		super(context);
		
		if (xpathQuery == null)
			throw new IllegalArgumentException("XPath query should not be null");

		if (retrievalSchema == null)
			throw new IllegalArgumentException("RetrievalSchema should not be null");

		this.connectionBus = this.getComponent().connectionBus();
		this.xpathQuery = xpathQuery;
		this.shouldRetrieveCount = shouldRetrieveCount;
		this.disableSecurity = disableSecurity;
		this.retrievalSchema = retrievalSchema;
	
		this.metaInfo = new JSONObject()
			.put("type", "RetrieveXPathSchemaRawAction")
			.put("xpath", xpathQuery)
			.put("returnsCount", shouldRetrieveCount)
			.put("amount", retrievalSchema.getAmount())
			.put("offset", retrievalSchema.getOffset())
			.put("sort", retrievalSchema.getSortExpressions());
	}

	/**
	 * Unlike the first constructor, this one records the offset, amount and sort arguments
	 * themselves in metaInfo instead of values read back from the schema.
	 */
	public RetrieveXPathSchemaRawAction(IContext context, String xpathQuery, boolean shouldRetrieveCount, boolean disableSecurity, IRetrievalSchema retrievalSchema, int offset, int amount, Map<String,String> sort)
	{
		super(context);
		
		if (xpathQuery == null)
			throw new IllegalArgumentException("XPath query should not be null");
		
		if (sort == null)
			throw new IllegalArgumentException("Sort should not be null");
		
		this.connectionBus = this.getComponent().connectionBus();
		this.xpathQuery = xpathQuery;
		this.shouldRetrieveCount = shouldRetrieveCount;
		this.disableSecurity = disableSecurity;
		this.retrievalSchema = retrievalSchema;
		
		retrievalSchema.setOffset(offset);
		retrievalSchema.setAmount(amount);
		for (Map.Entry<String, String> currSortEntry : sort.entrySet())
		{
			// Only the exact text "asc" selects ascending; "ASC", "desc" or any other text selects
			// descending.
			ISortExpression.SortDirection direction = currSortEntry.getValue().equals("asc") ? ISortExpression.SortDirection.ASC : ISortExpression.SortDirection.DESC;
			retrievalSchema.addSortExpression(currSortEntry.getKey(), direction);
		}
		
		this.metaInfo = new JSONObject()
			.put("type", "RetrieveXPathSchemaRawAction")
			.put("xpath", xpathQuery)
			.put("returnsCount", shouldRetrieveCount)
			.put("amount", amount)
			.put("offset", offset)
			.put("sort", sort);
	}
	
	@Override
	public IDataTable executeAction() throws Exception
	{
		return retrieveXPathSchemaRaw(this.getContext(), this.xpathQuery, this.shouldRetrieveCount, this.retrievalSchema);
	}

	/**
	 * The parameters replace the stored query, count flag and schema, but the security flag,
	 * access flags and timeout always come from this action's fields.
	 */
	public IDataTable retrieveXPathSchemaRaw(IContext context, String query, boolean retrieveCount, IRetrievalSchema retrievalSchema) throws ConnectionBusException, CoreException {
		IDataTable result = null;

		IXPathTextGetRequest request = ConnectionBus.createXPathRequest();
		if (request != null) {
			request.setRetrieveCount(retrieveCount);
			request.setQuery(query);
			request.setQueryTimeout(this.queryExecutionTimeout);
			// A distinct schema asks for RAW rows; a non-distinct or null schema asks for ENTITY
			// results.
			if(retrievalSchema != null && retrievalSchema.isDistinct())
				request.setResultType(ResultType.RAW);
			else
				request.setResultType(ResultType.ENTITY);
			
			request.setRetrievalSchema(retrievalSchema);
			request.setSecurityDisabled(disableSecurity);
			
			// 1: only read access rights are retrieved
			if (this.checkOnlyReadAccess) {
				request.setAccessRightsToRetrieve(1);
			}
			// The flag is passed on only when true; when it is false the request keeps whatever
			// value it had.
			if(this.doNotRestrictResultsBySecurity) {
				request.setDoNotRestrictResultsBySecurity(true);
			}

			IDataSet dataSet = connectionBus.retrieve(context, request);
			// Any table count other than exactly one is logged at debug level and leaves the
			// result null.
			if (dataSet.getTables().size() == 1)
				result = dataSet.getTables().get(0);
			else
				this.getComponent().core().getLogger("Core").debug("Query result is not valid.");
		} else {
			throw new CoreException("Connectionbus could not create a valid request");
		}

		return result;	
	}

	public void setCheckOnlyReadAccess(boolean checkOnlyReadAccess) {
		this.checkOnlyReadAccess = checkOnlyReadAccess;
	}

	/**
	 * When set, the results of the query are not restricted by security.
	 */
	public final void setDoNotRestrictResultsBySecurity(boolean doNotRestrictResultsBySecurity) {
		this.doNotRestrictResultsBySecurity = doNotRestrictResultsBySecurity;
	}

	public void setQueryExecutionTimeout(int queryExecutionTimeout) {
		this.queryExecutionTimeout = queryExecutionTimeout;
	}
}

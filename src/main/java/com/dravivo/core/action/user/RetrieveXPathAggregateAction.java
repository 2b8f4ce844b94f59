package com.dravivo.core.action.user;

import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserAction;

import org.json.JSONObject;

/**
 * Result is the aggregate truncated to a long, so a fractional value like 2.7 becomes 2.
 */
public class RetrieveXPathAggregateAction extends UserAction<Long>
{

	private final String xpath;
	private final ConnectionBus connectionBus = getComponent().connectionBus();
	
	
	public RetrieveXPathAggregateAction(IContext context, String xpathQuery) 
	{
		super(context);
		// Rejected here because executeAction calls startsWith on the query.
		if (xpathQuery == null)
			throw new IllegalArgumentException("Xpath query should not be null");
		this.xpath = xpathQuery;
		this.metaInfo = new JSONObject().put("type", "RetrieveXPathAggregateAction").put("xpath", xpathQuery);
	}

	/**
	 * Executes the aggregate XPath query. 
	 * @return the aggregate value as a long, 0 for a SUM without result, otherwise null when there is no result.  
	 */
	@Override
	public Long executeAction() throws Exception 
	{
		Long l = null;
		Number n = this.retrieveAggregateNumber();
		// Only a query text starting with SUM or sum in exactly that case gets 0 when empty; Sum,
		// a leading space or any other aggregate still yields null.
		if (n==null && (xpath.startsWith("SUM") || xpath.startsWith("sum")))
			l = Long.valueOf(0);
		else if (n!=null)
			l = n.longValue();
		return l;
	}
	
	/**
	 * Runs the XPath query and returns the first value of the first result row.
	 * @return the value, or null when the query has no result.
         * @throws Exception
	 */
	public Number retrieveAggregateNumber() throws Exception
	{
		Number returnValue = null;
		IXPathTextGetRequest request = connectionBus.createXPathTextGetRequest();
		if (request == null)
			throw new CoreException("Connectionbus could not create a valid request");
		request.setResultType(ResultType.ENTITY);
		request.setQuery(xpath);
		IDataSet resultSet = connectionBus.doRequest(getContext(), request);
		IDataRow row;
		// Both checks are needed before get(0): a result with no tables or an empty first table
		// means no value, which leaves null.
		if (resultSet.getTables().size() > 0 && ((IDataTable) resultSet.getTables().get(0)).getRows().size() > 0)
		{
			row = (IDataRow) ((IDataTable) resultSet.getTables().get(0)).getRows().get(0);
			try {
				// Only column 0 of the first row is read; any further rows or columns are ignored.
				returnValue = (Number) row.getValue(null,0);
			}
			catch (ClassCastException cc) {
				throw new CoreException("The value returned by the ConnectionBus is not a number", cc);
			}
		}
		return returnValue;
	}
	
}

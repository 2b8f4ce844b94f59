/*
 * Runs an aggregate XPath query and returns the value in the first column of the first row of the
 * first table as a Long. retrieveAggregateNumber is public so that
 * RetrieveXPathAggregateActionDouble can reuse the same retrieval without narrowing to long.
 */
package com.dravivo.core.action.user;

import com.dravivo.ConnectionBus;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserAction;

import org.json.JSONObject;

public class RetrieveXPathAggregateAction extends
UserAction<Long> {

	private final String xpath;
	private final ConnectionBus connectionBus = getComponent().connectionBus();

	public RetrieveXPathAggregateAction(IContext context, String xpath) {
		super(context);
		if (xpath == null)
			throw new IllegalArgumentException("Xpath query should not be null");
		this.xpath = xpath;
		metaInfo = new JSONObject().put("type", "RetrieveXPathAggregateAction").put("xpath", xpath);
	}

	@Override
	public Long executeAction() throws Exception {
		Number aggregate = retrieveAggregateNumber();
		// The prefix test only matches "SUM" or "sum". For example, "Sum(...)" or a query with
		// leading spaces returns null rather than 0.
		if (aggregate == null && (xpath.startsWith("SUM") || xpath.startsWith("sum"))) //A SUM without a value yields 0 instead of null
			return 0L;
		// longValue drops any fraction, so 2.7 becomes 2.
		return aggregate == null ? null : aggregate.longValue();
		
	}

	public Number retrieveAggregateNumber() throws Exception {
		Number result = null;

		// A null request from the factory is reported as a CoreException.
		IXPathTextGetRequest request = ConnectionBus.createXPathRequest();

		if (request != null) {
			request.setResultType(ResultType.ENTITY);
			request.setQuery(xpath);

			IDataSet set = connectionBus.retrieve(getContext(), request);

			// No table or no rows leaves the result null.
			if (set.getTables().size() > 0 && set.getTables().get(0).getRows().size() > 0 ) {
				IDataRow row = set.getTables().get(0).getRows().get(0);
				try {
					// The first column is read without a context. A non-numeric value becomes a
					// CoreException, while a null value passes through as null.
					result = (Number)row.getValue(null, 0);
				} catch(ClassCastException e) {
					throw new CoreException("The value returned by the ConnectionBus is not a number", e);
				}				
			}

		} else {
			throw new CoreException("Connectionbus could not create a valid request");
		}

		return result;

	}
}

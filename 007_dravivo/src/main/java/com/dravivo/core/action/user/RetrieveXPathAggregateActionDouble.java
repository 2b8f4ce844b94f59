package com.dravivo.core.action.user;

import com.dravivo.ExtendedContext;
import com.dravivo.systemwideinterfaces.core.UserAction;

import org.json.JSONObject;

/**
 * Action to retrieve results of Xpath aggregate functions from the database as a Double.
 * A SUM that yields no result returns 0.0.
 */

public class RetrieveXPathAggregateActionDouble extends UserAction<Double>{
	private final String xpath;
	public RetrieveXPathAggregateActionDouble(ExtendedContext context, String xpath) {
		super(context);
		if (xpath == null) {
			throw new IllegalArgumentException("Xpath query should not be null");
		}
		this.xpath = xpath;
		this.metaInfo = new JSONObject().put("type", "RetrieveXPathAggregateActionDouble").put("xpath", xpath);
	}

	@Override
	public Double executeAction() throws Exception {
		Double result = null;
		Number resultNumber = new RetrieveXPathAggregateAction(getContext(), xpath).retrieveAggregateNumber();
		// Only a null result from a query starting with SUM or sum becomes 0.0; the prefix check
		// is case sensitive, so "Sum(...)" still returns null, and other aggregates with no result
		// return null.
		if(resultNumber == null && (xpath.startsWith("SUM") || xpath.startsWith("sum")))
			result = 0.0;
		else
			result = resultNumber != null ? resultNumber.doubleValue() : null;
		return result;
	}
}

/*
 * Runs the same aggregate XPath retrieval as RetrieveXPathAggregateAction but returns it as a
 * Double, so fractional results such as averages keep their decimals.
 */
package com.dravivo.core.action.user;

import com.dravivo.ExecutionContext;
import com.dravivo.systemwideinterfaces.core.UserAction;

import org.json.JSONObject;

public class RetrieveXPathAggregateActionDouble extends
UserAction<Double> {

	private final String xpath;

	public RetrieveXPathAggregateActionDouble(ExecutionContext context,
			String xpath) {
		super(context);
		if (xpath == null)
			throw new IllegalArgumentException("Xpath query should not be null");
		this.xpath = xpath;
		metaInfo = new JSONObject().put("type", "RetrieveXPathAggregateActionDouble").put("xpath", xpath);
	}

	@Override
	public Double executeAction() throws Exception {

		// The aggregate action is created only to reuse its retrieval under this action's context.
		Number result = (new RetrieveXPathAggregateAction(getContext(), xpath)).retrieveAggregateNumber();

		if (result == null && (xpath.startsWith("SUM") || xpath.startsWith("sum"))) 
			//A SUM without a value yields 0 instead of null
			return 0d;
		
		// doubleValue keeps the fraction that the Long variant would truncate.
		return result == null ? null : result.doubleValue();

	}
}

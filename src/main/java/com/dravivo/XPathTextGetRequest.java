/*
 * Turns XPath text into a retrieval in the same way as the OQL request, but parses it with
 * QueryParser.parseXPath. Parameters, when set, are attached to the parsed expression, and this
 * request's settings are copied onto the wrapping RetrievalResponse.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

public class XPathTextGetRequest extends TextGetRequest implements IXPathTextGetRequest {

	@Override
	public DataGetRequest createRequest(IContext context) throws ConnectionBusException {
		String xpath = getQuery();
        QueryExpression expr = QueryParser.parseXPath(context.getSession().getComponent().core(), xpath);
    	if (getParameters() != null) {
    		expr.setParameters((ParameterMapImpl) getParameters());
    	}
        RetrievalResponse result = new RetrievalResponse();
        copyRequestSettings(this, result);
        result.setResult(expr);
        return result;
	}

	@Override
	public String toTraceString() {
		return null;
	}
	
	

}

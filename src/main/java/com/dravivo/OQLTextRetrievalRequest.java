/*
 * Turns OQL text into a retrieval. The text is parsed with the session's core, any parameters set
 * on the request are attached, and the expression is wrapped in a RetrievalResponse carrying this
 * request's settings.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

public class OQLTextRetrievalRequest extends TextGetRequest implements IOQLTextGetRequest {

    @Override
    public DataGetRequest createRequest(IContext context) {
        String oqlString = getQuery();
        QueryExpression expr = QueryParser.parseOql(context.getSession().getComponent().core(), oqlString);
        
        if (getParameters() != null) {
        	// The cast needs a ParameterMapImpl; any other implementation throws
        	// ClassCastException.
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

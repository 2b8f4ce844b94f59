/*
 * The other requests end by wrapping their built expression in this class. Its createRequest
 * returns the instance itself, because nothing is left to build.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IContext;

/**
 * A data get request that holds an already built query expression.
 */
public class RetrievalResponse extends AbstractGetRequest implements DataGetRequest {

    private QueryExpression result;

    @Override
    public QueryExpression getRequestData() {
        return result;
    }

    public void setResult(QueryExpression result) {
        this.result = result;
    }

    @Override
    public DataGetRequest createRequest(IContext context) {
        return this;
    }

    @Override
    public String toString() {
    	// A missing expression prints as an empty string rather than null.
    	return result != null ? result.toString() : "";
    }

    @Override
    public String toTraceString() {
		return null;
	}

}

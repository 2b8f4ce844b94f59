/*
 * Get request whose payload is a QueryExpression.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;

public interface DataGetRequest extends IGetRequest {

	public QueryExpression getRequestData();

}

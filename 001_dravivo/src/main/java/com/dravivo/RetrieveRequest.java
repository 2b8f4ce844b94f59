package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;

/**
 * A get request in the form the retrieval mapper runs: its settings together with the parsed
 * query.
 */
public interface RetrieveRequest extends IGetRequest {

	SelectQuery getQuery();

	ResultType getResultType();

	boolean doNotRestrictResultsBySecurity();
}

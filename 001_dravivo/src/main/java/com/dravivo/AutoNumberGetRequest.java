/*
 * Retrieval request that asks the query parser for the auto-number query of one primitive and
 * returns it wrapped in a RAW SelectQueryResult.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.systemwideinterfaces.connectionbus.QueryParser;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class AutoNumberGetRequest extends AbstractRetrieveRequest
{
	private IMetaPrimitive m_metaObject;
	private QueryParser m_queryParser;

	public AutoNumberGetRequest(QueryParser anQueryParser, IMetaPrimitive mo)
	{
		m_queryParser = anQueryParser;
		m_metaObject = mo;
	}

	@Override
	public RetrieveRequest createRetrieval(IContext context)
	{
		SelectQueryResult sqResult;
		sqResult = new SelectQueryResult();
		
		// A new query is built on every call, and only the query and result type are set on the
		// result; no other settings of this request are copied.
		SelectQuery q = m_queryParser.parseAutoNumberQuery(m_metaObject);
		sqResult.setQuery(q);
		sqResult.setResultType(ResultType.RAW);
		return sqResult;
	}

	@Override
	public String toTraceString()
	{
		return null;
	}

}

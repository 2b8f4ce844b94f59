/*
 * Retrieval request for OQL query text: createRetrieval parses the text, attaches any parameter
 * map and copies this request's settings into a SelectQueryResult.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.systemwideinterfaces.connectionbus.QueryParser;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

public class OqlTextGetRequest extends TextGetRequestBase implements IOQLTextGetRequest
{
	private IParameterMap m_parameterMap;
	private QueryParser queryParser;

	public OqlTextGetRequest(QueryParser qp)
	{
		queryParser = qp;
	}

	@Override
	public IParameterMap getParameters()
	{
		return m_parameterMap;
	}

	@Override
	public void setParameters(IParameterMap map)
	{
		m_parameterMap = map;
	}
	
	public ParameterMapImpl newParameterMap()
	{
		return new ParameterMapImpl();
	}

	@Override
	public RetrieveRequest createRetrieval(IContext context)
	{
		SelectQuery q = queryParser.parseOQLQuery(getQuery());
		if(getParameters() != null)
			q.setPreDefinedParameterValues((ParameterMapImpl) getParameters());
		SelectQueryResult sqResult = new SelectQueryResult();
		copyRequest(this, sqResult);
		sqResult.setQuery(q);
		return sqResult;
	}

	@Override
	public String toTraceString()
	{
		return null;
	}

	@Override
	public IParameterMap createParameterMap()
	{
		// Returns a new, empty map on every call; it is not attached until setParameters is called
		// with it.
		return newParameterMap();
	}

}

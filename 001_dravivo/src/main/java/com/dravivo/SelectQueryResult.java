/*
 * Holds a parsed SelectQuery as a retrieval request; createRetrieval returns the object itself, so
 * it ends the chain from request to retrieval.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.systemwideinterfaces.core.IContext;

public class SelectQueryResult extends AbstractRetrieveRequest implements RetrieveRequest
{
	private SelectQuery m_query;

	@Override
	public SelectQuery getQuery()
	{
		return m_query;
	}
	
	public void setQuery(SelectQuery query)
	{
		m_query = query;
	}

	@Override
	public RetrieveRequest createRetrieval(IContext context)
	{
		return this;
	}
	
	@Override
	public String toString()
	{
		// Without a query the text is empty rather than null.
		if(m_query != null)
			return m_query.toString();
		return "";
	}

	@Override
	public String toTraceString()
	{
		return null;
	}
}

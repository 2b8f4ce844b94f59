/*
 * Collects object identifiers and turns them into an id-list query. Callers fill the list through
 * the add and remove methods. createRetrieval then copies this request's settings into a
 * SelectQueryResult and parses a query from the list, converted to a Scala list. toString and
 * toTraceString summarise the same list.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.systemwideinterfaces.connectionbus.QueryParser;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IIdentifierGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import scala.collection.JavaConversions;

public class IdentifierListGetRequest extends AbstractRetrieveRequest implements IIdentifierGetRequest
{
	/**
	 * Keeps insertion order and duplicates; getIdentifiers hands out this list itself, so changes
	 * made through it show up in later retrievals.
	 */
	private List<IDravivoIdentifier> m_list;
	private QueryParser m_queryParser;

	public IdentifierListGetRequest(QueryParser queryParser )
	{
		m_queryParser = queryParser;
		m_list = new ArrayList<IDravivoIdentifier>();
	}

	@Override
	public void addIdentifier(IDravivoIdentifier objectId)
	{
		m_list.add(objectId);
	}
	
	public void addIdentifiers(Collection<IDravivoIdentifier> ids)
	{
		// A null collection is ignored rather than failing.
		if(ids != null)
			m_list.addAll(ids);
	}

	@Override
	public List<IDravivoIdentifier> getIdentifiers()
	{
		return m_list;
	}

	@Override
	public void removeIdentifier(IDravivoIdentifier objectId)
	{
		// Removes only the first equal identifier.
		m_list.remove(objectId);
	}

	@Override
	public RetrieveRequest createRetrieval(IContext context)
	{
		SelectQueryResult sqResult;
		sqResult = new SelectQueryResult();
		
		copyRequest(this, sqResult);
		
		// toList copies the wrapped buffer, so later changes to m_list do not reach this query.
		SelectQuery q = m_queryParser.parseIDListQuery(JavaConversions.asScalaBuffer(m_list).toList());
		sqResult.setQuery(q);
		return sqResult;
	}
	
	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append( this.getClass().getSimpleName() ).append(": ");
		
		sb.append(" Object types: [");
		// A set, so each object type is listed once, in no defined order.
		Set<Object> meta = new HashSet<Object>();
		for(IDravivoIdentifier mi : m_list)
			meta.add(mi.getObjectType());
		sb.append(StringUtils.join(meta.toArray(), ','));
		sb.append("]");

		return sb.toString();	
	}
	
	@Override
	public String toTraceString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( this.getClass().getSimpleName() );
		sb.append(SystemUtils.LINE_SEPARATOR);
		sb.append('{');
		// With an empty list the output is the class name followed by the two braces on separate
		// lines.
		for(IDravivoIdentifier mi : m_list)
		{
			sb.append(SystemUtils.LINE_SEPARATOR);
			sb.append("\t");
			sb.append(mi);
		}
		sb.append(SystemUtils.LINE_SEPARATOR);
		sb.append('}');
		return sb.toString();
	}

}

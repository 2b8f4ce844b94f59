/*
 * Gathers everything for one retrieval: the main query, secondary, sub, dependent, count and
 * aggregate queries, and the request, schema, pending futures, result data and object ids. Lists
 * are created on their first add, so their getters return null until then. setResultFuture keeps
 * the first future as the result future and appends every later one to the association futures.
 * toString prints the main query and then each dependent query recursively, inside braces.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import org.apache.commons.lang3.SystemUtils;

public class MappedQuery
{
	private QueryExpression query;
	private QueryExpression secondaryQuery;
	private List<QueryExpression> subQueries;
	private List<MappedQuery> dependentQueries;
	private boolean inlined;
	/**
	 * Returned by getKey.
	 */
	private String associationName;
	
	private IGetRequest request;
	private Future<DataSetImpl> future;
	/**
	 * Every future after the first passed to setResultFuture, in call order.
	 */
	private List<Future<DataSetImpl>> futures;

	private DataSetImpl result;
	private Set<UUID> ids;
	private IRetrievalSchema schema;
	private QueryExpression countQuery;
	private List<QueryExpression> aggregateQueries;
	
	public QueryExpression getMainQuery()
	{
		return query;
	}

	public void setQuery(QueryExpression query)
	{
		this.query = query;
	}

	final public QueryExpression getSecondaryQuery()
	{
		return secondaryQuery;
	}

	final public void setSecondaryQuery(QueryExpression secondaryQuery)
	{
		this.secondaryQuery = secondaryQuery;
	}

	public void addSubQuery(QueryExpression query)
	{
		if (subQueries == null)
			subQueries = new ArrayList<>();
		subQueries.add(query);
	}
	
	public List<QueryExpression> getSubQueries()
	{
		return subQueries;
	}

	public List<MappedQuery> getDependentQueries()
	{
		return dependentQueries;
	}
	
	/**
	 * Appends in argument order; a call with no arguments still creates the empty list.
	 */
	public void addDependentQueries(MappedQuery ... queries)
	{
		if (dependentQueries == null)
			dependentQueries = new ArrayList<>();
		for (MappedQuery dependentQuery : queries)
			dependentQueries.add(dependentQuery);
	}
	
	/**
	 * Nested dependent queries print their own braces, so the nesting shows in the text; with no
	 * query and no dependents the result is an empty string.
	 */
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		
		if (query != null)
			b.append(query);
		
		if (dependentQueries != null && dependentQueries.size() > 0)
		{
			b.append(SystemUtils.LINE_SEPARATOR).append("Dependent queries:");
			b.append(SystemUtils.LINE_SEPARATOR).append('{');
			
			for (MappedQuery dependentQuery : dependentQueries)
				b.append(SystemUtils.LINE_SEPARATOR).append(dependentQuery.toString());
			
			b.append(SystemUtils.LINE_SEPARATOR).append('}');
		}
		
		return b.toString();
	}

	@Override
	public int hashCode()
	{
		// Only query and dependentQueries take part in hashCode and equals, so two instances with
		// different results, futures or inlined flags still compare equal.
		final int prime = 31;
		int result = 1;
		// Hashes only the two fields equals compares, keeping hashCode consistent with equals.
		result = prime * result + ((dependentQueries == null) ? 0 : dependentQueries.hashCode());
		result = prime * result + ((query == null) ? 0 : query.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so a subclass instance never equals a MappedQuery.
		if (getClass() != obj.getClass())
			return false;
		MappedQuery other = (MappedQuery) obj;
		if (dependentQueries == null)
		{
			if (other.dependentQueries != null)
				return false;
		}
		else if (!dependentQueries.equals(other.dependentQueries))
			return false;
		if (query == null)
		{
			if (other.query != null)
				return false;
		}
		else if (!query.equals(other.query))
			return false;
		return true;
	}

	public final boolean isInlined()
	{
		return inlined;
	}

	public final void setInlined(boolean inlined)
	{
		this.inlined = inlined;
	}

	public final IGetRequest getRequest()
	{
		return request;
	}

	public final void setRequest(IGetRequest request)
	{
		this.request = request;
	}

	public Future<DataSetImpl> getResultFuture()
	{
		return future;
	}


	public List<Future<DataSetImpl>> getAssociationFutures()
	{
		return futures;
	}

	/**
	 * The call order matters: the first non-null future becomes the main result future and is
	 * never replaced. A null argument while no future is set leaves the slot empty, so the next
	 * call fills it.
	 */
	public void setResultFuture(Future<DataSetImpl> future)
	{
		if (this.future == null)
			this.future = future;
		else
		{
			if (futures == null)
				futures = new ArrayList<>();
			futures.add(future);
		}
	}

	public DataSetImpl getResult()
	{
		return result;
	}
	
	public void setResult(DataSetImpl result)
	{
		this.result = result;
	}
	
	final public Set<UUID> getObjectIds()
	{
		return ids;
	}
	
	final public void setObjectIds(Set<UUID> ids)
	{
		this.ids = ids;
	}

	/**
	 * The key is the association name set through setAssociationName.
	 */
	final public String getKey()
	{
		return associationName;
	}

	final public void setAssociationName(String associationName)
	{
		this.associationName = associationName;
	}

	public IRetrievalSchema getRetrievalSchema()
	{
		return schema;
	}

	public void setSchema(IRetrievalSchema schema)
	{
		this.schema = schema;
	}

	public QueryExpression getCountQuery()
	{
		return countQuery;
	}

	public void setCountQuery(QueryExpression countQuery)
	{
		this.countQuery = countQuery;
	}

	/**
	 * One query per aggregate row definition, in definition order; null until the first is added.
	 */
	public List<QueryExpression> getAggregateQueries()
	{
		return aggregateQueries;
	}

	public void addAggregate(QueryExpression aggregateQuery)
	{
		if (aggregateQueries == null)
			aggregateQueries = new ArrayList<>();
		aggregateQueries.add(aggregateQuery);
	}
}

/*
 * Runs one dependent query as a Callable so it can be submitted to a scheduler. The mapper builds
 * the query from the meta name, category, ids and association depth. The main query receives the
 * ids as key numbers, and the data store retrieves it. The data set is then stored on the
 * MappedQuery that is returned. QueryMapper.addAssociationGroups submits one task per
 * specialization when it finds more than one, and reads each data set back through getResult.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.List;
import java.util.concurrent.Callable;

class DependentHorizontalQueryTask
  implements Callable
{
	private final IContext context;
	private final IGetRequest request;
	private final SqlNameMapper nameMapper;
	private final String metaName;
	private final String category;
	private final List<Long> ids;
	private final int associationDepth;
	private final QueryMapper mapper;

	public DependentHorizontalQueryTask(IContext context, IGetRequest request, SqlNameMapper nameMapper, String metaName, String category, List<Long> ids, int associationDepth, QueryMapper mapper)
	{
		this.context = context;
		this.request = request;
		this.nameMapper = nameMapper;
		this.metaName = metaName;
		this.category = category;
		this.ids = ids;
		this.associationDepth = associationDepth;
		this.mapper = mapper;
	}

	public MappedQuery executeDependentQuery() throws Exception
	{
		MappedQuery dependent = this.mapper.createDependentQuery(this.context, this.request, this.nameMapper, this.metaName, this.category, this.ids, this.associationDepth);
		QueryExpression qe = dependent.getMainQuery();
		// Key numbers are set after the query is built and before it is wrapped in SqlStatements,
		// in the same order as the single-group path in QueryMapper.
		qe.setKeyNumbers(this.ids);
		DataSetImpl result = this.mapper.getConnectionBus().getDataStore().retrieve(this.context, new SqlStatements(qe));
		dependent.setResult(result);
		return dependent;
	}

	@Override
	public String toString()
	{
		return "[ExecuteDependentHorizontalQueryAction]";
	}

	@Override
	public Object call() throws Exception
	{
		return executeDependentQuery();
	}
}

/*
 * Runs one sub-meta-object lookup for RetrievalMapper on an executor thread. It asks the mapper to
 * build a dependent query for the given object name and ids, binds those ids to the query and runs
 * it against the mapper's store. It returns the DependentQuery with the data attached. The raw
 * call delegates to execute, so the Future holds a DependentQuery.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.List;
import java.util.concurrent.Callable;

class DependentQueryCallable implements Callable
{
	private final IContext context;
	private final IGetRequest request;
	private final NameGenerator metaModel;
	private final String objectName;
	private final String ownerName;
	private final List<Long> ids;
	private final int associationDepth;
	private final RetrievalMapper mapper;
	
	public DependentQueryCallable(IContext aContext, IGetRequest aRequest, NameGenerator anMetaModel, String anObjectName, String anOwnerName, List<Long> aMetaObjectList, int anAssociationDepth, RetrievalMapper aMapper)
	{
		this.context = aContext;
		this.request = aRequest;
		this.metaModel = anMetaModel;
		this.objectName = anObjectName;
		this.ownerName = anOwnerName;
		this.ids = aMetaObjectList;
		this.associationDepth = anAssociationDepth;
		this.mapper = aMapper;
	}
	
	public DependentQuery execute() throws Exception
	{
		DependentQuery ndq = mapper.createDependentQuery(context, request, metaModel, objectName, ownerName, ids, associationDepth);
		SelectQuery query = ndq.getQuery();
		// The query from createDependentQuery only has a dependent-id term in its where clause;
		// this binds the actual id list to it.
		query.setDependentIDValues(ids);
		QueryWrapper qq = new QueryWrapper(query);
		// The data travels back on the DependentQuery itself, where the mapper reads it with
		// getResult after the Future completes.
		ndq.setResult(mapper.getEnvironment().getStore().retrieveData(context, qq));
		return ndq;
	}
	
	@Override
	public String toString()
	{
		return "[ExecuteDependentHorizontalQueryAction]";
	}

	@Override
	public Object call() throws Exception
	{
		return execute();
	}
}

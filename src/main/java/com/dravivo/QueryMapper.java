/*
 * Maps get requests to SQL queries, runs them through the connection bus's data store, and
 * collects one result table per mapped query. For each query, the count and aggregate queries are
 * submitted to a per-query RequestScheduler before the main query runs, and their futures are read
 * afterwards. Rows that belong to specializations are fetched as association tables. Dependent
 * queries run for primary key or foreign key ids in batches of at most 500. Each dependent table
 * passes through mergeDependentResult, which calls addAssociations and addDependentQueries again
 * on that table.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.commons.collections.map.MultiValueMap;

public class QueryMapper
{
	/**
	 * Maximum number of ids in one dependent key batch; the warning text in addQueriesForBatches
	 * quotes the same 500.
	 */
	private static final int BATCH_SIZE = 500;
	private final ILogNode logger;
	private final ConnectionBus connectionBus;
	private final ICore core;

	public QueryMapper(ConnectionBus connectionBus)
	{
		this.connectionBus = connectionBus;
		this.core = connectionBus.getComponent().core();
		this.logger = this.core.getLogger("ConnectionBus_Mapping");
	}

	public ConnectionBus getConnectionBus()
	{
		return this.connectionBus;
	}

	/**
	 * Requests that the mapper can't map are dropped, so the set can hold fewer tables than there
	 * are requests. Each remaining result becomes one DataTable through a fresh DataSetRetriever,
	 * in query order. The first request is the one passed to execution and to every retriever
	 * call, so at least one request is required.
	 */
	public DataSetImpl retrieve(IContext context, DataGetRequest... requests) throws ConnectionBusException
	{
		List queryList = buildQueries(context, requests);

		List queryResults = executeQueries(context, requests[0], queryList);

		DataSetImpl result = new DataSetImpl();
		for (DataSetImpl queryResult : (List<DataSetImpl>) queryResults) {
			DataSetRetriever retriever = new DataSetRetriever(this.core);
			DataTable temp = retriever.retrieve(context, requests[0], queryResult);
			result.addTables(new DataTable[] { temp });
		}

		return result;
	}

	/**
	 * Builds a QueryContext for each request from its retrieval schema and result type.
	 * shouldRetrieveCount sets the distinct flag and doNotRestrictResultsBySecurity sets the
	 * sub-query flag. A timeout of zero counts as no timeout.
	 */
	private List<MappedQuery> buildQueries(IContext context, DataGetRequest[] requests)
	{
		List list = new ArrayList();
		for (DataGetRequest request : requests)
		{
			QueryContext qc = new QueryContext(context, this.core, this.connectionBus.getDataStore()
			.getNameMapper(), request, request.getRequestData());
			qc.setSchema(request.getRetrievalSchema());
			qc.setResultType(request.getResultType());
			qc.setDistinct(request.shouldRetrieveCount());
			qc.setSubQuery(request.doNotRestrictResultsBySecurity());

			MappedQuery exp = QueryExpressionMapper.create(qc);
			// The timeout is applied only when a query was mapped.
			if ((exp != null) && (request.getQueryTimeout() != 0))
			{
				applyQueryTimeout(exp, request.getQueryTimeout());
			}

			if (exp != null)
			{
				// The request is attached so that executeQuery can read the fetch size and
				// getAssociationDepth can read the depth from its retrieval schema.
				exp.setRequest(request);
				if (this.logger.isTraceEnabled())
					this.logger.trace("Mapped query: " + exp);
				list.add(exp);
			}
			else if (this.logger.isTraceEnabled())
			{
				this.logger.trace("Query not mapped: " + request);
			}
		}
		return list;
	}

	/**
	 * Pushes the same query timeout to the main, count and aggregate queries, and recursively to
	 * every dependent query.
	 */
	private void applyQueryTimeout(MappedQuery query, int timeout)
	{
		query.getMainQuery().setQueryTimeout(timeout);
		if (query.getCountQuery() != null)
			query.getCountQuery().setQueryTimeout(timeout);
		if (query.getAggregateQueries() != null)
		{
			for (QueryExpression expression : query.getAggregateQueries())
			{
				expression.setQueryTimeout(timeout);
			}
		}

		if (query.getDependentQueries() != null)
		{
			for (MappedQuery dependent : query.getDependentQueries())
			{
				applyQueryTimeout(dependent, timeout);
			}
		}
	}

	/**
	 * Results come back in the same order as queryList; an exception from one query stops the loop
	 * and discards earlier results.
	 */
	private List<DataSetImpl> executeQueries(IContext context, IGetRequest request, List<MappedQuery> queryList) throws ConnectionBusException
	{
		List resultList = new ArrayList(queryList.size());
		for (MappedQuery query : queryList)
		{
			DataSetImpl result = executeQuery(context, request, query);
			resultList.add(result);
		}
		return resultList;
	}

	/**
	 * One scheduler is created per mapped query and shared by everything that query spawns: count,
	 * aggregates, association groups and dependent batches. A null aggregate expression still adds
	 * a null slot to the futures list, so positions stay aligned with the aggregate row
	 * definitions.
	 */
	private DataSetImpl executeQuery(IContext context, IGetRequest request, MappedQuery query) throws ConnectionBusException
	{
		Future<DataSetImpl> countResultFuture = null;
		List aggregateResultFutures = null;
		RequestScheduler scheduler = new RequestScheduler(this.connectionBus, context);
		if (query.getCountQuery() != null)
			countResultFuture = scheduler.submitRequest(query.getCountQuery());
		if (query.getAggregateQueries() != null)
		{
			aggregateResultFutures = new ArrayList();
			for (QueryExpression expression : query.getAggregateQueries())
			{
				Future aggregateResultFuture = null;
				if (expression != null)
				{
					aggregateResultFuture = scheduler.submitRequest(expression);
				}
				aggregateResultFutures.add(aggregateResultFuture);
			}
		}
		QueryExpression expression = query.getMainQuery();
		SqlStatements sqlStatements = new SqlStatements(expression);
		IGetRequest internalRequest = query.getRequest();
		// The fetch size comes from the mapped query's own request, not from the request
		// parameter; a value of zero or less leaves the statements' fetch size unset.
		if ((internalRequest != null) && (internalRequest.getRetrievalSchema() != null))
		{
			IRetrievalSchema retrievalSchema = internalRequest.getRetrievalSchema();
			if (retrievalSchema.getFetchSize() > 0)
				sqlStatements.setFetchSize(retrievalSchema.getFetchSize());
		}
		DataSetImpl result = this.connectionBus.getDataStore().retrieve(context, sqlStatements);
		// Only the first table is the main table. Associations and dependents scan its rows before
		// the aggregate rows are appended, so those id scans see only retrieved rows.
		if ((result != null) && (result.getTables() != null) && (result.getTables().size() != 0))
		{
			DataTable table = result.getTables().get(0);
			addAssociations(context, request, result, query, table, scheduler);
			addDependentQueries(context, request, result, query, table, scheduler);

			if (countResultFuture != null)
			{
				setResultCount(context, countResultFuture, table);
			}
			if (aggregateResultFutures != null)
			{
				addAggregateResults(context, request, aggregateResultFutures, table);
			}

			return result;
		}
		// A null result or a result without tables is treated as an error, not as an empty set.
		throw new ConnectionBusRuntimeException("There's no result after executing query '" + 
				expression.toString() + "'.");
	}

	/**
	 * Blocks until the count query finishes and uses the first column of its first row as the
	 * total row count. Any failure, including interruption, is rethrown as a runtime exception.
	 * The value must be a non-null Number.
	 */
	private void setResultCount(IContext context, Future<DataSetImpl> countResultFuture, DataTable table)
	{
		DataTable countTable;
		DataSetImpl countQueryResult;
		try
		{
			countQueryResult = countResultFuture
					.get();
		}
		catch (Exception e)
		{
			throw new ConnectionBusRuntimeException("Error on retrieving result count of query.", e);
		}
		countTable = countQueryResult.getTables().get(0);
		if (countTable.getRowCount() == 0)
			throw new ConnectionBusRuntimeException("Error on retrieving result count of query.");

		DataRowImpl dataRow = countTable.getRows().get(0);
		Number rowCount = (Number)dataRow.getValue(context, 0);
		table.setTotalRowCount(rowCount.longValue());
	}

	/**
	 * Appends one row per aggregate future to the main table, in order; position i matches the
	 * i-th map in the retrieval schema's aggregate row definitions. A null future still adds an
	 * empty, non-dirty row, which keeps later rows aligned. Values are read by position in the
	 * order of the definition map's keys, so that order must match the aggregate query's column
	 * order.
	 */
	@SuppressWarnings("unchecked")
	private static void addAggregateResults(IContext context, IGetRequest request, List<Future<DataSetImpl>> aggregateResultFutures, DataTable table) throws ConnectionBusException
	{
		DataTableSchema dataTableSchema = table.getDataTableSchema();
		int i = 0;
		List aggregateRowDefinitions = request.getRetrievalSchema().getAggregateRowDefinitions();
		DataTable aggregateTable;
		DataSetImpl aggregateQueryResult;
		DataRowImpl aggregateRow;
		DataRowImpl dataRow;
		ColumnSchema columnSchema;
		int valueIndex;
		for (Future<DataSetImpl> future : aggregateResultFutures)
		{
			dataRow = table.newDataRow();
			if (future != null)
			{
				try
				{
					aggregateQueryResult = future.get();
				}
				catch (Exception e)
				{
					throw new ConnectionBusRuntimeException("Error on retrieving aggregate results.", e);
				}
				aggregateTable = aggregateQueryResult.getTables().get(0);
				if (aggregateTable.getRowCount() == 0)
					throw new ConnectionBusRuntimeException("Error on retrieving aggregate results.");
				aggregateRow = aggregateTable.getRows().get(0);
				Map aggregateColumns = (Map)aggregateRowDefinitions.get(i);
				valueIndex = 0;
				for (String aggregateColumnName : (Set<String>)aggregateColumns.keySet())
				{
					int columnIndex;
					// A plain name must already be a column of the main table's schema; a name
					// containing '/' is added as a new column, and the new column's index is used.
					if (aggregateColumnName.indexOf('/') == -1)
					{
						columnIndex = dataTableSchema.getColumnIndex(aggregateColumnName);
					}
					else
					{
						columnSchema = table.getDataTableSchema().addColumn(aggregateColumnName);
						columnIndex = columnSchema.getIndex();
					}
					dataRow.setValueAt(columnIndex, aggregateRow.getValue(context, valueIndex++));
				}
				dataRow.setDirty(true);
			}
			table.addRow(dataRow);
			i++;
		}
	}

	/**
	 * Finds rows whose submetaobjectname value names a specialization other than the table's own
	 * category, and fetches those rows from the specialization's table as association tables. It
	 * returns early in four cases: the retrieval schema names meta primitives, the table has no
	 * rows, there is no primary key column, or there is no submetaobjectname column.
	 */
	@SuppressWarnings("unchecked")
	private void addAssociations(IContext context, IGetRequest request, DataSetImpl result, MappedQuery query, DataTable table, RequestScheduler scheduler) throws ConnectionBusException
	{
		if (query.getRetrievalSchema() != null)
		{
			Collection metaNames = query.getRetrievalSchema().getMetaPrimitiveNames();
			if ((metaNames != null) && (metaNames.size() > 0))
				return;
		}
		if (table.getRowCount() == 0)
			return;
		DataTableSchema dataTableSchema = table.getDataTableSchema();
		ColumnSchema idColumnSchema = dataTableSchema.getPrimaryKeyColumn();

		String subMetaObjectColumnName = "submetaobjectname";
		if ((idColumnSchema == null) || (!dataTableSchema.hasColumn(subMetaObjectColumnName)))
			return;
		int subMetaObjectColumnIndex = dataTableSchema.getColumnIndex(subMetaObjectColumnName);
		// ids of rows belonging to a specialization, grouped by the specialization's name
		MultiValueMap metaMap = new MultiValueMap();
		String category = dataTableSchema.getName();
		for (IDataRow dataRow : table)
		{
			// Null, empty and own-category values (the category compared case-insensitively) are
			// skipped; only other names collect ids.
			String metaValue = (String)dataRow.getValue(context, subMetaObjectColumnIndex);
			if ((metaValue == null) || 
					(metaValue.equals("")) || 
					(metaValue.equalsIgnoreCase(category)))
				continue;
			Number id = (Number)dataRow.getValue(context, idColumnSchema);
			// MultiValueMap keeps a list per key. Under category A, rows (1,B), (2,B) and (3,C)
			// give B→[1,2] and C→[3].
			metaMap.put(metaValue, id);
		}

		if (metaMap.size() > 0)
		{
			SqlNameMapper nameMapper = this.connectionBus.getDataStore().getNameMapper();
			addAssociationGroups(context, request, nameMapper, result, query, table, metaMap, scheduler);
		}
	}

	/**
	 * With one specialization, its dependent query is built and run on this thread. With several,
	 * one DependentHorizontalQueryTask per name is submitted to the scheduler. The futures are
	 * then read in submission order, and idsList holds each group's ids at the same index.
	 */
	@SuppressWarnings("unchecked")
	private void addAssociationGroups(IContext context, IGetRequest request, SqlNameMapper nameMapper, DataSetImpl result, MappedQuery query, DataTable table, MultiValueMap metaMap, RequestScheduler scheduler) throws ConnectionBusException
	{
		int associationDepth = getAssociationDepth(query);
		List ids;
		MappedQuery dependent;
		String category = table.getDataTableSchema().getName();
		Set<Map.Entry<String, List<Long>>> metaEntries = (Set<Map.Entry<String, List<Long>>>) metaMap.entrySet();
		Map.Entry metaEntry;
		if (metaEntries.size() == 1)
		{
			metaEntry = metaEntries.iterator().next();
			String metaName = (String)metaEntry.getKey();
			ids = (List<Long>) metaEntry.getValue();
			dependent = createDependentQuery(context, request, nameMapper, metaName, category, ids, associationDepth);
			QueryExpression qe = dependent.getMainQuery();
			qe.setKeyNumbers(ids);
			DataSetImpl associationQueryResult = this.connectionBus.getDataStore()
					.retrieve(context, new SqlStatements(qe));
			addAssociationResult(context, request, result, table, dependent, associationQueryResult, ids, scheduler);
		}
		else 
		{
			List futures = new ArrayList();
			List idsList = Lists.newArrayList();

			for (Map.Entry<String, List<Long>> entry : metaEntries)
			{
				String metaName = entry.getKey();
				ids = entry.getValue();
				idsList.add(ids);
				Future future = scheduler.submit(new DependentHorizontalQueryTask(context, request, nameMapper, metaName, category, ids, associationDepth, this));

				futures.add(future);
			}

			for (int i = 0; i < futures.size(); i++)
			{
				Future<MappedQuery> future = (Future<MappedQuery>) futures.get(i);
				ids = (List) idsList.get(i);
				try
				{
					dependent = future.get();
				}
				catch (Exception e)
				{
					// Any task failure, including interruption, aborts the whole retrieval as a
					// ConnectionBusException.
					throw new ConnectionBusException(e);
				}
				addAssociationResult(context, request, result, table, dependent, dependent.getResult(), ids, scheduler);
			}
		}
	}

	/**
	 * Marks the specialization table complete, links it back to the main table and appends it to
	 * the result. The specialization's own dependent queries then run for the same ids, with the
	 * main table as the parent.
	 */
	@SuppressWarnings("unchecked")
	private void addAssociationResult(IContext context, IGetRequest request, DataSetImpl result, DataTable table, MappedQuery dependent, DataSetImpl dependentQueryResult, List<Long> ids, RequestScheduler scheduler) throws ConnectionBusException
	{
		DataTable associationTable = dependentQueryResult.getTables().get(0);
		associationTable.setComplete(true);
		associationTable.setPreviousTable(table);
		result.addTables(new DataTable[] { associationTable });

		List dependents = dependent.getDependentQueries();
		if ((dependents != null) && (dependents.size() > 0))
		{
			addQueriesForIds(context, request, result, table, dependents, ids, scheduler);
		}
	}

	/**
	 * Takes the depth from the mapped query's request schema and caps it at 1; a missing request
	 * or schema gives 0. For example, a requested depth of 3 becomes 1, while 0 or a negative
	 * value passes through unchanged.
	 */
	private int getAssociationDepth(MappedQuery retrievalQuery)
	{
		IGetRequest internalRequest = retrievalQuery.getRequest();
		int associationDepth = 0;
		IRetrievalSchema retrievalSchema;
		if ((internalRequest == null) || ((retrievalSchema = internalRequest.getRetrievalSchema()) == null))
		{
			return associationDepth;
		}
		associationDepth = retrievalSchema.getAssociationDepth();

		if (associationDepth > 1) 
		{
			associationDepth = 1;
		}
		return associationDepth;
	}

	/**
	 * Builds SELECT metaName.* FROM metaName with a key condition on that table's mapped id
	 * column. It then maps the query with a schema of declared members only, holding the
	 * specialization and its super objects up to the category. If the meta object can't be found,
	 * the error lists the affected ids and the repair options. DependentHorizontalQueryTask also
	 * calls this.
	 */
	protected MappedQuery createDependentQuery(IContext context, IGetRequest request, SqlNameMapper nameMapper, String metaName, String category, List<Long> ids, int associationDepth)
	{
		QueryExpression qe = new QueryExpression();

		ExpressionList valueList = new ExpressionList(new SelectColumn(new StringBuilder().append(metaName).append(".*").toString()));
		qe.setColumns(valueList);
		qe.setFrom(new SelectItemList(new TableName(metaName)));
		CompoundCondition where = new CompoundCondition();
		qe.setWhere(where);

		String idColumn = nameMapper.getColumnName(metaName, "id");
		where.add(qe.createKeyCondition(new SelectColumn(new StringBuilder().append(metaName).append('.').append(idColumn).toString())));

		RetrievalSchemaImpl schema = new RetrievalSchemaImpl();
		schema.setAssociationDepth(associationDepth);
		schema.setUseOnlyDeclaredMembers(true);
		IMetaObject metaObject;
		try
		{
			metaObject = MetaLookup.findMetaObject(this.core, metaName);
		}
		catch (CoreRuntimeException e)
		{
			boolean first = true;
			StringBuilder builder = new StringBuilder();
			builder.append("In the past, the object '").append(metaName)
			.append("' derives from the object '").append(category).append(".");

			builder.append("This is the case for the following id('s): ");
			for (Number id : ids)
			{
				if (first)
					first = false;
				else
					builder.append(", ");
				builder.append(id);
			}
			builder.append("To resolve this issue, change manually the data rows with these id's in all the tables");
			builder.append(" which affect this object type.");
			builder.append(" You can delete these rows or change the text in the column '");
			builder.append(nameMapper.getSubMetaObjectColumnName());
			builder.append("' to the name of a higher existing object type in the deriving sequence.");
			throw new ConnectionBusRuntimeException(builder.toString(), e);
		}

		schema.addMetaObject(metaObject);
		// Walks up the inheritance chain. For C extends B extends A with category A, the schema
		// gets C and then B. If the category is never reached, the walk adds every ancestor up to
		// the root.
		while (((metaObject = metaObject.getSuperObject()) != null) && 
				(!metaObject.getName().equals(category)))
		{
			schema.addMetaObject(metaObject);
		}

		QueryContext qc = new QueryContext(context, this.core, this.connectionBus.getDataStore().getNameMapper(), request, qe);
		qc.setSchema(schema);
		qc.setSubQuery(request.doNotRestrictResultsBySecurity());
		MappedQuery retrievalQuery = QueryExpressionMapper.create(qc);
		if (this.logger.isTraceEnabled())
			this.logger.trace("Mapped query dependent of " + metaName + ": " + retrievalQuery + "");
		return retrievalQuery;
	}

	/**
	 * Dependent queries without a key run together against the main table's primary key ids. Each
	 * keyed query runs alone against the ids in the column its key names. A table with no rows
	 * runs nothing.
	 */
	@SuppressWarnings("unchecked")
	private void addDependentQueries(IContext context, IGetRequest request, DataSetImpl result, MappedQuery query, DataTable table, RequestScheduler scheduler) throws ConnectionBusException
	{
		if (table.getRowCount() == 0)
			return;
		List queryList = query.getDependentQueries();
		if ((queryList != null) && (queryList.size() > 0))
		{
			List withoutKey = new ArrayList(queryList.size());
			List<MappedQuery> withKey = null;
			for (MappedQuery retrievalQuery : (List<MappedQuery>)queryList)
			{
				if (retrievalQuery.getKey() == null)
				{
					withoutKey.add(retrievalQuery);
				}
				else
				{
					if (withKey == null)
					{
						withKey = new ArrayList();
					}
					withKey.add(retrievalQuery);
				}
			}

			DataTableSchema schema = table.getDataTableSchema();
			if (withoutKey.size() > 0)
			{
				addQueriesForColumn(context, request, result, table, scheduler, withoutKey, schema.getPrimaryKeyColumn());
			}

			if ((withKey != null) && (withKey.size() > 0))
			{
				for (MappedQuery dependent : withKey)
				{
					// A key that names no column gives null here, and addQueriesForColumn then
					// skips that query.
					ColumnSchema fkColumn = schema.findColumnSchema(dependent.getKey());
					addQueriesForColumn(context, request, result, table, scheduler, Lists.newArrayList(new MappedQuery[] { dependent }), fkColumn);
				}
			}
		}
	}

	/**
	 * Collects the column's non-null values from every row, in row order and keeping duplicates,
	 * then runs the queries for them; if no ids are found, no query runs.
	 */
	@SuppressWarnings("unchecked")
	private void addQueriesForColumn(IContext context, IGetRequest request, DataSetImpl result, DataTable table, RequestScheduler scheduler, List<MappedQuery> queries, ColumnSchema columnSchema) throws ConnectionBusException
	{
		if (columnSchema == null)
			return;
		List ids = new ArrayList(table.getRowCount());
		for (IDataRow dataRow : table)
		{
			Long id = (Long)dataRow.getValue(context, columnSchema);
			if (id != null)
			{
				ids.add(id);
			}
		}
		if (ids.size() > 0)
			addQueriesForIds(context, request, result, table, queries, ids, scheduler);
	}

	@SuppressWarnings("unchecked")
	private void addQueriesForIds(IContext context, IGetRequest request, DataSetImpl result, DataTable table, List<MappedQuery> queries, List<Long> ids, RequestScheduler scheduler) throws ConnectionBusException
	{
		int idsCount = ids.size();

		// split the ids into batches of at most 500
		long[][] splitIds = new long[(idsCount + BATCH_SIZE - 1) / BATCH_SIZE][];

		int batchIndex = 0;int indexInBatch = 0;

		for (int i = 0; i < splitIds.length - 1; i++)
		{
			splitIds[i] = new long[BATCH_SIZE];
		}
		// The last batch holds the remainder, but never zero. With 1201 ids there are
		// (1201+499)/500 = 3 batches: two of 500 and a last of (1200 % 500) + 1 = 201. With
		// exactly 1000 ids the last holds 999 % 500 + 1 = 500. Callers pass at least one id; zero
		// ids would give no batches, and this index would be -1.
		splitIds[(splitIds.length - 1)] = new long[(idsCount - 1) % BATCH_SIZE + 1];

		for (Long id : ids)
		{
			// Ids are copied in order, and the index moves to the next batch after every 500th id.
			splitIds[batchIndex][indexInBatch++] = id.longValue();
			if (indexInBatch == BATCH_SIZE)
			{
				indexInBatch = 0;
				batchIndex++;
			}
		}

		addQueriesForBatches(context, request, result, table, splitIds, queries, scheduler);
	}

	/**
	 * A single query with a single batch runs on this thread. Otherwise, each query's first batch,
	 * and any further batches when no limit or offset is set, are submitted and the futures handed
	 * to setResultFuture. All queries are then read in order. The first table of each association
	 * future is added before mergeDependentResult runs.
	 */
	@SuppressWarnings("unchecked")
	private void addQueriesForBatches(IContext context, IGetRequest request, DataSetImpl result, DataTable table, long[][] batches, List<MappedQuery> queries, RequestScheduler scheduler) throws ConnectionBusException
	{
		if ((queries.size() == 1) && (batches.length == 1))
		{
			MappedQuery query = queries.get(0);
			QueryExpression queryExpression = query.getMainQuery();
			queryExpression = splitQueryForBatches(queryExpression, batches);
			queryExpression.setKeyIds(batches[0]);
			DataSetImpl queryResult = this.connectionBus.getDataStore().retrieve(context, new SqlStatements(queryExpression));
			mergeDependentResult(context, request, result, table, query, queryResult, scheduler);
		}
		else
		{
			for (MappedQuery query : queries)
			{
				QueryExpression queryExpression = query.getMainQuery();
				// Read from the original expression, before splitQueryForBatches may replace it
				// with a new wrapper expression.
				boolean limitWasSet = (queryExpression.getLimit() > 0L) || (queryExpression.getOffset() > 0L);
				queryExpression = splitQueryForBatches(queryExpression, batches);
				queryExpression.setKeyIds(batches[0]);
				Future future = scheduler.submitRequest(queryExpression);
				query.setResultFuture(future);

				if (batches.length > 1)
				{
					// With a limit or offset, only the first batch of 500 ids is queried; later
					// batches are not submitted, and a warning is logged.
					if (limitWasSet)
					{
						this.logger.warn("A dependent association query has a limit given. Associations are only retrieved for the first 500 items. More are not supported.");
					}
					else
					{
						for (int i = 1; i < batches.length; i++)
						{
							// Each extra batch runs on a copy of the prepared expression that
							// carries that batch's ids.
							QueryExpression additionalQueryExpression = queryExpression.copy();
							additionalQueryExpression.setKeyIds(batches[i]);

							future = scheduler.submitRequest(additionalQueryExpression);
							query.setResultFuture(future);
						}
					}
				}
			}
			for (MappedQuery query : queries)
			{
				DataSetImpl queryResult;
				try
				{
					queryResult = query.getResultFuture().get();
					if ((queryResult != null) && (query.getAssociationFutures() != null))
					{
						for (Future associationFuture : query.getAssociationFutures())
						{
							DataSetImpl associationQueryResult = 
									(DataSetImpl)associationFuture.get();
							if ((associationQueryResult != null) && (associationQueryResult
									.getTables() != null) && 
									(associationQueryResult.getTables().size() > 0))
							{
								DataTable associationTable = 
										associationQueryResult.getTables()
										.get(0);
								queryResult.addTables(new DataTable[] { associationTable });
							}
						}
						queryResult.mergeTables();
					}
				}
				catch (Exception e)
				{
					throw new ConnectionBusException(e);
				}
				mergeDependentResult(context, request, result, table, query, queryResult, scheduler);
			}
		}
	}

	/**
	 * With a limit or offset and more than one id in a batch, the query is wrapped so that each
	 * copy becomes a subquery, one per id, and the limit applies per key. Multi-part order
	 * references are cut to their last part for the outer query.
	 */
	private QueryExpression splitQueryForBatches(QueryExpression queryExpression, long[][] batches)
	{
		// Only the first batch's length decides. With 3 ids and a limit of 10, three copies become
		// subqueries; with 1 id, or with no limit or offset, the expression is returned unchanged.
		int batchLength = batches[0].length;
		if (((queryExpression.getLimit() > 0L) || (queryExpression.getOffset() > 0L)) && (batchLength > 1))
		{
			QueryExpression split = new QueryExpression();
			split.setResultTableName(queryExpression.getResultTableName());
			if (queryExpression.getOrderBy() != null)
			{
				split.setOrderBy(queryExpression.getOrderBy().copy());
				for (OrderItem orderItem : split.getOrderBy())
				{
					// Each order item must be a column reference; other expressions fail this
					// cast.
					SelectColumn columnRef = (SelectColumn)orderItem.getExpression();
					if (columnRef.getColumnCount() > 1)
					{
						columnRef.setName(columnRef.getLastColumn());
					}
				}
			}
			for (int i = 0; i < batchLength; i++)
			{
				split.addSubQuery(queryExpression.copy());
			}
			queryExpression = split;
		}
		return queryExpression;
	}

	/**
	 * Appends the dependent's first table to the result and links it. Inlined and keyed queries
	 * point back to the parent table, and keyed ones are also renamed to their key. Unkeyed ones
	 * are chained after the table that was last before this one. Results that are not inlined are
	 * then expanded recursively with the same scheduler.
	 */
	private void mergeDependentResult(IContext context, IGetRequest request, DataSetImpl result, DataTable table, MappedQuery query, DataSetImpl queryResult, RequestScheduler scheduler) throws ConnectionBusException
	{
		if ((queryResult == null) || (queryResult.getTables() == null)) return;
		List tables = queryResult.getTables();
		if (tables.size() <= 0) return;
		DataTable dependentTable = (DataTable)tables.get(0);
		// Read before addTables, otherwise it would be the dependent table itself.
		DataTable last = result.getTables().get(result.getTables().size() - 1);
		result.addTables(new DataTable[] { dependentTable });
		if (query.isInlined()){
			dependentTable.setPreviousTable(table);
		}else{
			if (query.getKey() != null)
			{
				dependentTable.setPreviousTable(table);
				dependentTable.setTableName(query.getKey());
			}
			else
			{
				last.setNextTable(dependentTable);
			}

			addAssociations(context, request, result, query, dependentTable, scheduler);
			addDependentQueries(context, request, result, query, dependentTable, scheduler);
		}
	}
}

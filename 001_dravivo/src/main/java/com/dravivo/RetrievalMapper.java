/*
 * Turns retrieve requests into SelectQuery trees, runs them against the store and assembles the
 * resulting tables. Each request that QueryMapper translates becomes a DependentQuery.
 * executeQuery runs its main query on the calling thread while count and aggregate queries go to a
 * QueryExecutor. It then follows sub-meta-object names and nested dependent queries recursively,
 * in batches of up to 500 ids, adding every extra table to the same DataSetImpl. Count and
 * aggregate results are merged into the first table last. ResultBuilder then turns each data set
 * into an AssociationTable of the combined set.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.commons.collections.map.MultiValueMap;

/**
 * Maps the in-memory model of a set of GetRequests to database retrievalSchema.
 * The information of the GetRequests is converted using different helper classes.
 * 
 */
public class RetrievalMapper
{
	
	/**
	 * Largest number of ids put into one dependent query; longer id lists are split into several
	 * batches.
	 */
	private static final int BATCH_SIZE = 500;
	private final ILogNode logger;
	private final ConnectionBus environment;
	private final ICore core;

	public RetrievalMapper(ConnectionBus environment)
	{
		this.environment = environment;
		this.core = environment.getComponent().core();
		this.logger = core.getLogger("ConnectionBus_Mapping");
	}
	
	public ConnectionBus getEnvironment()
	{
		return environment;
	}

	/**
	 * Needs at least one request, because the first one is used for executing and building every
	 * result, while each mapped query also keeps its own request. Requests whose translation
	 * yields null produce no table.
	 */
	public DataSetImpl retrieve(IContext aContext, RetrieveRequest... retrieveRequests) throws ConnectionBusException
	{
		// Create and execute queries
		List<DependentQuery> queries = mapQueries(aContext, retrieveRequests);
		List<DataSetImpl> result = executeQueries(aContext, retrieveRequests[0], queries);

		// Build datasets
		DataSetImpl set = new DataSetImpl();
		
		for (DataSetImpl t : result)
		{
			// A fresh builder per data set; each build adds one AssociationTable to the combined
			// set.
			ResultBuilder builder = new ResultBuilder(core);
			AssociationTable aTable = builder.build(aContext, retrieveRequests[0], t);
			set.addTables(aTable);
		}
		
		return set;
	}

	private List<DependentQuery> mapQueries(IContext aContext, RetrieveRequest[] retrieveRequests)
	{
		List<DependentQuery> queries = new ArrayList<DependentQuery>();
		for (RetrieveRequest request : retrieveRequests)
		{
			// Each request gets its own QueryOptions, built from the request's own parsed query
			// and the store's version info.
			QueryOptions options = new QueryOptions(aContext, core, environment.getStore().getVersionInfo(), 
														environment.getQueryParser(), request, request.getQuery());
			options.setRetrievalSchema(request.getRetrievalSchema());
			options.setResultType(request.getResultType());
			options.setExtraFlag(request.shouldRetrieveCount());
			options.setCascade(request.doNotRestrictResultsBySecurity());
			
			// May return null, in which case the request is only traced and skipped, so the list
			// can be shorter than the request array.
			DependentQuery q = QueryMapper.translate(options);
			
			// Apply query timeout when specified in the request
			if (q != null && request.getQueryTimeout() != 0)
				applyQueryTimeout(q, request.getQueryTimeout());
			
			if (q != null)
			{
				q.setRequest(request);
				if (logger.isTraceEnabled())
					logger.trace("Mapped query: " + q);
				queries.add(q);
			}
			else if (logger.isTraceEnabled())
				logger.trace("Query not mapped: " + request);
		}
		return queries;
	}
	
	/**
	 * Applies the timeout to the query and all of its count, aggregate and dependent queries.
	 */
	private void applyQueryTimeout(DependentQuery q, int timeout)
	{
		// Recursion through the dependents gives every nested query the same timeout; mapQueries
		// never calls this with 0.
		q.getQuery().setExecutionTimeout(timeout);
		if (q.getCountQuery() != null)
			q.getCountQuery().setExecutionTimeout(timeout);
		if (q.getQueries() != null)
		{
			for (SelectQuery qq : q.getQueries())
				qq.setExecutionTimeout(timeout);
		}
		if (q.getDependents() != null)
		{
			for (DependentQuery dq : q.getDependents())
				applyQueryTimeout(dq, timeout);
		}
	}

	/**
	 * @return a list of DataSet objects: there will be a dataset per DependentQuery.
	 */
	private List<DataSetImpl> executeQueries(IContext aContext, IGetRequest aRequest, List<DependentQuery> queries)
			throws ConnectionBusException
	{
		// Queries run one after another, so the data sets come back in query order.
		List<DataSetImpl> result = new ArrayList<DataSetImpl>(queries.size());
		for (DependentQuery q : queries)
		{
			DataSetImpl ds = executeQuery(aContext, aRequest, q);
			result.add(ds);
		}
		return result;

	}

	private DataSetImpl executeQuery(IContext aContext, IGetRequest aRequest, DependentQuery q) throws ConnectionBusException
	{
		Future<DataSetImpl> countResultValue = null;
		// One executor per top-level query; every asynchronous step started for it, including
		// nested dependents, is submitted here.
		QueryExecutor myExecutor = new QueryExecutor(environment, aContext);

		List<Future<DataSetImpl>> aggregateResultValue = null;
		List<SelectQuery> aggregateQueryList;

		// Execute the count query separately
		if (q.getCountQuery() != null)
			countResultValue = myExecutor.submitQuery(q.getCountQuery());
	
		// Execute aggregated queries separately
		if (q.getQueries() != null)
		{
			// A null aggregate query still gets a null slot, so list positions stay aligned with
			// the aggregate row definitions read in applyAggregateResults.
			aggregateResultValue = new ArrayList<Future<DataSetImpl>>();
			aggregateQueryList = q.getQueries();

			for (SelectQuery aAggregateQuery : aggregateQueryList)
			{
				if (aAggregateQuery != null)
					aggregateResultValue.add(myExecutor.submitQuery(aAggregateQuery));
				else
					aggregateResultValue.add(null);
			}
		}

		// Execute the normal query
		SelectQuery query = q.getQuery();
		QueryWrapper queryWrapper = new QueryWrapper(query);
		IGetRequest r = q.getRequest();
		// The fetch size comes from the query's own request and is applied only when positive.
		if (r != null && r.getRetrievalSchema() != null)
		{
			IRetrievalSchema rs = r.getRetrievalSchema();
			if (rs.getFetchSize() > 0)
				queryWrapper.setFetchSize(rs.getFetchSize());
		}

		DataSetImpl set = this.environment.getStore().retrieveData(aContext, queryWrapper);
		// A missing result, or one without tables, is treated as an error rather than as an empty
		// answer.
		if (set == null || set.getTables() == null || set.getTables().size() == 0)
			throw new ConnectionBusRuntimeException("There's no result after executing query '" + query.toString() + "'.");
		
		// The main rows; later steps append further tables to the same set and link them to this
		// one.
		AssociationTable firstTable = (AssociationTable) set.getTables().get(0);

		// Check if we need to retrieve sub-meta-objects
		retrieveSubMetaObjects(aContext, aRequest, set, q, firstTable, myExecutor);

		// Check if we need to add nested dependents
		retrieveNestedDependents(aContext, aRequest, set, q, firstTable, myExecutor);
		
		// Count and aggregate futures are awaited only after dependent retrieval, so they can run
		// in the meantime; get blocks if they are still running.
		if (countResultValue != null)
			applyResultCount(aContext, countResultValue, firstTable);

		if (aggregateResultValue != null)
			applyAggregateResults(aContext, aRequest, aggregateResultValue, firstTable);

		return set;
	}

	private void applyResultCount(IContext aContext, Future<DataSetImpl> countResultValue, AssociationTable firstTable)
	{
		DataSetImpl result;
		try
		{
			// Any failure of the count query, including interruption, is rethrown as a
			// ConnectionBusRuntimeException.
			result = countResultValue.get();
		}
		catch (Exception e)
		{
			throw new ConnectionBusRuntimeException("Error on retrieving result count of query.", e);
		}
		AssociationTable resultObjects = (AssociationTable) result.getTables().get(0);
		if (resultObjects.getRowCount() == 0)
			throw new ConnectionBusRuntimeException("Error on retrieving result count of query.");
		
		DataRowImpl resultRow = (DataRowImpl)resultObjects.getRows().get(0);
		// The total is read from column 0 of the first row as any Number and stored as a long on
		// the main table, apart from its row count.
		long totalCount = ((Number)resultRow.getValue(aContext, 0)).longValue();
		firstTable.setTotalCount(totalCount);
	}
	
	private static void applyAggregateResults(IContext	aContext, IGetRequest aRequest, List<Future<DataSetImpl>> aggregateResultValue, AssociationTable firstTable) 
		throws ConnectionBusException
	{
		DataSetImpl result;
		TableDefinition def = firstTable.getDefinition();
		int i = 0;
		// Requires a retrieval schema on aRequest; definition i describes the columns of aggregate
		// query i.
		List<?> aggregateRowDefinitions = aRequest.getRetrievalSchema().getAggregateRowDefinitions();
		for (Future<DataSetImpl> aggregateQuery : aggregateResultValue)
		{
			// One extra row is appended for each aggregate slot; a null slot still adds a row,
			// left empty and not dirty.
			DataRowImpl resultRow = firstTable.createRow();
			if (aggregateQuery != null)
			{
				try
				{
					result = aggregateQuery.get();
				}
				catch (Exception e)
				{
					throw new ConnectionBusRuntimeException("Error on retrieving aggregate results.", e);
				}
				AssociationTable resultObjects = (AssociationTable) result.getTables().get(0);
				if (resultObjects.getRowCount() == 0)
					throw new ConnectionBusRuntimeException("Error on retrieving aggregate results.");
				DataRowImpl inRow = (DataRowImpl)resultObjects.getRows().get(0);
				int j = 0;
				@SuppressWarnings("unchecked")
				Map<String, ?> map = (Map<String, ?>) aggregateRowDefinitions.get(i);
				// Column j of the aggregate result goes to the column of the j-th key, so the key
				// iteration order must match the aggregate query's column order. E.g. keys price
				// then owner/name send result column 0 to the price column and column 1 to the
				// path column for owner/name.
				for (String key : map.keySet()) {
					int colIndex;
					//TODO: better solution than determining if its an association?
					if (key.indexOf('/') == -1) // If it's not an association
						colIndex = def.getColumnIndex(key);
					else
						colIndex = firstTable.getDefinition().getPathColumn(key).getIndex();
						
					resultRow.setValue(colIndex, inRow.getValue(aContext, j));
					j++;
				}
				resultRow.setDirty(true);
			}
			firstTable.addRow(resultRow);
			i++;
		}
	}
	
	/**
	 * Check if any of the result rows use the submetaobjectname column, retrieve the required submetaobject(s)
	 * separately.
	 */
	private void retrieveSubMetaObjects(IContext aContext, IGetRequest aRequest, DataSetImpl set, DependentQuery q,
			AssociationTable firstTable, QueryExecutor query) throws ConnectionBusException
	{
		// Validation
		if (q.getSchema() != null)
		{
			// When the schema names specific primitives, no sub-meta-object lookup is done.
			Collection<?> cpn = q.getSchema().getMetaPrimitiveNames();
			if (cpn != null && cpn.size() > 0)
				return;
		}
		if (firstTable.getRowCount() > 0)
		{
			TableDefinition definition = firstTable.getDefinition();
			DataColumn idCol = definition.getIdColumn();
			String subMetaObjectNameColumnName = "submetaobjectname";
			if (idCol != null && definition.hasColumn(subMetaObjectNameColumnName))
			{
				// Groups ids by sub-meta-object name. E.g. rows (1, Car), (2, Truck) and (3, Car)
				// in a table named Vehicle give Car -> [1, 3] and Truck -> [2]. Names that are
				// null, empty or equal to the table name, ignoring case, are skipped.
				MultiValueMap map = new MultiValueMap();
				int nameCol = definition.getColumnIndex(subMetaObjectNameColumnName);
				String anOwner = definition.getName();
				for (IDataRow r : firstTable)
				{
					String objectName = (String) r.getValue(aContext, nameCol);
					if (objectName != null && objectName.equals("") == false && objectName.equalsIgnoreCase(anOwner) == false)
					{
						Number id = (Number) r.getValue(aContext, idCol);
						map.put(objectName, id);
					}
				}

				// Extra queries are made only for rows that name a different object type.
				if (map.size() > 0)
				{
					NameGenerator metaModel = environment.getStore().getVersionInfo();
					retrieveSubMetaObjectsByName(aContext, aRequest, metaModel, set, q, firstTable, map, query);
				}
			}
		}
	}

	/**
	 * Retrieves sub-metaobjects (see the submetaobjectname column) into one or more
	 * tables and adds them to the result.
	 */
	private void retrieveSubMetaObjectsByName(IContext aContext, IGetRequest aRequest, NameGenerator metaModel, DataSetImpl result,
			DependentQuery q, AssociationTable firstTable, MultiValueMap metaObjectIds, QueryExecutor myExecutor) throws ConnectionBusException
	{
		// Either 0 or 1 for any schema depth of 0 or more; see getAssociationDepth.
		int assDepth = getAssociationDepth(q);
		String ownerName = firstTable.getDefinition().getName();
		
		// First check if only 1 object must be dealt with, this is executed sequentially
		Set<Map.Entry<?, ?>> fullEntrySet = metaObjectIds.entrySet();
		// A single object type is queried directly on this thread; with several types, each is
		// submitted as a DependentQueryCallable.
		if (fullEntrySet.size() == 1)
		{
			// The metaobject database table files are retrieved
			Map.Entry<?, ?> tableModelMetaObjectIdSubMap = fullEntrySet.iterator().next();
			String objectName = (String) tableModelMetaObjectIdSubMap.getKey();
			List<Long> metaObjectList = (List<Long>) tableModelMetaObjectIdSubMap.getValue();
			DependentQuery ndq = createDependentQuery(aContext, aRequest, metaModel, objectName, ownerName, metaObjectList, assDepth);
			
			SelectQuery query = ndq.getQuery();
			query.setDependentIDValues(metaObjectList);
			QueryWrapper qq = new QueryWrapper(query);
			DataSetImpl nestedDataSet = environment.getStore().retrieveData(aContext, qq);

			// The additional data attributes are added to the table model
			attachDependentResult(aContext, aRequest, result, firstTable, ndq, nestedDataSet, metaObjectList, myExecutor);
		}
		else
		{
			// In case multiple objects must be dealt with, they are executed in parallel
			List<Future<DependentQuery>> futures = new ArrayList<Future<DependentQuery>>();
			// allLists keeps each id list at the same index as its future, so the second loop can
			// pair them.
			List<List<Long>> allLists = Lists.newArrayList();

			// Creates the retrieval statements and submit them
			
			for (Iterator<?> iter = fullEntrySet.iterator(); iter.hasNext();)
			{
				Map.Entry<?, ?> tableModelMetaObjectIdSubMap = (Map.Entry<?, ?>) iter.next();
				String objectName = (String) tableModelMetaObjectIdSubMap.getKey();
				List<Long> metaObjectList = (List<Long>) tableModelMetaObjectIdSubMap.getValue();
				allLists.add(metaObjectList);
				Callable<DependentQuery> execute = new DependentQueryCallable(aContext, aRequest, metaModel, objectName, ownerName, metaObjectList, assDepth, this);
				Future<DependentQuery> future = myExecutor.submit(execute);
				futures.add(future);
			}
			
			// When the database layer has responded, the received data is added as a data table
			for (int i = 0; i < futures.size(); i++)
			{
				// Futures are awaited in submission order; the first get that fails throws a
				// ConnectionBusException wrapping the cause.
				Future<DependentQuery> future = futures.get(i);
	
				DependentQuery ndq;
				try
				{
					ndq =  future.get();
				}
				catch (Exception e)
				{
					throw new ConnectionBusException(e);
				}
				List<Long> metaObjectList = allLists.get(i);
				DataSetImpl nestedDataSet = ndq.getResult();
			
				attachDependentResult(aContext, aRequest, result, firstTable, ndq, nestedDataSet, metaObjectList, myExecutor);
			}
		}
	}

	private void attachDependentResult(IContext aContext, IGetRequest aRequest, DataSetImpl result, AssociationTable firstTable, DependentQuery ndq,
			DataSetImpl nestedDataSet, List<Long> metaObjectList, QueryExecutor myExecutor) throws ConnectionBusException
	{
		// The table is flagged as a sub-meta-object table, linked to firstTable as its parent and
		// appended to the result.
		AssociationTable metaObjectTable = (AssociationTable) nestedDataSet.getTables().get(0);
		metaObjectTable.setSubMetaObjectTable(true);
		metaObjectTable.setParentTable(firstTable);
		result.addTables(metaObjectTable);
		List<DependentQuery> tmpQueries = ndq.getDependents();
		// Dependents of the sub-meta-object query are fetched for the same ids that selected its
		// rows.
		if (tmpQueries != null && tmpQueries.size() > 0)
		{
			retrieveDependentsByIds(aContext, aRequest, result, firstTable, tmpQueries, metaObjectList, myExecutor);
		}
	}

	/**
	 * Returns 0 when there is no request or retrieval schema, and otherwise the schema's depth
	 * capped at 1. E.g. 3 becomes 1, while 0 or a negative value passes through unchanged.
	 */
	private int getAssociationDepth(DependentQuery q)
	{
		int assDepth;
		IGetRequest request = q.getRequest();
		// If there's no request, we cannot work with an association depth
		if (request == null)
			assDepth = 0;
		else
		{
			IRetrievalSchema schema = request.getRetrievalSchema();
			if (schema == null)
				assDepth = 0;
			else
			{
				assDepth = schema.getAssociationDepth();
				// Make sure we do not go beyond 1
				if (assDepth > 1)
					assDepth = 1;
			}
		}
		return assDepth;
	}

	/**
	 * Creates a SelectQuery to retrieve all Columns of a given set of Objects.
	 * 
	 * The where ${superset}.${id} in (${ids}) is used.
	 */
	protected DependentQuery createDependentQuery(IContext aContext, IGetRequest aRequest, NameGenerator metaModel, String objectName, String ownerName, List<Long> ids,
			int associationDepth)
	{
		// Organize the tables data query object matching the given parameters
		SelectQuery aTableModelMetaObjectIdSelectQuery = new SelectQuery();
		// Builds select objectName.* from objectName, where the id column matches a dependent-id
		// term; the ids are bound later with setDependentIDValues.
		SelectColumns aColumnIdentifierCollection = new SelectColumns(new SelectorLocation(objectName + ".*"));
		aTableModelMetaObjectIdSelectQuery.setSelectColumns(aColumnIdentifierCollection);
		FromClause aFromIdentifierCollection = new FromClause(new FromLocation(objectName));
		aTableModelMetaObjectIdSelectQuery.setFrom(aFromIdentifierCollection);
		WhereClause whereClause = new WhereClause();
		aTableModelMetaObjectIdSelectQuery.setWhere(whereClause);
		String idCol = metaModel.getColumnName(objectName, "id");
		whereClause.addItem(aTableModelMetaObjectIdSelectQuery.createDependentWhereTerm(new SelectorLocation(objectName + "." + idCol)));
		
		RetrievalSchemaImpl associationDepthOptions = new RetrievalSchemaImpl();
		associationDepthOptions.setAssociationDepth(associationDepth);
		IMetaObject metaObjectId;
		try
		{
			// A sub-meta-object name that no longer resolves to a meta object ends in a runtime
			// exception that lists every affected id.
			metaObjectId = MetaLookup.getMetaObject(core, objectName);
		}
		catch (CoreRuntimeException e)
		{
			boolean firstId = true;
			StringBuilder errorText = new StringBuilder();
			errorText.append("In the past, the object '").append(objectName).append("' derives from the object '");
			errorText.append(ownerName).append(".");
			errorText.append("This is the case for the following id('s): ");
			for (Number metaObjectId2 : ids)
			{
				if (firstId == false)
					errorText.append(", ");
				else
					firstId = false;
				errorText.append(metaObjectId2);
			}
			errorText.append("To resolve this issue, change manually the data rows with these id's in all the tables");
			errorText.append(" which affect this object type.");
			errorText.append(" You can delete these rows or change the text in the column '");
			errorText.append(metaModel.getSubMetaObjectColumnName());
			errorText.append("' to the name of a higher existing object type in the deriving sequence.");
			throw new ConnectionBusRuntimeException(errorText.toString(), e);
		}
		// Adds the object and each super-object up to but not including ownerName. E.g. for the
		// chain Truck -> Vehicle -> Base with owner Vehicle, only Truck is added; if ownerName
		// never appears, every ancestor up to the root is added.
		associationDepthOptions.addMetaObject(metaObjectId);
		while ((metaObjectId = metaObjectId.getSuperObject()) != null && !metaObjectId.getName().equals(ownerName))
			associationDepthOptions.addMetaObject(metaObjectId);
		
		// Return the query
		QueryOptions options = new QueryOptions(aContext, core, environment.getStore().getVersionInfo(), 
													environment.getQueryParser(), aRequest, aTableModelMetaObjectIdSelectQuery);
		options.setRetrievalSchema(associationDepthOptions);
		// The do-not-restrict flag comes from aRequest, but the retrieval schema is the one built
		// here, not the request's.
		options.setCascade(aRequest.doNotRestrictResultsBySecurity());
		DependentQuery result = QueryMapper.translate(options);
		
		if (logger.isTraceEnabled())
			logger.trace("Mapped query dependent of " + objectName + ": " + result);
		
		return result;
	}

	/**
	 * At this point some DependentQueries may have been given a name (they
	 * need to be added as an table with that name afterwards).
	 * <p>
	 * If that's the case, these objects are retrieved separately.
	 */
	private void retrieveNestedDependents(IContext aContext, IGetRequest aRequest, DataSetImpl result, DependentQuery q, AssociationTable firstTable, QueryExecutor query)
		throws ConnectionBusException
	{
		// Nothing is fetched for an empty table, which also ends the recursion that comes through
		// attachAssociationResult.
		if (firstTable.getRowCount() > 0)
		{
			List<DependentQuery> nestedDependents = q.getDependents();
			if (nestedDependents != null && nestedDependents.size() > 0)
			{
				List<DependentQuery> plainAssociations = new ArrayList<DependentQuery>(nestedDependents.size());
				List<DependentQuery> namedDependents = null;
				for (DependentQuery ndq : nestedDependents)
				{
					// Unnamed dependents are all looked up by the table's id column in one go;
					// each named one is looked up by the column carrying its name.
					if (ndq.getName() == null)
						plainAssociations.add(ndq);
					else
					{
						if (namedDependents == null)
							namedDependents = new ArrayList<DependentQuery>();
						namedDependents.add(ndq);
					}
				}
					
				TableDefinition firstDef = firstTable.getDefinition();
				if (plainAssociations.size() > 0)
				{
					DataColumn idCol = firstDef.getIdColumn();
					retrieveDependentsByColumn(aContext, aRequest, result, firstTable, query, plainAssociations, idCol);
				}
				
				if (namedDependents != null && namedDependents.size() > 0)
				{
					for (DependentQuery ndq : namedDependents)
					{
						// If no column matches the dependent's name and null comes back,
						// retrieveDependentsByColumn does nothing.
						DataColumn fieldCol = firstDef.getColumnByName(ndq.getName());
						retrieveDependentsByColumn(aContext, aRequest, result, firstTable, query, Lists.newArrayList(ndq), fieldCol);
					}
				}
			}
		}
	}

	private void retrieveDependentsByColumn(IContext aContext, IGetRequest aRequest, DataSetImpl result, AssociationTable firstTable, QueryExecutor query, List<DependentQuery> dependents,
			DataColumn idCol) throws ConnectionBusException
	{
		if (idCol != null)
		{
			List<Long> metaObjectIds = new ArrayList<Long>(firstTable.getRowCount());
			for (IDataRow r : firstTable)
			{
				// Values are cast to Long, so the column must hold Long values; nulls are skipped,
				// and an empty id list means no query.
				Long val = (Long)r.getValue(aContext, idCol);
				if (val != null)
					metaObjectIds.add(val);
			}
			if (metaObjectIds.size() > 0)
				retrieveDependentsByIds(aContext, aRequest, result, firstTable, dependents, metaObjectIds, query);
		}
	}

	/**
	 * Splits the ids into batches of at most BATCH_SIZE and retrieves the dependents for them.
	 */
	private void retrieveDependentsByIds(IContext aContext, IGetRequest aRequest, DataSetImpl result, AssociationTable firstTable, List<DependentQuery> dependents, List<Long> metaObjectIds,
			QueryExecutor query) throws ConnectionBusException
	{
		int m = metaObjectIds.size();
		// Ceiling division. E.g. 1201 ids give 3 batches of 500, 500 and (1200 % 500) + 1 = 201,
		// while 1000 ids give 2 full batches. At least one id is required, which both callers
		// ensure.
		int numBatches = (m + BATCH_SIZE - 1) / BATCH_SIZE;
		long batches[][] = new long[numBatches][];
		int batch = 0, b = 0;
		for (int i = 0; i < batches.length - 1; i++)
			batches[i] = new long[BATCH_SIZE];
		batches[batches.length - 1] = new long[(m - 1) % BATCH_SIZE + 1];
		for (Long id : metaObjectIds)
		{
			// Fills the batches in list order, moving to the next array after every BATCH_SIZE
			// ids.
			batches[batch][b++] = id;
			if (b == BATCH_SIZE)
			{
				batch++;
				b = 0;
			}
		}
		
		retrieveDependentsInBatches(aContext, aRequest, result, firstTable, batches, dependents, query);
	}

	private void retrieveDependentsInBatches(IContext aContext, IGetRequest aRequest, DataSetImpl result, AssociationTable firstTable, long[][] batches, List<DependentQuery> dependents,
			QueryExecutor myExecutor) throws ConnectionBusException
	{
		// If there is only 1 dependent and 1 batch, we can do all in one retrieval statement
		if (dependents.size() == 1 && batches.length == 1)
		{
			DependentQuery dependentQuery = dependents.get(0);
			SelectQuery query = dependentQuery.getQuery();
			query = createBatchedQuery(query, batches);
			query.setDependentIDValues(batches[0]);
			QueryWrapper aQueryWrapper = new QueryWrapper(query);
			DataSetImpl dependentResult = this.environment.getStore().retrieveData(aContext, aQueryWrapper);
			attachAssociationResult(aContext, aRequest, result, firstTable, dependentQuery, dependentResult, myExecutor);
		}
		else
		{
			for (DependentQuery dq : dependents)
			{
				// With a limit or offset, only the first batch is queried, and a warning is logged
				// if more batches exist.
				SelectQuery query = dq.getQuery();
				
				// We can't execute multiple queries in parallel if there's a limit specified on the first query
				boolean hasLimit = query.getLimit() > 0 || query.getOffset() > 0;

				// First, execute the query for the first batch
				query = createBatchedQuery(query, batches);
				query.setDependentIDValues(batches[0]);
				// Every dependent is submitted before any result is awaited, so their queries can
				// run at the same time.
				Future<DataSetImpl> future = myExecutor.submitQuery(query);
				dq.addFuture(future);
				
				// When there are more batches submit them next
				if (batches.length > 1)
				{
					if (hasLimit == false)
					{
						for (int i = 1; i < batches.length; i++)
						{
							// Later batches reuse a clone of the possibly combined first-batch
							// query, each with its own id array.
							SelectQuery theQuery = query.clone();
							theQuery.setDependentIDValues(batches[i]);
							future = myExecutor.submitQuery(theQuery);
							dq.addFuture(future);
						}
					}
					else
						logger.warn("A dependent association query has a limit given. Associations are only retrieved for the first "+BATCH_SIZE+" items. More are not supported.");
				}
			}
			for (DependentQuery dq : dependents)
			{
				DataSetImpl dependentResult;
				try
				{
					// Get the result of the first batch and then the other batches, if there were any
					dependentResult = dq.getFuture().get();
					// Tables from the other futures are appended to the data set that getFuture
					// returned, and mergeTables then combines them; any failure is wrapped in a
					// ConnectionBusException.
					if (dependentResult != null && dq.getFutures() != null)
					{
						for (Future<DataSetImpl> f : dq.getFutures())
						{
							DataSetImpl next = f.get();
							if (next != null && next.getTables() != null && next.getTables().size() > 0)
							{
								AssociationTable secondTable = (AssociationTable)next.getTables().get(0);
								dependentResult.addTables(secondTable);
							}
						}
						dependentResult.mergeTables();
					}
				}
				catch (Exception e)
				{
					throw new ConnectionBusException(e);
				}
				attachAssociationResult(aContext, aRequest, result, firstTable, dq, dependentResult, myExecutor);
			}

		}
	}

	/**
	 * With a limit or offset and more than one id in the first batch, combines a clone of the query per id into one query.
	 */
	private SelectQuery createBatchedQuery(SelectQuery query, long[][] batches)
	{
		// Only the first batch's size matters, since a combined query is built only with a limit
		// or offset, and then only the first batch is queried.
		int b = batches[0].length;
		if ((query.getLimit() > 0 || query.getOffset() > 0) && b > 1)
		{
			// The combined query holds b clones of the original, one per id of the first batch,
			// and copies its name and order-by terms.
			SelectQuery newQuery = new SelectQuery();
			newQuery.setName(query.getName());
			if (query.getOrderByTerms() != null)
			{
				newQuery.setOrderByTerms(query.getOrderByTerms().clone());
				for (OrderByTerm orderBy : newQuery.getOrderByTerms())
				{
					SelectorLocation sel = (SelectorLocation)orderBy.getField();
					// An order-by selector with more than one element keeps only its last element;
					// e.g. one made of order and date becomes date.
					if (sel.size() > 1)
						sel.setName(sel.getLastElement());
				}
			}
			for (int i = 0; i < b; i++)
			{
				SelectQuery theQuery = query.clone();
				newQuery.addSelectQuery(theQuery);
			}
			query = newQuery;
		}
		return query;
	}

	private void attachAssociationResult(IContext aContext, IGetRequest aRequest, DataSetImpl result, AssociationTable firstTable, DependentQuery nestedQuery, DataSetImpl nestedDataSet,
			QueryExecutor query)
			throws ConnectionBusException
	{
		if (nestedDataSet != null && nestedDataSet.getTables() != null)
		{
			List<?> theTables = nestedDataSet.getTables();
			if (theTables.size() > 0)
			{
				AssociationTable nestedAssociation = (AssociationTable) theTables.get(0);
				
				// Read before the new table is appended, so it is whichever table the result
				// received last, which may be a sub-meta-object table or one from an earlier
				// dependent.
				AssociationTable ownerTable = (AssociationTable) result.getTables().get(result.getTables().size() - 1);
				result.addTables(nestedAssociation);
				// Root queries attach straight to firstTable and are not followed any further.
				if (nestedQuery.isRoot())
				{
					nestedAssociation.setParentTable(firstTable);
				}
				else
				{
					if (nestedQuery.getName() != null)
					{
						nestedAssociation.setParentTable(firstTable);
						
						// If a name for the association is given, use that on the table so that it can
						// be merged into the object tree correctly
						nestedAssociation.setAssociationName(nestedQuery.getName());
	
					}
					else
					{
						// Unnamed non-root associations nest under ownerTable rather than
						// firstTable.
						ownerTable.addNestedTable(nestedAssociation);
					}
					
					// Recursively check if we need to retrieve sub-meta-objects
					retrieveSubMetaObjects(aContext, aRequest, result, nestedQuery, nestedAssociation, query);
					
					// Recursively retrieve the nested dependents
					retrieveNestedDependents(aContext, aRequest, result, nestedQuery, nestedAssociation, query);
				}
			}
		}
	}
}

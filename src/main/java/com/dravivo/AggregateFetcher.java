package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.AggregateExpression.AggregateType;
import com.dravivo.FunctionExpression.FunctionType;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.AggregateFunction;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.List;
import java.util.Map;

public class AggregateFetcher
{
	/**
	 * Alias of the derived table that aggregate columns are selected from; column references built
	 * below are prefixed with it.
	 */
	private static final String AGGREGATE_ALIAS = "AGGR1";

	private AccessContext accessContext;

	public AggregateFetcher(AccessContext accessContext)
	{
		this.accessContext = accessContext;
	}

	public QueryExpression createCountQuery(QueryExpression query)
	{
		// The count is taken over a sub-query, unless the query can be counted directly
		QueryExpression aggregateQuery = new QueryExpression();

		QueryExpression subQuery = null;
		// Counting directly on the query is only possible when it is not distinct, not a union and
		// not cached, because those settings change the row count of the inner select.
		if (accessContext.getRetrievalSchema() != null && accessContext.isAggregateRequested() &&
			!query.isDistinct() && !query.isUnion() && !query.isUnionAll())
		{
			// In this case there is no need to add a sub query
			subQuery = aggregateQuery;
		}
		else
		{
			// Copy some of the 'filter' related settings
			subQuery = new QueryExpression();
			// A single column is enough for counting, so the inner select keeps only the first
			// column of the source query; a union without columns of its own keeps its sub queries.
			if (query.getColumns() != null && query.getColumns().size() > 0)
				subQuery.setColumns(new ExpressionList(query.getColumns().get(0)));
			subQuery.setSubQueries(query.getSubQueries());
			subQuery.setDistinct(query.isDistinct());
			subQuery.setUnion(query.isUnion());
			subQuery.setUnionAll(query.isUnionAll());

			SubQuery fromQuery = new SubQuery(subQuery);
			fromQuery.setAlias(AGGREGATE_ALIAS);
			aggregateQuery.setFrom(new SelectItemList(fromQuery));
		}

		// These filter parts go to whichever query does the counting, the outer query itself or
		// the wrapped sub query.
		subQuery.setFrom(query.getFrom());
		subQuery.setJoins(query.getJoins());
		subQuery.setWhere(query.getWhere());
		subQuery.setGroupBy(query.getGroupBy());
		subQuery.setHaving(query.getHaving());

		// Build a count column as parent
		AggregateExpression columnCount =
			new AggregateExpression(AggregateType.COUNT, new SelectColumn("*"));
		aggregateQuery.setColumns(new ExpressionList(columnCount));
		return aggregateQuery;
	}

	public List<QueryExpression> createAggregateQueries(QueryExpression query)
	{
		List<QueryExpression> queries = Lists.newArrayList();

		// One aggregate query is built for each row definition, so the result list matches the
		// definitions in order.
		for (Map<String, AggregateFunction> names : accessContext.getRetrievalSchema().getAggregateRowDefinitions())
		{
			ExpressionList columns = query.getColumns();
			if (columns == null || columns.size() == 0)
			{
				// No column settings found. Get columns from sub-query
				List<QueryExpression> subQueries = query.getSubQueries();
				if (subQueries != null && subQueries.size() > 0)
				{
					// A union query has no columns of its own, so the columns of its first sub
					// query are used.
					columns = subQueries.get(0).getColumns();
				}
			}

			if (columns == null)
			{
				throw new ConnectionBusRuntimeException(
					"Cannot create aggregate query. There are no select columns.");
			}

			ExpressionList aggregateColumns = new ExpressionList();
			List<Expression> subQueryColumns = Lists.newArrayList();

			// Build an aggregate column for each term
			for (Map.Entry<String, AggregateFunction> term : names.entrySet())
			{
				AggregateFunction function = term.getValue();
				AggregateType aggregateType = toAggregateType(function);

				AggregateExpression aggregateExpression =
					buildAggregateExpression(aggregateType, term.getKey(), subQueryColumns);

				aggregateColumns.add(aggregateExpression);
			}

			// Wrap the query parts in a sub query
			QueryExpression subQuery = wrapAggregateQuery(query, subQueryColumns, aggregateColumns);
			// wrapAggregateQuery returns null for a definition without terms, so the list can
			// contain null entries.
			queries.add(subQuery);
		}
		return queries;
	}

	private AggregateExpression buildAggregateExpression(AggregateType aggregateType,
		String columnName, List<Expression> subQueryColumns)
	{
		Expression selectColumn = accessContext.getElementByName(columnName);
		if (selectColumn != null)
		{
			// The column is already known; select it from the aggregate sub-query
			selectColumn = new SelectColumn(AGGREGATE_ALIAS + '.' + selectColumn.getName());
		}
		else
		{
			SelectColumn sourceColumn = new SelectColumn(columnName);

			// Get a handle to the original location definition
			sourceColumn.reparse(new LocationRef(accessContext.getCore()));

			// Determine if a full path query can be executed on the main query or a sub query

			if (sourceColumn.getColumnCount() > 2)
			{
				// Wrap with query if the path is longer than 1 association
				AggregateQueryBuilder b = new AggregateQueryBuilder(accessContext);
				SubQuery subQuery = b.buildAggregateQuery(sourceColumn, aggregateType);
				subQuery.setAlias(accessContext.getNameMapper()
					.toDbName("aggr" + accessContext.nextAliasIndex(), 1));

				subQueryColumns.add(subQuery);

				selectColumn = new SelectColumn(AGGREGATE_ALIAS + '.' + subQuery.getAlias());
			}
			else
			{
				selectColumn =
					ExpressionResolver.resolvePath(accessContext, sourceColumn, JoinSpec.JoinType.LEFT_OUTER)
						.getExpression();

				// Modify the SelectColumn to reference instead the generated sub-query
				if (selectColumn instanceof SelectColumn)
				{
					SelectColumn modifiedColumn = (SelectColumn) selectColumn;
					// Only a two-part name such as table.column is rewritten to point at the
					// derived table; other forms are left as resolved.
					if (modifiedColumn.getColumns().length == 2)
						modifiedColumn.setName(AGGREGATE_ALIAS + '.' + modifiedColumn.getLastColumn());
				}
			}
		}

		selectColumn = applyAggregateType(selectColumn, aggregateType);

		return new AggregateExpression(aggregateType, selectColumn);
	}

	private Expression applyAggregateType(Expression expression, AggregateType aggregateType)
	{
		// Fix the select expression; if the aggregate type is count, select * is fine,
		// for an average the expression is cast to float when it is not a float yet
		switch (aggregateType)
		{
			case COUNT:
				// Change the expression to *
				((SelectColumn) expression).setName("*");
				break;
			case AVG:
				// Cast one of the arguments to float. This will calculate average on floats
				if (!IMetaPrimitive.PrimitiveType.Float.equals(expression.getPrimitiveType()))
				{
					FunctionExpression cast = new FunctionExpression(FunctionType.CAST);
					cast.addExpression(expression);
					cast.setResultType(IMetaPrimitive.PrimitiveType.Float);
					expression = cast;
				}
				break;
		}
		return expression;
	}

	/**
	 * Wraps the rebuilt query in a sub query and selects the aggregate columns from it.
	 * Returns null if there are no aggregate columns.
	 * 
	 * @param q
	 *            : the source query
	 * @param subQueryColumns
	 *            : extra sub queries needed for longer paths
	 * @param aggregateColumns
	 *            : the aggregate columns
	 */
	private QueryExpression wrapAggregateQuery(QueryExpression q, List<Expression> subQueryColumns,
		ExpressionList aggregateColumns)
	{
		if (aggregateColumns.size() == 0)
			return null; // Nothing to return
		QueryExpression aggregate = new QueryExpression();
		aggregate.setColumns(aggregateColumns);

		QueryExpression newQ = rebuildQuery(q, subQueryColumns, aggregateColumns);

		SubQuery aggregateQ = new SubQuery(newQ);
		aggregateQ.setAlias(AGGREGATE_ALIAS);
		aggregate.setFrom(new SelectItemList(aggregateQ));

		return aggregate;
	}

	/**
	 * Rebuilds the query into the subquery with settings for running the aggregate function
	 * 
	 * @param q
	 *            : the original query
	 * @param subQueryColumns
	 *            : any remaining sub query columns
	 * @param aggregateColumns
	 *            : the remaining aggregate columns
	 */
	private QueryExpression rebuildQuery(QueryExpression q, List<Expression> subQueryColumns,
		ExpressionList aggregateColumns)
	{
		QueryExpression newQ = new QueryExpression();
		if (q.getColumns() != null && q.getColumns().size() > 0)
		{
			// A single COUNT without extra sub query columns needs only one column in the inner
			// select.
			if (subQueryColumns.size() == 0 && aggregateColumns.size() == 1 &&
				((AggregateExpression) aggregateColumns.get(0)).getType() == AggregateType.COUNT)
			{
				// A single count only needs the first column
				newQ.setColumns(new ExpressionList(q.getColumns().get(0)));
			}
			else
			{
				// Reuse the select expressions from the source query, add any sub queries
				// that could not be added to the main query.
				ExpressionList newColumns = q.getColumns().copy();
				if (subQueryColumns.size() > 0)
					newColumns.add(subQueryColumns.toArray(new Expression[subQueryColumns.size()]));
				newQ.setColumns(newColumns);
			}
		}
		else
		{
			// Process sub query
			List<QueryExpression> subQueries = Lists.newArrayList();
			// A query without columns is treated as a union, and each of its parts is rebuilt the
			// same way.
			for (QueryExpression subQuery : q.getSubQueries())
			{
				subQueries.add(rebuildQuery(subQuery, subQueryColumns, aggregateColumns));
			}
			newQ.setSubQueries(subQueries);
		}

		// Copy all the needed settings to the new query
		newQ.setFrom(q.getFrom());
		newQ.setJoins(q.getJoins());
		newQ.setWhere(q.getWhere());
		newQ.setGroupBy(q.getGroupBy());
		newQ.setHaving(q.getHaving());
		newQ.setDistinct(q.isDistinct());
		newQ.setUnion(q.isUnion());
		newQ.setUnionAll(q.isUnionAll());

		return newQ;
	}

	private static AggregateType toAggregateType(AggregateFunction aggregateFunction)
	{
		switch (aggregateFunction)
		{
			case AVG:
				return AggregateType.AVG;
			case COUNT:
				return AggregateType.COUNT;
			case MAX:
				return AggregateType.MAX;
			case MIN:
				return AggregateType.MIN;
			case SUM:
				return AggregateType.SUM;
			default:
				throw new ConnectionBusRuntimeException(
					"Unknown aggregate function: '" + aggregateFunction + "'.");
		}
	}
}

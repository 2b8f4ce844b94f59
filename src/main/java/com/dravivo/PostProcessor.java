/*
 * Post-processes the sort of a resolved query. apply qualifies plain sort references with the
 * query's location. For entity results with an offset, limit or sort, it adds an ascending sort on
 * the main location's id unless the sort already covers the id. It then replaces every sort item
 * with a resolved expression. resolveSortsWithIds separately wraps each sort expression in a CASE
 * that keeps the value only where the access condition for the given id groups holds.
 */
package com.dravivo;

import java.util.Set;
import java.util.UUID;

public class PostProcessor
{
	private final SqlNameMapper nameMapper;
	private final AccessContext context;
	
	private PostProcessor(AccessContext context)
	{
		this.context = context;
		nameMapper = context.getNameMapper();
	}
	
	public static void apply(AccessContext queryBlock)
	{
		PostProcessor p = new PostProcessor(queryBlock);
		p.addDefaultOrdering();
	}
	
	/**
	 * If a query with associations has an offset, a limit or a sort, the sort is made to include the ID
	 * unless it already does.
	 */	
	private void addDefaultOrdering()
	{
		QueryExpression expression = context.getQuery();
		OrderBy orderBy = expression.getOrderBy();
		if (orderBy != null)
			qualifyAttributes(orderBy);
		// Offset or limit alone counts as a sort, so a query with limit 10 and no ORDER BY still
		// gets ORDER BY on the id.
		boolean hasSort = (expression.getOffset() > 0 || expression.getLimit() > 0
				|| orderBy != null && orderBy.size() > 0);
		
		if (hasSort && context.isEntityResult())
		{
			boolean addSort = true;
			if (orderBy == null)
			{
				orderBy = new OrderBy();
				expression.setOrderBy(orderBy);
			}
			else
			{
				// Every sort expression must be a SelectColumn here, or the cast throws.
				for (OrderItem item : orderBy)
					if ("id".equalsIgnoreCase(((SelectColumn)item.getExpression()).getLastColumn()))
						addSort = false;
				if (addSort)
				{
					// The id is also covered when a selected id column has an alias and the sort
					// already uses that alias as its last part.
					for (Expression column : expression.getColumns())
						if (column instanceof SelectColumn)
						{
							SelectColumn ref = (SelectColumn)column;
							if ("id".equalsIgnoreCase(ref.getLastColumn()) 
									&& ref.getAlias() != null)
							{
								String alias = ref.getAlias();
								for (OrderItem item : orderBy)
								{
									if (alias.equalsIgnoreCase(((SelectColumn)item.getExpression()).getLastColumn()))
									{
										addSort = false;
										break;
									}
								}
							}
						}
				}
			}
			if (addSort)
			{
				NamedItem target = context.getMainFrom();
				String id = nameMapper.toDbName("id");
				// The added item sorts on the main location's name joined by a dot to the id name
				// as the name mapper renders it.
				SelectColumn ref = new SelectColumn(target.getName() + '.' + id);
				OrderItem item = new OrderItem(ref);
				item.setDirection(OrderItem.SortDirection.ASCENDING);
				orderBy.addItem(item);
			}
		}
		// Runs even when nothing was added, so every existing sort item is resolved, including
		// those of non-entity results.
		resolveSortItems(orderBy);
	}

	/**
	 * Maps the sort elements to one of the base columns.
	 */
	private void resolveSortItems(OrderBy orderBy)
	{		
		if (orderBy == null)
			return;

		for (OrderItem item : orderBy)
		{
			SelectColumn ref = (SelectColumn)item.getExpression();
			Expression expr;
			// One or two parts are resolved as a column, possibly through a join; longer paths are
			// replaced by a MIN aggregate built by AggregateQueryBuilder.
			if (ref.getColumnCount() <= 2)
			{
				expr = resolveSortPath(ref);
			}
			else
			{
				AggregateQueryBuilder builder = new AggregateQueryBuilder(context);
				expr = builder.buildAggregateQuery(ref, AggregateExpression.AggregateType.MIN);
			}
			item.setExpression(expr);
		}
	}
	
	/**
	 * Resolves a short sort path, adding its join as a left outer join.
	 */
	private Expression resolveSortPath(SelectColumn ref)
	{
		PrimitiveBinding joinedRef = ExpressionResolver.resolvePath(getContext(), ref, JoinSpec.JoinType.LEFT_OUTER);
		// Only a reference that went through a join has a table alias. That join is forced to left
		// outer, so sorting never drops rows without the related object. It is registered with the
		// resolver of the query that owns it, which is this query when none is recorded.
		if (joinedRef.getTableAlias() != null)
		{
			Join join = joinedRef.getJoin();
			join.setJoinKind(JoinSpec.JoinType.LEFT_OUTER);
			(joinedRef.getAccessContext() != null ? 
					joinedRef.getAccessContext().getJoinResolver() : context.getJoinResolver())
					.register(joinedRef.getTableAlias(), join);
		}
		return joinedRef.getExpression();
	}

	/**
	 * Qualifies plain column references of the sort with the location of this query.
	 */
	private void qualifyAttributes(OrderBy orderBy)
	{
		for (OrderItem item : orderBy)
		{
			Expression expression = item.getExpression();
			// Mapped columns are left alone; other column references are reparsed relative to this
			// query's core location.
			if (expression instanceof MappedColumn)
				continue;
			
			if (expression instanceof SelectColumn)
				((SelectColumn)expression).reparse(new LocationRef(context.getCore()));
		}
	}
	
	public final SqlNameMapper getNameMapper()
	{
		return nameMapper;
	}
	
	public final AccessContext getContext()
	{
		return context;
	}

	public static void resolveSortsWithIds(AccessContext queryBlock, Set<UUID> idGroups)
	{
		// The query must already have an ORDER BY here, because the loop dereferences it.
		for (OrderItem item : queryBlock.getQuery().getOrderBy())
		{
			Expression expression = resolveSortExpression(queryBlock, item.getExpression(), idGroups);
			// A null result, when no access condition applies, keeps the original sort expression.
			if (expression != null)
				item.setExpression(expression);
		}
	}

	private static Expression resolveSortExpression(AccessContext queryBlock, Expression targetExpression, Set<UUID> idGroups)
	{
		AccessEvaluator accessEvaluator = new AccessEvaluator(queryBlock, false);
		AccessRule accessRule = accessEvaluator.evaluateRequestAccess(targetExpression, idGroups);
		ConditionExpression reference = accessRule == null ? null : accessRule.getCondition();
		
		CaseExpression result = null;
		if (reference != null)
		{
			// Builds CASE WHEN condition THEN expression ELSE NULL, so rows failing the access
			// condition sort as NULL instead of by the real value.
			result = new CaseExpression();
			result.addWhenClause(reference, targetExpression);
			result.setElseExpression(NullLiteral.getInstance());
		}
		return result;
	}
}

package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.languages.expressions.BinaryExpr;
import com.dravivo.languages.expressions.Expr;
import com.dravivo.languages.expressions.FunctionCallExpr;
import com.dravivo.languages.expressions.LiteralExpr;
import com.dravivo.languages.expressions.UnaryExpr;
import com.dravivo.languages.mxpath.MxPathASTBuilder;
import com.dravivo.languages.mxpath.ast.MxPathQuery;
import com.dravivo.languages.mxpath.ast.PathExpr;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Compiles an XPath (MxPath) expression into a SQL query expression.
 */
public class XPathParser
{
	/**
	 * Path text handed to the AST builder on the first getQuery call.
	 */
	private final String rootPath;

	/**
	 * Holds the first compiled result. Compiling reserves aliases in usedAliases, so a second
	 * compile would produce different alias names.
	 */
	private QueryExpression cachedQuery;
	/**
	 * Only ever increases, so every alias from generateAlias gets a new numeric prefix within this
	 * parser.
	 */
	private int aliasCounter;

	private static final String NULL_KEYWORD = "NULL";
	private static final String EMPTY_KEYWORD = "empty";
	private static final String ID_KEYWORD = "ID";

	private static final int MAX_ALIAS_LENGTH = 30;

	/**
	 * Every table and aggregate alias handed out so far. Nested queries built from the same path
	 * must not reuse a name in this set.
	 */
	private final Set<String> usedAliases = new HashSet<>();

	/**
	 * When true, a path with function predicates is not wrapped in an IN subquery. See
	 * addJoinsForSteps.
	 */
	private boolean skipPushdown;

	public XPathParser(ICore core, String rootPath)
	{
		this.rootPath = rootPath;
	}

	/**
	 * The given aliases are copied into this parser's own set. Later reservations add to that
	 * copy, not to the caller's set.
	 */
	public XPathParser(ICore core, String rootPath, Set<String> usedAliases)
	{
		this(core, rootPath);

		if (usedAliases != null)
			this.usedAliases.addAll(usedAliases);
	}

	/**
	 * Compiles an XPath path and returns the SQL expression.
	 *
	 * @param core     the core interface
	 * @param rootPath the XPath path
	 * @return a SQL expression query
	 */
	public static QueryExpression compile(ICore core, String rootPath)
	{
		return new XPathParser(core, rootPath).getQuery();
	}

	/**
	 * Gets the compiled SQL query representing the XPath path.
	 */
	public QueryExpression getQuery()
	{
		// Returns the same instance on every later call. Callers that mutate the result affect all
		// later callers.
		if (cachedQuery != null)
			return cachedQuery;

		MxPathQuery mxPathQuery = new MxPathASTBuilder().buildMxPathQueryAST(null, getRootPath());
		QueryExpression e = new QueryExpression();
		addPathOrAggregate(e, mxPathQuery);

		// Stores and returns in one step. The cache stays null if building throws, so a failed
		// compile is retried on the next call.
		return (cachedQuery = e);
	}

	/**
	 * Adds the XPath aggregate function (or the regular path) to the SQL expression.
	 *
	 * @param e     the query expression to add conditions to
	 * @param query the MxPath query to parse
	 */
	private void addPathOrAggregate(QueryExpression e, MxPathQuery query)
	{
		if (query.aggregateFunction() != null)
			addAggregateQuery(e, query);
		else
			addPathQuery(e, query);
	}

	/**
	 * Adds the XPath aggregate function to the SQL expression.
	 *
	 * @param e     the query expression to add conditions to
	 * @param query the MxPath query to parse
	 */
	private void addAggregateQuery(QueryExpression e, MxPathQuery query)
	{
		addPathQueryWithAggregate(e, query, AggregateExpression.AggregateType.valueOf(query.aggregateFunction().name()));
	}

	/**
	 * Adds the ID(...) function to the SQL expression.
	 *
	 * @param e     the query expression to add conditions to
	 * @param expr  the expression expected to produce a list of identifiers
	 */
	private void addIdFunctionCondition(QueryExpression e, Expr expr)
	{
		if (!(expr instanceof LiteralExpr))
			throw new RuntimeException("Unknown id function parameter: " + expr.getClass());

		String s = String.valueOf(((LiteralExpr) expr).evaluateExpression(null, null));
		String idList = s.substring(1, s.length() - 1);
		String[] ids = idList.split(" ");
		boolean isSingleId = ids.length <= 1;

		SelectColumn column = new SelectColumn("*");
		ExpressionList columns = new ExpressionList();
		columns.add(column);

		TableName table = new TableName("?");
		SelectItemList from = new SelectItemList();
		from.addItems(table);

		e.setColumns(columns);
		e.setFrom(from);

		CompoundCondition where = new CompoundCondition(CompoundCondition.BooleanOperator.AND);
		ComparisonCondition.ComparisonOperator op = isSingleId ? ComparisonCondition.ComparisonOperator.EQUAL
			: ComparisonCondition.ComparisonOperator.IN;
		ComparisonCondition comparison = new ComparisonCondition(op);
		comparison.setLeft(new SelectColumn(ID_KEYWORD));

		if (isSingleId)
		{
			comparison.setRight(new StringLiteral(idList));
		}
		else
		{
			ListValue values = new ListValue();

			for (String id : ids)
				values.add(new StringLiteral(id));

			comparison.setRight(values);
		}

		where.add(comparison);
		e.setWhere(where);
	}

	/**
	 * Adds the XPath path expression to the SQL expression.
	 *
	 * @param e     the query expression to add conditions to
	 * @param query the MxPath query to parse
	 */
	private void addPathQuery(QueryExpression e, MxPathQuery query)
	{
		addPathQueryWithAggregate(e, query, null);
	}

	/**
	 * Adds the XPath path expression to the SQL expression.
	 *
	 * @param e                  the query expression to add conditions to
	 * @param query              the MxPath query to parse
	 * @param aggregateFunction  if not null, an aggregate SQL function which wraps the returned value
	 */
	private void addPathQueryWithAggregate(QueryExpression e, MxPathQuery query,
		AggregateExpression.AggregateType aggregateFunction)
	{
		List<PathExpr> pathExprs = Lists.newArrayList();
		collectPathSteps(pathExprs, query.pathExpr());

		int pathSize = pathExprs.size();
		// Steps alternate between entity and association: A/assoc/B has 3 steps and ends on an
		// entity. An even count means the path ends on a member. For A/assoc/B/Name, 4 steps give
		// endTableIndex 2 and column Name. For A/assoc/B, 3 steps also give endTableIndex 2, and
		// the column is "*" (or ID when aggregating).
		boolean isAssociationPostfix = pathSize % 2 == 0; // categories/Category[xpath] or categories/Category/Name
		int endTableIndex = isAssociationPostfix ? pathSize - 2 : pathSize - 1;

		String columnName;

		if (isAssociationPostfix)
		{
			columnName = pathExprs.get(endTableIndex + 1).identifier();
		}
		else
		{
			if (aggregateFunction != null)
				columnName = ID_KEYWORD;
			else
				columnName = "*";
		}

		String targetTable = pathExprs.get(endTableIndex).identifier();

		// null when the table name itself is still free to be used as alias
		String subqueryTableAlias = reserveAlias(targetTable, true);

		addSelectItem(e, targetTable, subqueryTableAlias, columnName, aggregateFunction);

		TableRef initialTableAlias;

		if (subqueryTableAlias == null)
			initialTableAlias = new TableRef(targetTable);
		else
			initialTableAlias = new TableRef(targetTable, subqueryTableAlias);

		// The joins are added straight into the aggregating query only when the target table is
		// unaliased. Otherwise a function predicate gets its own EXISTS-style subquery per step.
		boolean aggregateFinalRound = aggregateFunction != null && subqueryTableAlias == null;

		// Joins and predicates are added whether or not the target table is aliased.
		addJoinsForSteps(e, pathExprs, endTableIndex, initialTableAlias, aggregateFinalRound);
	}

	/**
	 * Recursively resolves subpaths, so that all path expressions become linearized in a single list.
	 *
	 * @param pathExprs     the list to put subpath expressions into
	 * @param subpath       the path expression to resolve
	 */
	private void collectPathSteps(List<PathExpr> pathExprs, PathExpr subpath)
	{
		// Steps are added root first, so index 0 is the first path step and the last index is the
		// deepest one.
		pathExprs.add(subpath);

		if (subpath.getSubpath() != null)
			collectPathSteps(pathExprs, subpath.getSubpath());
	}

	/**
	 * Adds the column expression to the SQL SELECT reference list.
	 *
	 * @param e                 the query expression to add conditions to
	 * @param targetTable       table name to select the column from
	 * @param tableAlias        table alias (or null if no aliasing)
	 * @param columnName        the name of the column to select from (may be '*')
	 * @param aggregateFunction the aggregate function, or null if no aggregation
	 */
	private void addSelectItem(QueryExpression e, String targetTable, String tableAlias, String columnName,
		AggregateExpression.AggregateType aggregateFunction)
	{
		Expression columnRef;

		if (tableAlias == null)
			columnRef = new SelectColumn(targetTable + '/' + columnName);
		else
			columnRef = new SelectColumn(tableAlias + '/' + columnName);

		if (aggregateFunction != null)
		{
			// As in AggregateFetcher, an average is taken over floats, so the mean of whole numbers keeps its fraction.
			if (aggregateFunction == AggregateExpression.AggregateType.AVG)
			{
				FunctionExpression cast = new FunctionExpression(FunctionExpression.FunctionType.CAST);
				cast.addExpression(columnRef);
				cast.setResultType(IMetaPrimitive.PrimitiveType.Float);
				cast.setResultType(OqlDataType.FLOAT);
				columnRef = cast;
			}
			AggregateExpression aggregateExpr = new AggregateExpression(aggregateFunction, columnRef);

			// Counting or aggregating whole rows or IDs uses DISTINCT. This keeps joined rows from
			// being counted more than once.
			if ("*".equals(columnName) || (ID_KEYWORD.equalsIgnoreCase(columnName)))
			{
				aggregateExpr.setDistinct(true);
				aggregateExpr.resetReferencedColumns();
			}

			columnRef = aggregateExpr;
			// The aggregate alias is always generated, never the bare function name. For example,
			// COUNT becomes "x<n>COUNT", truncated to 30 characters.
			columnRef.setAlias(reserveAlias(aggregateFunction.name(), false));
		}

		ExpressionList columns = new ExpressionList(columnRef);

		TableName fromTable = new TableName(targetTable, tableAlias);
		SelectItemList from = new SelectItemList();
		from.addItems(fromTable);

		e.setColumns(columns);
		e.setFrom(from);
	}

	/**
	 * Adds the joins and predicate conditions of the path steps, walking back from the target table.
	 * @param e                 the query expression to add conditions to
	 * @param pathExprs         the expressions from path analysis step
	 * @param endTableIndex     identifies which part of the path expressions corresponds to the "from" table expr
	 * @param initialTableAlias initial table alias for the selected entity table
	 * @param aggregateFinalRound true when the selected value is aggregated
	 */
	private void addJoinsForSteps(QueryExpression e, List<PathExpr> pathExprs, int endTableIndex,
		TableRef initialTableAlias, boolean aggregateFinalRound)
	{
		QueryExpression target = e;
		TableRef startTable = initialTableAlias;
		// Function or traversal predicates move all joins into an "ID IN (subquery)". This keeps
		// the outer row set from being multiplied by joins. Skipped when aggregating, because each
		// step then gets its own subquery, and skipped when pushdown is switched off.
		boolean requiresSubQuery = !aggregateFinalRound && !skipPushdown && hasFunctionPredicate(pathExprs);

		if (requiresSubQuery)
		{
			String pathExprAlias = reserveAlias(startTable.getAliasOrName(), false);
			// From here on, joins and predicates go into the returned subquery. The outer query
			// keeps only the IN condition.
			target = addExistsJoin(e, startTable, pathExprAlias);
			startTable = new TableRef(startTable.getName(), pathExprAlias);
		}

		TableRef lastTableAlias = startTable;
		// fromIndex marks the last step already joined. The walk runs from the end table back
		// toward index 0.
		int fromIndex = endTableIndex;
		int currentIndex = fromIndex;

		for (; currentIndex >= 0; currentIndex--)
		{
			PathExpr t = pathExprs.get(currentIndex);
			List<Expr> expressions = t.getExpressions();

			// join the steps up to the first table or up to the next step with predicates
			if ((currentIndex == 0 || expressions.size() > 0) && currentIndex != fromIndex)
			{
				// fromIndex - 1 starts the join at the association step right before the already
				// joined table, walking backwards to currentIndex.
				lastTableAlias = addPathJoin(target, lastTableAlias, pathExprs, fromIndex - 1, currentIndex);
				fromIndex = currentIndex;
			}

			TableRef conditionTableAlias = lastTableAlias;
			QueryExpression conditionsTarget = target;

			// While aggregating, each step with function predicates gets its own IN subquery. Its
			// conditions then filter by ID instead of joining into the aggregated rows.
			if (aggregateFinalRound && hasFunctionPredicateIn(t))
			{
				String pathExprAlias = reserveAlias(conditionTableAlias.getAliasOrName(), false);
				conditionsTarget = addExistsJoin(e, conditionTableAlias, pathExprAlias);
				conditionTableAlias = new TableRef(conditionTableAlias.getName(), pathExprAlias);
			}

			for (Expr expr : expressions)
			{
				addPredicate(conditionsTarget, conditionTableAlias, expr, null);
			}
		}
	}

	/**
	 * Adds an IN subquery condition to the outer query and returns the subquery, which receives all subsequent joins.
	 * @param e                                 the outer query expression
	 * @param initialTableAlias                 the selected source
	 * @param pathExprAlias                     the name to use as alias
	 * @return  the returned query expression containing subsequent joins
	 */
	private QueryExpression addExistsJoin(QueryExpression e, TableRef initialTableAlias, String pathExprAlias)
	{
		Expression initialTableAliasReference = new SelectColumn(initialTableAlias.getAliasOrName() + ".ID");
		Expression pathExprAliasReference = new SelectColumn(pathExprAlias + ".ID");

		QueryExpression existsQuery = new QueryExpression();
		ExpressionList columns = new ExpressionList(pathExprAliasReference);
		existsQuery.setColumns(columns);

		TableName existsTable = new TableName(initialTableAlias.getName(), pathExprAlias);
		SelectItemList fromClause = new SelectItemList(existsTable);
		existsQuery.setFrom(fromClause);

		ComparisonCondition selectCondition = new ComparisonCondition(ComparisonCondition.ComparisonOperator.IN);
		selectCondition.setLeft(initialTableAliasReference);

		SubQuery existsSubQuery = new SubQuery(existsQuery);
		selectCondition.setRight(existsSubQuery);
		// Flag set the same way as in buildSubqueryPredicate's IN branch.
		selectCondition.setFlag(true);

		CompoundCondition whereClause = e.getWhere();
		if (whereClause == null)
		{
			whereClause = new CompoundCondition();
			e.setWhere(whereClause);
		}
		// Added to any WHERE clause already on e, keeping its existing conditions.
		whereClause.add(selectCondition);

		return existsQuery;
	}

	/**
	 * Adds path INNER JOIN clause to the query expression.
	 *
	 * @param e                         the query expression to add conditions to
	 * @param initialTableAlias         the initial table alias
	 * @param pathExprs                 the expressions from path analysis step
	 * @param fromIndex                 inclusive user path index
	 * @param toIndex                   inclusive user path index
	 * @return the table alias created for the condition (or given otherwise from the first path index)
	 */
	private TableRef addPathJoin(QueryExpression e, TableRef initialTableAlias, List<PathExpr> pathExprs,
		int fromIndex, int toIndex)
	{
		String lastTableName = null;
		String lastAlias = null;

		StringBuilder sb = new StringBuilder();
		// The walk may run backwards: from 3 to 1 visits 3, 2, 1, while from 1 to 3 visits 1, 2,
		// 3. endIndex is one past toIndex in the walk direction, so both ends are included.
		int iStep = fromIndex < toIndex ? 1 : -1;
		int startIndex = fromIndex;
		int endIndex = toIndex + iStep;
		boolean inserted = false;

		// The join path starts from the alias of the table already in the query. For example
		// "x2Order/assoc/Customer".
		sb.append(initialTableAlias.getAliasOrName());

		for (int i = startIndex; i != endIndex; i += iStep)
		{
			sb.append('/');
			PathExpr t = pathExprs.get(i);

			// Only even positions get the '@' prefix when their first predicate is reversed().
			if (i % 2 == 0)
			{
				// reversed
				if (isReversed(t))
					sb.append('@');
			}

			String name = t.identifier();
			sb.append(name);

			// Only the last visited step is the table reached by the join, so only it gets an
			// alias. That alias is null when its name is still unused.
			if (i == endIndex - iStep)
			{
				lastAlias = reserveAlias(name, true);
				lastTableName = name;
				inserted = true;
			}
		}

		if (!inserted)
			lastAlias = initialTableAlias.getAliasOrName();

		TableName queryTable = new TableName(sb.toString(), lastAlias);
		Join joinClause = new Join(JoinSpec.JoinType.INNER);
		joinClause.setFrom(queryTable);

		addJoin(e, joinClause);

		// The table name stays null when no step was aliased inside the loop.
		return new TableRef(lastTableName, lastAlias);
	}

	/**
	 * Adds conditions to filter the table by entity predicate expression.
	 * @param e the target query expression
	 * @param tableAlias the target table alias
	 * @param entityPredicateExpr the predicate to embed to SQL
	 * @param pathTarget the path target collecting the condition, or null to add it to the WHERE clause of the query
	 */
	private void addPredicate(QueryExpression e, TableRef tableAlias, Expr entityPredicateExpr, PathTarget pathTarget)
	{
		CompoundCondition conditionContainer = null;

		// With a PathTarget, conditions are collected there instead of in e's WHERE. The caller
		// then decides where they go.
		if (pathTarget == null)
		{
			conditionContainer = e.getWhere();

			if (conditionContainer == null)
			{
				conditionContainer = new CompoundCondition(CompoundCondition.BooleanOperator.AND);
				e.setWhere(conditionContainer);
			}
		}
		else
		{
			conditionContainer = pathTarget.predicate;

			if (conditionContainer == null)
			{
				conditionContainer = new CompoundCondition(CompoundCondition.BooleanOperator.AND);
				pathTarget.predicate = conditionContainer;
			}
		}

		ConditionExpression condition = buildCondition(e, tableAlias, entityPredicateExpr);

		// A null condition (for example an unsupported function in buildFunctionCondition) adds
		// nothing. The WHERE clause is still created, possibly empty.
		if (condition != null)
			conditionContainer.add(condition);
	}

	private void addCondition(QueryExpression e, ConditionExpression condition)
	{
		CompoundCondition conditionContainer = e.getWhere();

		if (conditionContainer == null)
		{
			conditionContainer = new CompoundCondition(CompoundCondition.BooleanOperator.AND);
			e.setWhere(conditionContainer);
		}

		conditionContainer.add(condition);
	}

	/**
	 * Creates IN subquery from the predicate.
	 */
	private ComparisonCondition buildPredicate(TableRef initialTableAlias, Expr predicateExpr)
	{
		return buildSubqueryPredicate(initialTableAlias, predicateExpr, false);
	}

	/**
	 * Creates IN (or EXIST) subquery from the predicate.
	 *
	 * For example produces the following:
	 *
		WHERE A.ID IN (SELECT A.ID FROM A WHERE A.VALUE = ? AND A.VALUE2 = ?)
	 */
	private ComparisonCondition buildSubqueryPredicate(TableRef initialTableAlias, Expr predicateExpr, boolean doExist)
	{
		// The subquery always gets a fresh alias, so it never clashes with the outer table
		// reference it correlates with.
		String subTableAlias = reserveAlias(initialTableAlias.getName(), false);

		SelectColumn subColumnRef = new SelectColumn(subTableAlias + ".ID");
		SelectColumn selColumnRef = new SelectColumn(initialTableAlias.getAliasOrName() + ".ID");

		QueryExpression subEx = new QueryExpression();
		ExpressionList subColumns = new ExpressionList(subColumnRef);
		subEx.setColumns(subColumns);

		TableName subTable = new TableName(initialTableAlias.getName(), subTableAlias);
		subEx.setFrom(new SelectItemList(subTable));

		ConditionExpression subPredicate = buildCondition(subEx, new TableRef(initialTableAlias.getName(), subTableAlias), predicateExpr);

		if (subPredicate != null)
			addCondition(subEx, subPredicate);

		// correlates the subquery rows with the outer table
		ComparisonCondition correlationInnerJoin = new ComparisonCondition(ComparisonCondition.ComparisonOperator.EQUAL, subColumnRef, selColumnRef);

		if (subEx.getWhere() == null)
			subEx.setWhere(new CompoundCondition());

		// The correlation goes first, so it comes before the predicate conditions in the
		// subquery's WHERE.
		subEx.getWhere().getConditions().add(0, correlationInnerJoin);

		ComparisonCondition selectCond;

		if (doExist)
		{
			// EXIST has no left operand: the subquery's correlation alone ties it to the outer
			// row. Callers negate it to get NOT EXISTS.
			selectCond = new ComparisonCondition(ComparisonCondition.ComparisonOperator.EXIST);
		}
		else
		{
			selectCond = new ComparisonCondition(ComparisonCondition.ComparisonOperator.IN);
			selectCond.setLeft(selColumnRef);
			selectCond.setFlag(true);
		}

		selectCond.setRight(new SubQuery(subEx));

		return selectCond;
	}

	private boolean hasFunctionPredicate(List<PathExpr> pathExprs)
	{
		for (PathExpr expr : pathExprs)
		{
			if (hasFunctionPredicateIn(expr))
				return true;
		}

		return false;
	}

	private boolean hasFunctionPredicateIn(PathExpr pathExpr)
	{
		for (Expr predicate : pathExpr.getExpressions())
		{
			if (requiresSubquery(predicate))
				return true;
		}

		return false;
	}

	/**
	 * True when a predicate reaches past the current row. That means a multi-step path, a dotted
	 * identifier, or such a path inside a binary expression or the first argument of a string or
	 * date function. Such predicates would add joins if built in place.
	 */
	private boolean requiresSubquery(Expr predicate)
	{
		if (predicate instanceof FunctionCallExpr)
		{
			FunctionCallExpr predicateFunction = (FunctionCallExpr) predicate;
			List<Expr> parameters = predicateFunction.getParameters();

			// A function without parameters never needs a subquery.
			if (parameters.size() < 1)
				return false;

			FunctionName functionName = FunctionName.fromName(predicateFunction.getFunctionName());

			switch (functionName)
			{
				case CONTAINS:
				case STARTS_WITH:
				case ENDS_WITH:
				case LENGTH:
				case YEAR_FROM_DATETIME:
				case MONTH_FROM_DATETIME:
				case DAY_FROM_DATETIME:
				case HOURS_FROM_DATETIME:
				case MINUTES_FROM_DATETIME:
				case SECONDS_FROM_DATETIME:
				case QUARTER_FROM_DATETIME:
				case DAY_OF_YEAR_FROM_DATETIME:
				case WEEK_FROM_DATETIME:
				case WEEKDAY_FROM_DATETIME:
					// Only the first argument is checked. For contains(Name, 'x') that is the
					// column path; the pattern argument is ignored.
					return requiresSubquery(parameters.get(0));
				default:
					break;
			}
		}
		else if (predicate instanceof BinaryExpr)
		{
			BinaryExpr binaryExpr = ((BinaryExpr) predicate);
			return requiresSubquery(binaryExpr.getLHS()) || requiresSubquery(binaryExpr.getRHS());
		}
		else if (predicate instanceof PathExpr)
		{
			PathExpr pathExpr = (PathExpr) predicate;
			List<PathExpr> pathExprs = Lists.newArrayList();
			collectPathSteps(pathExprs, pathExpr);

			// typical case: in predicates
			if (pathExprs.size() == 1)
			{
				PathExpr firstPart = pathExprs.get(0);

				if (hasDottedIdentifier(firstPart))
					return true;
			}
			else if (pathExprs.size() > 1) // traversals
				return true;
		}

		return false;
	}

	private boolean hasDottedIdentifier(PathExpr pathExpr)
	{
		String identifier = pathExpr.identifier();
		return identifier.indexOf('.') > -1;
	}

	/**
	 * Creates the SQL predicate expression for the predicate x = a AND y = b.
	 */
	private ConditionExpression buildCondition(QueryExpression e, TableRef tableAlias, Expr predicateExpr)
	{
		ConditionExpression condition;

		if (predicateExpr instanceof FunctionCallExpr)
		{
			condition = buildFunctionCondition(e, tableAlias, (FunctionCallExpr) predicateExpr);
		}
		else if (predicateExpr instanceof BinaryExpr)
		{
			BinaryExpr binaryExpr = ((BinaryExpr) predicateExpr);

			// Operators are compared case-insensitively: "AND" and "and" both build a group.
			if ("or".equalsIgnoreCase(binaryExpr.getOperator()) || "and".equalsIgnoreCase(binaryExpr.getOperator()))
				condition = buildBinaryGroup(e, tableAlias, binaryExpr);
			else
				condition = buildComparison(e, tableAlias, binaryExpr);
		}
		else if (predicateExpr instanceof PathExpr)
		{
			PathExpr pathExpr = (PathExpr) predicateExpr;
			condition = buildPathCondition(e, tableAlias, pathExpr);
		}
		else
		{
			throw new RuntimeException("Unknown predicate expression type: " + predicateExpr);
		}

		return condition;
	}

	/**
	 * Creates the SQL predicate expression for logical operations between expressions: and, or.
	 */
	private CompoundCondition buildBinaryGroup(QueryExpression e, TableRef tableAlias, BinaryExpr binaryExpr)
	{
		Expr lhs = binaryExpr.getLHS();
		Expr rhs = binaryExpr.getRHS();

		CompoundCondition.BooleanOperator operator = CompoundCondition.BooleanOperator.parse(binaryExpr.getOperator());

		ConditionExpression leftCondition, rightCondition;

		// within OR, operands that need a subquery are turned into their own IN subqueries
		if (CompoundCondition.BooleanOperator.OR.equals(operator))
		{
			if (requiresSubquery(lhs))
				leftCondition = buildPredicate(tableAlias, lhs);
			else
				leftCondition = buildCondition(e, tableAlias, lhs);

			// A nested OR on the right is not wrapped as a whole. Recursing lets each of its own
			// operands decide separately, and the result is flattened by mergeCondition.
			if (requiresSubquery(rhs) && !isOrExpression(rhs))
				rightCondition = buildPredicate(tableAlias, rhs);
			else
				rightCondition = buildCondition(e, tableAlias, rhs);
		}
		else
		{
			leftCondition = buildCondition(e, tableAlias, lhs);
			rightCondition = buildCondition(e, tableAlias, rhs);
		}

		// A null condition, such as an unsupported function, is dropped from the group. If both
		// sides are null, the group is dropped as well.
		if (leftCondition != null || rightCondition != null)
		{
			CompoundCondition group = new CompoundCondition();
			group.setOperator(operator);

			if (leftCondition != null)
				mergeCondition(group, leftCondition);

			if (rightCondition != null)
				mergeCondition(group, rightCondition);

			return group;
		}
		else
		{
			// group turned out to be empty after expansion
			return null;
		}
	}

	private boolean isOrExpression(Expr predicateExpr)
	{
		if (predicateExpr instanceof BinaryExpr)
			return "or".equalsIgnoreCase(((BinaryExpr) predicateExpr).getOperator());

		return false;
	}

	private void mergeCondition(CompoundCondition group, ConditionExpression condition)
	{
		if (condition instanceof CompoundCondition && !condition.isNegated())
		{
			CompoundCondition nestedGroup = (CompoundCondition) condition;

			// negated groups are never flattened

			if (nestedGroup.getConditions().size() == 1)
			{
				group.add(nestedGroup.getConditions().get(0));
			}
			else
			{
				// a nested group with the same operator is flattened into this group
				if (group.getBooleanOperator().equals(nestedGroup.getBooleanOperator()))
				{
					for (ConditionExpression o : nestedGroup.getConditions())
					{
						group.add(o);
					}
				}
				else
					group.add(condition);
			}
		}
		else
		{
			group.add(condition);
		}
	}

	private ConditionExpression buildPathCondition(QueryExpression e, TableRef tableAlias, PathExpr pathExpr)
	{
		PathTarget target = resolvePath(e, pathExpr, tableAlias);
		ConditionExpression c;

		// A null path comes from the NULL or empty keywords. It is returned as target.predicate,
		// which may itself be null.
		if (target.path == null)
		{
			// condition is already added in "predicate"
			c = target.predicate;
		}
		else
		{
			ComparisonCondition cc;

			// At most one '/' means "alias/column" on a table that is already joined. The
			// comparison gets only its left side here.
			if (StringUtils.countMatches(target.path, "/") <= 1)
			{
				cc = new ComparisonCondition(ComparisonCondition.ComparisonOperator.EQUAL);
				cc.setLeft(new SelectColumn(target.path));

				// A bare association (a dotted name) asks whether it is set, as "!= empty" does; only
				// a bare attribute is compared with TRUE.
				if (target.path.substring(target.path.lastIndexOf('/') + 1).indexOf('.') > -1)
				{
					cc.setOperator(ComparisonCondition.ComparisonOperator.IS);
					cc.setRight(NullLiteral.getInstance());
					cc.setNegated(true);
				}
			}
			else
			{
				String alias = null;
				String pathPrefix = target.path;
				// A longer path is joined instead of compared. cc stays null, so only the
				// predicate (if any) filters.
				TableName condTable = new TableName(pathPrefix);

				if (target.predicate == null)
				{
					// append an alias
					alias = generateAlias(StringUtils.substringAfterLast(pathPrefix, "/"));
					condTable.setAlias(alias);
				}

				Join join = new Join(JoinSpec.JoinType.INNER);
				join.setFrom(condTable);

				addJoin(e, join);

				cc = null;
			}

			// With a predicate, an AND group holds both. cc may be null inside that group.
			if (target.predicate == null)
				c = cc;
			else
			{
				CompoundCondition outerGroup = new CompoundCondition(CompoundCondition.BooleanOperator.AND);
				outerGroup.add(cc);
				outerGroup.add(target.predicate);
				c = outerGroup;
			}
		}
		return c;
	}

	enum FunctionName
	{
		NOT,
		TRUE,
		FALSE,
		CONTAINS,
		STARTS_WITH,
		ENDS_WITH,
		LENGTH,
		YEAR_FROM_DATETIME,
		MONTH_FROM_DATETIME,
		DAY_FROM_DATETIME,
		HOURS_FROM_DATETIME,
		MINUTES_FROM_DATETIME,
		SECONDS_FROM_DATETIME,
		QUARTER_FROM_DATETIME,
		DAY_OF_YEAR_FROM_DATETIME,
		WEEK_FROM_DATETIME,
		WEEKDAY_FROM_DATETIME;

		public static FunctionName fromName(String name)
		{
			// Names are matched case-sensitively except that both "string-length" and "length" map
			// to LENGTH. Any other name throws, including inside requiresSubquery.
			if (name.equals("not"))
				return NOT;
			else if ("true".equals(name))
				return TRUE;
			else if ("false".equals(name))
				return FALSE;
			else if (name.equals("contains"))
				return CONTAINS;
			else if (name.equals("starts-with"))
				return STARTS_WITH;
			else if (name.equals("ends-with"))
				return ENDS_WITH;
			else if (name.equals("string-length") || name.equals("length"))
				return LENGTH;
			else if ("year-from-dateTime".equals(name))
				return YEAR_FROM_DATETIME;
			else if ("month-from-dateTime".equals(name))
				return MONTH_FROM_DATETIME;
			else if ("day-from-dateTime".equals(name))
				return DAY_FROM_DATETIME;
			else if ("hours-from-dateTime".equals(name))
				return HOURS_FROM_DATETIME;
			else if ("minutes-from-dateTime".equals(name))
				return MINUTES_FROM_DATETIME;
			else if ("seconds-from-dateTime".equals(name))
				return SECONDS_FROM_DATETIME;
			else if ("quarter-from-dateTime".equals(name))
				return QUARTER_FROM_DATETIME;
			else if ("day-of-year-from-dateTime".equals(name))
				return DAY_OF_YEAR_FROM_DATETIME;
			else if ("week-from-dateTime".equals(name))
				return WEEK_FROM_DATETIME;
			else if ("weekday-from-dateTime".equals(name))
				return WEEKDAY_FROM_DATETIME;

			throw new RuntimeException("Unknown predicate function: " + name);
		}
	}

	private ConditionExpression buildFunctionCondition(QueryExpression e, TableRef tableAlias, FunctionCallExpr predicateFunction)
	{
		ConditionExpression predicate;
		FunctionName functionName = FunctionName.fromName(predicateFunction.getFunctionName());

		switch (functionName)
		{
			case NOT:
				predicate = buildNotCondition(e, tableAlias, predicateFunction);
				break;
			case CONTAINS:
			case STARTS_WITH:
			case ENDS_WITH:
				predicate = buildStringMatchCondition(e, tableAlias, predicateFunction, functionName);
				break;
			// TRUE, FALSE, LENGTH and date functions are only usable as operands in comparisons.
			// As a bare predicate they give no condition.
			default:
				predicate = null;
		}

		return predicate;
	}

	/**
	 * Adds "not" expression.
	 */
	private ConditionExpression buildNotCondition(QueryExpression e, TableRef tableAlias,
		FunctionCallExpr predicateFunction)
	{
		List<Expr> parameters = predicateFunction.getParameters();

		if (parameters.size() != 1)
		{
			throw new RuntimeException("Invalid size of predicate function parameters: function: not, size: " + parameters.size());
		}

		Expr param = parameters.get(0);
		ConditionExpression condition;

		if (this.requiresSubquery(param))
		{
			// negated as a whole through an EXIST subquery
			condition = buildSubqueryPredicate(tableAlias, param, true);
		}
		else
		{
			condition = buildCondition(e, tableAlias, param);
		}

		// Negation toggles rather than sets, so not(not(x)) ends up unnegated. Other condition
		// types, and null, are returned unchanged.
		if (condition instanceof CompoundCondition)
		{
			CompoundCondition group = (CompoundCondition) condition;
			group.setNegated(!group.isNegated());
		}
		else if (condition instanceof ComparisonCondition)
		{
			ComparisonCondition comparison = (ComparisonCondition) condition;
			comparison.setNegated(!comparison.isNegated());
		}

		return condition;
	}

	private ComparisonCondition buildStringMatchCondition(QueryExpression e, TableRef tableAlias, FunctionCallExpr predicateFunction,
		FunctionName functionName)
	{
		List<Expr> parameters = predicateFunction.getParameters();

		if (parameters.size() != 2)
		{
			throw new RuntimeException("Invalid size of predicate function parameters: function: contains, size: " + parameters.size());
		}

		Expr columnExpr = parameters.get(0);
		Expr patternExpr = parameters.get(1);

		if (!(columnExpr instanceof PathExpr))
		{
			throw new RuntimeException("Unknown predicate function expression type of first parameter: " + columnExpr);
		}

		PathTarget target = resolvePath(e, (PathExpr) columnExpr, tableAlias);
		String resolvedColumnName = target.path;

		// Predicates gathered while resolving the column path go into e's WHERE, alongside the
		// LIKE.
		if (target.predicate != null)
		{
			addCondition(e, target.predicate);
		}

		ComparisonCondition c;

		if (patternExpr instanceof LiteralExpr)
		{
			// The literal is XML-unescaped before wrapping. For example "a&amp;b" with contains
			// becomes '%a&b%'.
			String s = StringEscapeUtils.unescapeXml(String.valueOf(((LiteralExpr) patternExpr).evaluateExpression(null, null)));
			c = new ComparisonCondition(ComparisonCondition.ComparisonOperator.LIKE);
			c.setLeft(new SelectColumn(resolvedColumnName));
			StringLiteral right;

			switch (functionName)
			{
				case STARTS_WITH:
					right = new StringLiteral(s + '%');
					break;
				case ENDS_WITH:
					right = new StringLiteral('%' + s);
					break;
				default:
					right = new StringLiteral('%' + s + '%');
					break;
			}

			c.setRight(right);
		}
		else
		{
			throw new RuntimeException("Unknown predicate function expression type of second parameter: " + patternExpr);
		}

		return c;
	}

	private FunctionExpression buildLengthOperand(QueryExpression e, TableRef tableAlias,
		FunctionCallExpr predicateFunction)
	{
		List<Expr> parameters = predicateFunction.getParameters();

		if (parameters.size() != 1)
		{
			throw new RuntimeException("Invalid size of predicate function parameters: function: length, size: " + parameters.size());
		}

		Expression stringOperand = buildOperand(e, tableAlias, parameters.get(0));

		FunctionExpression lengthExpr = new FunctionExpression(FunctionExpression.FunctionType.LENGTH);
		lengthExpr.addExpression(stringOperand);
		return lengthExpr;
	}

	private FunctionExpression buildDatePartOperand(QueryExpression q, TableRef tableAlias, FunctionName functionName,
		FunctionCallExpr predicateFunction)
	{
		List<Expr> parameters = predicateFunction.getParameters();

		if (parameters.size() != 1)
		{
			throw new RuntimeException("Invalid size of predicate function parameters: function: length, size: " + parameters.size());
		}

		Expression dateTimeOperand = buildOperand(q, tableAlias, parameters.get(0));
		DatePart datePart = toDatePart(functionName);

		FunctionExpression datePartExpr = new FunctionExpression(FunctionExpression.FunctionType.DATEPART);
		datePartExpr.addArgument(datePart);
		datePartExpr.addExpression(dateTimeOperand);

		return datePartExpr;
	}

	private DatePart toDatePart(FunctionName functionName)
	{
		DatePart datepart;

		switch (functionName)
		{
			case YEAR_FROM_DATETIME:
				datepart = DatePart.YEAR;
				break;
			case MONTH_FROM_DATETIME:
				datepart = DatePart.MONTH;
				break;
			case DAY_FROM_DATETIME:
				datepart = DatePart.DAY;
				break;
			case HOURS_FROM_DATETIME:
				datepart = DatePart.HOUR;
				break;
			case MINUTES_FROM_DATETIME:
				datepart = DatePart.MINUTE;
				break;
			case SECONDS_FROM_DATETIME:
				datepart = DatePart.SECOND;
				break;
			case QUARTER_FROM_DATETIME:
				datepart = DatePart.QUARTER;
				break;
			case DAY_OF_YEAR_FROM_DATETIME:
				datepart = DatePart.DAYOFYEAR;
				break;
			case WEEK_FROM_DATETIME:
				datepart = DatePart.WEEK;
				break;
			case WEEKDAY_FROM_DATETIME:
				datepart = DatePart.WEEKDAY;
				break;
			default:
				// Only reachable for a FunctionName that is not a date-part function.
				throw new ConnectionBusRuntimeException("Unknown date part function: '" + functionName + '\'');
		}

		return datepart;
	}

	/**
	 * Creates the SQL predicate expression for the predicate x = a.
	 */
	private ComparisonCondition buildComparison(QueryExpression e, TableRef tableAlias, BinaryExpr binaryExpr)
	{
		ComparisonCondition c = new ComparisonCondition();

		Expr lhs = binaryExpr.getLHS();
		addLeftOperand(e, tableAlias, lhs, c);

		Expr rhs = binaryExpr.getRHS();
		addRightOperand(e, tableAlias, rhs, c);

		ComparisonCondition.ComparisonOperator operator = ComparisonCondition.ComparisonOperator.parse(binaryExpr.getOperator());

		// Comparing with NULL becomes "IS NULL", and "!=" becomes a negated IS, i.e. IS NOT NULL.
		// Other operators against NULL are also turned into IS.
		if (c.getRight() != null && c.getRight() instanceof NullLiteral)
		{
			if (ComparisonCondition.ComparisonOperator.NOT_EQUAL.equals(operator))
				c.setNegated(true);

			c.setOperator(ComparisonCondition.ComparisonOperator.IS);
		}
		else
		{
			c.setOperator(operator);
		}

		return c;
	}

	private void addLeftOperand(QueryExpression e, TableRef tableAlias, Expr exp, ComparisonCondition comparison)
	{
		Expression leftOperand = buildOperand(e, tableAlias, exp);

		if (leftOperand == null)
			throw new RuntimeException("Unknown left predicate token: " + exp);

		comparison.setLeft(leftOperand);
	}

	private void addRightOperand(QueryExpression e, TableRef tableAlias, Expr exp, ComparisonCondition comparison)
	{
		Expression op = buildOperand(e, tableAlias, exp);

		if (op == null)
			throw new RuntimeException("Unknown right predicate token: " + exp);

		comparison.setRight(op);
	}

	private Expression buildOperand(QueryExpression e, TableRef tableAlias, Expr exp)
	{
		Expression operand;

		if (exp instanceof PathExpr)
		{
			PathTarget target = resolvePath(e, (PathExpr) exp, tableAlias);

			// NULL or empty as a path yields a SQL NULL literal, which buildComparison then turns
			// into IS.
			if (target.path != null)
				operand = new SelectColumn(target.path);
			else
				operand = NullLiteral.getInstance();

			// Predicates found along the path always go into e's WHERE, even when the operand sits
			// inside an OR group.
			if (target.predicate != null)
			{
				addCondition(e, target.predicate);
			}
		}
		else if (exp instanceof LiteralExpr)
		{
			// Evaluated without context, so only constant literals are supported. Strings, longs
			// and decimals (the parser's BigDecimal) are mapped; null becomes NULL; anything else throws.
			Object value = ((LiteralExpr) exp).evaluateExpression(null, null);

			if (value instanceof String)
			{
				String s = StringEscapeUtils.unescapeXml(value.toString());
				operand = new StringLiteral(s);
			}
			else if (value instanceof Long)
			{
				operand = new LongValue(((Long) value).longValue());
			}
			else if (value instanceof Double || value instanceof java.math.BigDecimal)
			{
				operand = new FloatValue(((Number) value).doubleValue());
			}
			else if (value != null)
			{
				throw new ConnectionBusRuntimeException("Literal '" + value + "' not supported yet in XPath.");
			}
			else
			{
				operand = NullLiteral.getInstance();
			}
		}
		else if (exp instanceof UnaryExpr)
		{
			// "-a"
			UnaryExpr unaryExpr = (UnaryExpr) exp;
			operand = buildOperand(e, tableAlias, unaryExpr.getExpr());

			// Negative numeric literals are folded into the value: -5 becomes LongValue(-5). Other
			// operands get a SUBTRACTION marker instead.
			if (operand instanceof LongValue)
			{
				LongValue longValue = (LongValue) operand;
				longValue.setValue(longValue.getValue() * -1);
			}
			else if (operand instanceof FloatValue)
			{
				FloatValue floatValue = (FloatValue) operand;
				floatValue.setValue(floatValue.getValue() * -1.0);
			}
			else
			{
				operand.setOperator(Expression.Operator.SUBTRACTION);
			}
		}
		else if (exp instanceof FunctionCallExpr)
		{
			FunctionCallExpr predicateFunction = (FunctionCallExpr) exp;
			FunctionName functionName = FunctionName.fromName(predicateFunction.getFunctionName());

			switch (functionName)
			{
				case LENGTH:
					operand = buildLengthOperand(e, tableAlias, predicateFunction);
					break;
				case TRUE:
					operand = BooleanLiteral.getTrue();
					break;
				case FALSE:
					operand = BooleanLiteral.getFalse();
					break;
				case YEAR_FROM_DATETIME:
				case MONTH_FROM_DATETIME:
				case DAY_FROM_DATETIME:
				case HOURS_FROM_DATETIME:
				case MINUTES_FROM_DATETIME:
				case SECONDS_FROM_DATETIME:
				case QUARTER_FROM_DATETIME:
				case DAY_OF_YEAR_FROM_DATETIME:
				case WEEK_FROM_DATETIME:
				case WEEKDAY_FROM_DATETIME:
					operand = buildDatePartOperand(e, tableAlias, functionName, predicateFunction);
					break;
				default:
					operand = null;
			}
		}
		else if (exp instanceof BinaryExpr)
		{
			BinaryExpr binExpr = (BinaryExpr) exp;
			String arithmeticOperatorType = binExpr.getOperator();
			// Comparison operators give null here and fall through to buildComparison below, so "a
			// = b" inside arithmetic becomes a nested comparison.
			Expression.Operator sqlOperator = Expression.Operator.fromSymbol(arithmeticOperatorType);

			// "div" and "mod" are mapped explicitly
			if ("div".equals(arithmeticOperatorType))
				sqlOperator = Expression.Operator.DIVISION;
			else if ("mod".equals(arithmeticOperatorType))
				sqlOperator = Expression.Operator.MODULO;

			if (sqlOperator != null)
			{
				Expression op1 = buildOperand(e, tableAlias, binExpr.getLHS());
				Expression op2 = buildOperand(e, tableAlias, binExpr.getRHS());

				// If either side is unsupported, the whole arithmetic operand is null, and
				// addLeftOperand or addRightOperand then throw.
				if (op1 != null && op2 != null)
				{
					operand = buildArithmetic(sqlOperator, op1, op2);
				}
				else
				{
					operand = null;
				}
			}
			else
			{
				operand = buildComparison(e, tableAlias, binExpr);
			}
		}
		else
		{
			operand = null;
		}

		return operand;
	}

	private Expression buildArithmetic(Expression.Operator sqlOperator, Expression op1, Expression op2)
	{
		// The operator is stored on the right operand. A right operand already marked as negated
		// flips subtraction into addition, so a - (-b) becomes a + b.
		if (Expression.Operator.SUBTRACTION.equals(sqlOperator) && Expression.Operator.SUBTRACTION.equals(op2.getOperator()))
		{
			// "a - (-b)" is written as "a + b"
			op2.setOperator(Expression.Operator.ADDITION);
		}
		else
		{
			op2.setOperator(sqlOperator);
		}

		CompositeExpression listExpr = new CompositeExpression();
		listExpr.addExpression(op1);
		listExpr.addExpression(op2);

		return listExpr;
	}

	/**
	 * Result of resolving a path. path is the column reference, or null for NULL, empty or a plain
	 * association. predicate holds conditions collected along the way.
	 */
	class PathTarget
	{
		String path;
		CompoundCondition predicate;

		private PathTarget()
		{
		}
	}

	private PathTarget resolvePath(QueryExpression e, PathExpr pathExpr, TableRef tableAlias)
	{
		PathTarget target = new PathTarget();

		List<PathExpr> pathExprs = Lists.newArrayList();
		collectPathSteps(pathExprs, pathExpr);
		int n = pathExprs.size();
		// endTable is negative for a single-step path such as "Name". That resolves to
		// "alias/Name" with no join.
		int endTable = n - 2;
		PathExpr targetTableColumn = pathExprs.get(n - 1);
		String tableName = targetTableColumn.identifier();
		String path;

		// The keywords are matched exactly and case-sensitively. "null" in lower case is treated
		// as a column name.
		if (NULL_KEYWORD.equals(tableName) || EMPTY_KEYWORD.equals(tableName)) // empty == null
		{
			path = null;
		}
		else
		{
			if (endTable < 0)
			{
				if (isReversed(targetTableColumn))
					tableName = '@' + tableName;

				path = tableAlias.getAliasOrName() + '/' + tableName;
			}
			else
			{
				path = resolveSteps(e, tableAlias, pathExprs, endTable, target);

				// resolveSteps returns null for a plain association path. The result then stays
				// null rather than gaining a column suffix.
				if (path != null)
				{
					if (isReversed(targetTableColumn))
						path = path + "/@" + tableName;
					else
						path = path + '/' + tableName;
				}
			}
		}

		target.path = path;

		return target;
	}

	private boolean isReversed(PathExpr targetTableColumn)
	{
		List<Expr> c = targetTableColumn.getExpressions();

		if (c.size() > 0)
		{
			Expr firstInList = c.get(0);

			// traversed from the other side
			if (firstInList instanceof FunctionCallExpr && "reversed".equals(((FunctionCallExpr) firstInList).getFunctionName()))
				return true;
		}

		return false;
	}

	private String resolveSteps(QueryExpression e, TableRef tableAlias, List<PathExpr> pathExprs, int endTable, PathTarget target)
	{
		TableRef pathTargetTableAlias = tableAlias;
		int lastSection = 0;
		int n = pathExprs.size();
		// An even step count means the path ends on an association or member, not on an entity
		// table.
		boolean association = n % 2 == 0;

		// steps with predicates are joined first and their predicates are collected in the target
		for (int i = 0; i < n; i++)
		{
			PathExpr pathExpr = pathExprs.get(i);
			List<Expr> expressions = pathExpr.getExpressions();

			// Only odd positions with predicates force a join, so their predicates can refer to
			// the reached table's alias.
			if (i % 2 != 0 && expressions.size() > 0)
			{
				if (i != lastSection)
				{
					pathTargetTableAlias = addPathJoin(e, pathTargetTableAlias, pathExprs, lastSection, i);
					// The next section starts after the step just joined.
					lastSection = i + 1;
				}

				for (Expr expr : expressions)
				{
					addPredicate(e, pathTargetTableAlias, expr, target);
				}
			}
		}

		// join the remaining steps up to the end table
		if (endTable > lastSection && !association)
		{
			pathTargetTableAlias = addPathJoin(e, pathTargetTableAlias, pathExprs, lastSection, endTable);
			lastSection = pathExprs.size();
		}

		if (association)
		{
			// forward association traversal (Parent/@child/ID)
			int length = n - lastSection;

			// The remaining steps (at least 2) are written as a path expression on the current
			// alias instead of being joined. For example "x3Order/assoc" with the last step left
			// off.
			if (length >= 2)
			{
				StringBuilder sb = new StringBuilder();
				sb.append(pathTargetTableAlias.getAliasOrName());

				for (int i = lastSection; i < n - 1; i++)
				{
					PathExpr t = pathExprs.get(i);
					sb.append('/');
					sb.append(t.identifier());
				}

				pathTargetTableAlias = new TableRef(sb.toString());
			}
			else if (n == lastSection) // plain association like A/B/Parent -> no path
				pathTargetTableAlias = null;
		}

		return pathTargetTableAlias == null ? null : pathTargetTableAlias.getAliasOrName();
	}

	private final String getRootPath()
	{
		return rootPath;
	}

	/**
	 * Reserves an alias. Returns null when the preferred name may be used as is,
	 * otherwise a newly generated unused alias.
	 */
	private String reserveAlias(String preferredAlias, boolean prefer)
	{
		String alias;

		// With prefer=false, an alias is always generated, even if the name is free. The loop
		// repeats until the generated name is not in usedAliases.
		if (!prefer || usedAliases.contains(preferredAlias))
		{
			alias = generateAlias(preferredAlias);

			while (usedAliases.contains(alias))
			{
				alias = generateAlias(preferredAlias);
			}

			usedAliases.add(alias);
		}
		else
		{
			// null tells the caller to use the plain name. The name is still recorded, so the next
			// request for it gets a generated alias.
			alias = null;
			usedAliases.add(preferredAlias);
		}

		return alias;
	}

	private String generateAlias(String name)
	{
		// The counter is bumped before use and the result is cut to 30 characters. For example
		// counter 4 and "Customer" give "x5Customer". A long name can be truncated to a string
		// already used, which is why reserveAlias loops.
		return SqlNameMapper.truncateToLength("x" + ++aliasCounter + name, MAX_ALIAS_LENGTH);
	}

	private void addJoin(QueryExpression queryExpression, Join joinClause)
	{
		FromClause joinList = queryExpression.getJoins();

		if (joinList == null)
		{
			joinList = new FromClause();
			queryExpression.setJoins(joinList);
		}

		joinList.addItems(joinClause);
	}

	class TableRef
	{
		String name, alias;

		public TableRef(String name)
		{
			this.name = name;
		}

		public TableRef(String name, String alias)
		{
			this.name = name;
			this.alias = alias;
		}

		public String getName()
		{
			return name;
		}

		/**
		 * Falls back to the table name when no alias was assigned.
		 */
		public String getAliasOrName()
		{
			if (alias == null)
				return name;

			return alias;
		}
	}

	/**
	 * Has an effect only if called before the first getQuery call, since the result is cached.
	 */
	public final void setSkipPushdown(boolean skipPushdown)
	{
		this.skipPushdown = skipPushdown;
	}
}

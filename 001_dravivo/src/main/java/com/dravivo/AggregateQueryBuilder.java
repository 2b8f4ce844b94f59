/*
 * Turns a built SelectQuery into count and aggregate variants. createCountQuery puts the query's
 * FROM, joins, WHERE, GROUP BY and HAVING either directly under a COUNT(*) or inside a sub query
 * aliased AGGR1. createAggregateQueries builds one query per aggregate row definition of the
 * request. For each definition, createAggregateColumn resolves every attribute to a column under
 * AGGR1 and collects sub queries for long paths in a shared list. wrapAggregateQuery then places
 * the original query, widened by those sub queries, in FROM under AGGR1, so the outer aggregate
 * expressions resolve against it.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.ColumnPathLocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.systemwideinterfaces.connectionbus.requests.AggregateFunction;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.List;
import java.util.Map;

public class AggregateQueryBuilder
{
  /**
   * Alias of the inner sub query; each column reference built for an outer aggregate is prefixed
   * with it, e.g. AGGR1.<unique name>.
   */
  private final static String AGGREGATE_ALIAS = "AGGR1";

  /**
   * Passed on to the sub query builder and the path resolver created here, so the joins and
   * aliases they register land in the same context.
   */
  private QueryContext context;

  public AggregateQueryBuilder(QueryContext context)
  {
    this.context = context;
  }

  /**
   * Returns a query that counts the rows of query. It counts directly only when there is a current
   * FROM, the context is outer joined and the query is neither distinct nor a union; every other
   * case counts over a sub query.
   */
  public SelectQuery createCountQuery(SelectQuery query)
  {
    SelectQuery countQuery = new SelectQuery();
    SelectQuery targetQuery = null;

    // Count over a sub query unless the query can be counted directly
    if (this.context.getCurrentFrom() == null || !this.context.isOuterJoined() || query.isDistinct() || query.isUnion() || query.isUnionAll())
    {
      // Sub query form: the inner query keeps only the first select column, so query needs at
      // least one, plus its union branches and its distinct and union flags. Duplicates are
      // therefore removed or unions formed before the outer COUNT(*) counts the rows.
      SelectQuery aggregateSubQuery = new SelectQuery();
      aggregateSubQuery.setSelectColumns(new SelectColumns(query.getSelectColumns().get(0)));
      aggregateSubQuery.setSelectQueries(query.getSelectQueries());
      aggregateSubQuery.setDistinct(query.isDistinct());
      aggregateSubQuery.setUnion(query.isUnion());
      aggregateSubQuery.setUnionAll(query.isUnionAll());

      SubQuery subQuery = new SubQuery(aggregateSubQuery);
      subQuery.setAlias(AGGREGATE_ALIAS);

      countQuery.setFrom(new FromClause(subQuery));

      targetQuery = aggregateSubQuery;
    }
    else
    {
      // Direct form: the clauses below go onto the count query itself.
      targetQuery = countQuery;
    }

    // Whichever target was chosen gets the original FROM, joins, filters and grouping, so the
    // count covers the same rows as query.
    targetQuery.setFrom(query.getFrom());
    targetQuery.setJoin(query.getJoin());
    targetQuery.setWhere(query.getWhere());
    targetQuery.setGroupColumns(query.getGroupColumns());
    targetQuery.setHaving(query.getHaving());

    // COUNT(*) always goes on the outer query; in the sub query form it counts the rows that AGGR1
    // returns.
    AggregateExpr aggregateCount = new AggregateExpr(AggregateExpr.AggregateFunction.COUNT, new SelectorLocation("*"));
    countQuery.setSelectColumns(new SelectColumns(aggregateCount));

    return countQuery;
  }

  /**
   * Builds one query per aggregate row definition, in definition order. Each definition maps
   * attribute paths to functions, and each entry becomes one aggregate column. A definition with
   * no entries adds a null to the list, because wrapAggregateQuery returns null for it.
   */
  public List<SelectQuery> createAggregateQueries(SelectQuery query)
  {
    List<SelectQuery> queries = Lists.newArrayList();

    for (Map<String, AggregateFunction> definition : this.context.getSetup().request.getAggregateRowDefinitions())
    {
      // When the query has no columns of its own, as for a union, the columns of its first branch
      // are checked instead; only a null result is rejected, and an empty list passes.
      SelectColumns selectColumns = query.getSelectColumns();

      if (selectColumns == null || selectColumns.size() == 0)
      {
        List<SelectQuery> selectQueries = query.getSelectQueries();

        if (selectQueries != null && selectQueries.size() > 0)
        {
          selectColumns = selectQueries.get(0).getSelectColumns();
        }
      }

      if (selectColumns == null)
      {
        throw new ConnectionBusRuntimeException("Cannot create aggregate query. There are no select columns.");
      }

      SelectColumns aggregateSelectColumns = new SelectColumns();
      // Filled by createAggregateColumn with sub queries for long paths; they are later added to
      // the inner query's columns so that AGGR1 exposes them.
      List<SelectColumn> joinExpressions = Lists.newArrayList();

      for (Map.Entry<String, AggregateFunction> aggregateColumnDefinition : definition.entrySet())
      {
        AggregateExpr.AggregateFunction function = toAggregateFunction(aggregateColumnDefinition.getValue());
        String attribute = aggregateColumnDefinition.getKey();
        AggregateExpr aggregatedExpression = createAggregateColumn(function, attribute, joinExpressions);

        aggregateSelectColumns.addColumns(aggregatedExpression);
      }

      SelectQuery aggregatedQuery = wrapAggregateQuery(query, joinExpressions, aggregateSelectColumns);

      queries.add(aggregatedQuery);
    }

    return queries;
  }

  /**
   * Resolves attribute to the expression the function is applied to. An attribute the query
   * already selects becomes AGGR1.<its unique name>. A path longer than two elements is computed
   * by a joined sub query and referenced as AGGR1.<sub query alias>. Any other path is resolved
   * through a LEFT OUTER join.
   */
  private AggregateExpr createAggregateColumn(AggregateExpr.AggregateFunction function, String attribute, List<SelectColumn> joinExpressions)
  {
    SelectColumn aggregateCriteria = null;
    SelectColumn attributeColumn = this.context.findSelectColumn(attribute);
    if (attributeColumn != null)
    {
      aggregateCriteria = new SelectorLocation(AGGREGATE_ALIAS + "." + attributeColumn.getUniqueName());
    }
    else
    {
      SelectorLocation selectorLocation = new SelectorLocation(attribute);
      selectorLocation.setLocationSplitter(new ColumnPathLocationSplitter(this.context.getCore()));

      // Longer paths are aggregated through a sub query
      if (selectorLocation.size() > 2)
      {
        // The sub query's alias is built from "aggr" plus the join index, e.g. base "aggr3" at
        // join index 3. The sub query is appended to joinExpressions so that the inner query
        // selects it.
        AggregateSubQueryBuilder aggregateSubQueryBuilder = new AggregateSubQueryBuilder(this.context);
        SubQuery subQuery = aggregateSubQueryBuilder.createSubQuery(selectorLocation, function);
        String alias = this.context.getNames().createNumberedAlias("aggr" + this.context.getJoinIndex(), 1);
        subQuery.setAlias(alias);

        joinExpressions.add(subQuery);
        aggregateCriteria = new SelectorLocation(AGGREGATE_ALIAS + "." + subQuery.getAlias());
      }
      else
      {
        // LEFT OUTER keeps rows that have no match on the path, so they stay in the aggregated
        // set.
        ColumnReference columnReference = JoinPathResolver.resolvePath(this.context, selectorLocation, JoinOperator.JoinOperatorType.LEFT_OUTER);
        aggregateCriteria = columnReference.getColumn();
        if (aggregateCriteria instanceof SelectorLocation)
        {
          SelectorLocation selectorLocationCriteria = (SelectorLocation) aggregateCriteria;
          // A two-element location is re-pointed at AGGR1 using its last element; the resolved
          // column object itself is changed.
          if (selectorLocationCriteria.getElements().length == 2)
          {
            selectorLocationCriteria.setName(AGGREGATE_ALIAS + "." + selectorLocationCriteria.getLastElement());
          }
        }
      }
    }

    SelectColumn adjustedCriteria = applyAggregateFunction(aggregateCriteria, function);

    return new AggregateExpr(function, adjustedCriteria);
  }

  /**
   * Adapts the criteria to the function. AVG over a column that is not Float is wrapped in
   * CAST(... AS FLOAT), so the average is taken over floating-point values. COUNT rewrites the
   * location name to "*", which changes the criteria object itself and requires it to be a
   * SelectorLocation. MIN, MAX and SUM pass it through unchanged.
   */
  private SelectColumn applyAggregateFunction(SelectColumn criteria, AggregateExpr.AggregateFunction function)
  {
    SelectColumn result = criteria;

    switch (function)
    {
      case AVG:
        IMetaPrimitive.PrimitiveType columnType = criteria.getPrimitiveType();

        if (!IMetaPrimitive.PrimitiveType.Float.equals(columnType))
        {
          ExtendedFunction castFunction = new ExtendedFunction(ExtendedFunction.FunctionType.CAST);
          castFunction.addItem(criteria);
          castFunction.addItem(DataType.FLOAT);

          result = castFunction;
        }

        break;
      case COUNT:
        // Count all rows instead of the attribute
        ((SelectorLocation) criteria).setName("*");

        break;
    }

    return result;
  }

  /**
   * Returns null when no aggregate columns were built; otherwise returns SELECT <aggregates> FROM
   * (<inner query>) AGGR1.
   */
  private SelectQuery wrapAggregateQuery(SelectQuery query, List<SelectColumn> joinedColumns, SelectColumns aggregateSelectColumns)
  {
    if (aggregateSelectColumns.size() == 0)
    {
      return null;
    }

    SelectQuery aggregateQuery = new SelectQuery();
    aggregateQuery.setSelectColumns(aggregateSelectColumns);

    SelectQuery aggregateSubQuery = buildAggregateSubQuery(query, joinedColumns, aggregateSelectColumns);
    SubQuery subQuery = new SubQuery(aggregateSubQuery);
    subQuery.setAlias(AGGREGATE_ALIAS);

    aggregateQuery.setFrom(new FromClause(subQuery));

    return aggregateQuery;
  }

  /**
   * Builds the inner query the aggregates read from, copying the clauses and the distinct and
   * union flags of originalQuery.
   */
  private SelectQuery buildAggregateSubQuery(SelectQuery originalQuery, List<SelectColumn> joinedColumns, SelectColumns aggregateSelectColumns)
  {
    SelectQuery aggregateQuery = new SelectQuery();

    if (originalQuery.getSelectColumns() == null || originalQuery.getSelectColumns().size() <= 0)
    {
      // A query without columns of its own is a union container, so each branch is rebuilt
      // recursively with the same joined columns and aggregates.
      List<SelectQuery> aggregateQueries = Lists.newArrayList();
      for (SelectQuery subQuery : originalQuery.getSelectQueries())
      {
        SelectQuery aggregateSubQuery = buildAggregateSubQuery(subQuery, joinedColumns, aggregateSelectColumns);
        aggregateQueries.add(aggregateSubQuery);
      }

      aggregateQuery.setSelectQueries(aggregateQueries);
    }
    else if (joinedColumns.size() != 0 || aggregateSelectColumns.size() != 1 || !AggregateExpr.AggregateFunction.COUNT.equals(((AggregateExpr) aggregateSelectColumns.get(0)).getAggregateFunction()))
    {
      // This branch runs when there are joined sub queries, more than one aggregate, or a single
      // aggregate other than COUNT. All original columns are kept (cloned) and the joined sub
      // queries are added, because the outer aggregates may refer to any of them through AGGR1.
      SelectColumns aggregateQueryColumns = originalQuery.getSelectColumns().clone();
      if (joinedColumns.size() > 0)
      {
        aggregateQueryColumns.addColumns(joinedColumns.toArray(new SelectColumn[joinedColumns.size()]));
      }

      aggregateQuery.setSelectColumns(aggregateQueryColumns);
    }
    else
    {
      // A single count only needs the first column
      SelectColumns aggregateQueryColumns = new SelectColumns(originalQuery.getSelectColumns().get(0));
      // COUNT was rewritten to count rows, so no column values are read and the narrowest
      // selection is enough.
      aggregateQuery.setSelectColumns(aggregateQueryColumns);
    }

    aggregateQuery.setFrom(originalQuery.getFrom());
    aggregateQuery.setJoin(originalQuery.getJoin());
    aggregateQuery.setWhere(originalQuery.getWhere());
    aggregateQuery.setGroupColumns(originalQuery.getGroupColumns());
    aggregateQuery.setHaving(originalQuery.getHaving());

    aggregateQuery.setDistinct(originalQuery.isDistinct());
    aggregateQuery.setUnion(originalQuery.isUnion());
    aggregateQuery.setUnionAll(originalQuery.isUnionAll());

    return aggregateQuery;
  }

  /**
   * Maps the request's aggregate enum onto the query model's enum; a value outside the five cases
   * reaches the exception.
   */
  private static AggregateExpr.AggregateFunction toAggregateFunction(AggregateFunction function)
  {
    switch (function)
    {
      case AVG:
        return AggregateExpr.AggregateFunction.AVG;

      case COUNT:
        return AggregateExpr.AggregateFunction.COUNT;

      case MAX:
        return AggregateExpr.AggregateFunction.MAX;

      case MIN:
        return AggregateExpr.AggregateFunction.MIN;

      case SUM:
        return AggregateExpr.AggregateFunction.SUM;
    }

    throw new ConnectionBusRuntimeException("Unknown aggregate function: '" + function + "'.");
  }
}

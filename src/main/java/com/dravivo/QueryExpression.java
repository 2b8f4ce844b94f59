package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * A SELECT query: columns, FROM items, joins, WHERE, GROUP BY, HAVING, ORDER BY and paging; or a
 * UNION of sub queries, which share the ORDER BY and paging of the union.
 */
public class QueryExpression {
  private boolean distinct;
  private ExpressionList columns;
  private SelectItemList from;
  private FromClause joins;
  private CompoundCondition where;
  private ExpressionList groupBy;
  private CompoundCondition having;
  private OrderBy orderBy;
  private long limit;
  private long offset;
  private String resultTableName;
  private int queryTimeout;
  private boolean union;
  private boolean unionAll;
  private List<QueryExpression> subQueries = new ArrayList<QueryExpression>();
  private ComparisonCondition keyCondition;
  private ParameterMapImpl parameters;

  public QueryExpression() {
  }

  public boolean isDistinct() {
    return distinct;
  }

  public void setDistinct(boolean distinct) {
    this.distinct = distinct;
  }

  public ExpressionList getColumns() {
    return columns;
  }

  public void setColumns(ExpressionList columns) {
    this.columns = columns;
  }

  public SelectItemList getFrom() {
    return from;
  }

  public void setFrom(SelectItemList from) {
    this.from = from;
  }

  /**
   * Adds a table to the FROM items.
   */
  public void addFromTable(String tableName) {
    if (from == null) {
      from = new SelectItemList();
    }
    from.addItems(new TableName(tableName));
  }

  public FromClause getJoins() {
    return joins;
  }

  public void setJoins(FromClause joins) {
    this.joins = joins;
  }

  public void addJoin(Join join) {
    if (joins == null) {
      joins = new FromClause();
    }
    joins.addItems(join);
  }

  public CompoundCondition getWhere() {
    return where;
  }

  public void setWhere(CompoundCondition where) {
    this.where = where;
  }

  /**
   * Adds a condition to WHERE with AND.
   */
  public void addWhereCondition(ConditionExpression condition) {
    if (where == null) {
      where = new CompoundCondition(CompoundCondition.BooleanOperator.AND);
    } else if (where.getBooleanOperator() != CompoundCondition.BooleanOperator.AND || where.isNegated()) {
      where = new CompoundCondition(CompoundCondition.BooleanOperator.AND).add(where);
    }
    where.add(condition);
  }

  public ExpressionList getGroupBy() {
    return groupBy;
  }

  public void setGroupBy(ExpressionList groupBy) {
    this.groupBy = groupBy;
  }

  public CompoundCondition getHaving() {
    return having;
  }

  public void setHaving(CompoundCondition having) {
    this.having = having;
  }

  public OrderBy getOrderBy() {
    return orderBy;
  }

  public void setOrderBy(OrderBy orderBy) {
    this.orderBy = orderBy;
  }

  /** @return the maximum number of rows, 0 for no limit */
  public long getLimit() {
    return limit;
  }

  public void setLimit(long limit) {
    this.limit = limit;
  }

  /** @return the number of rows to skip, 0 for none */
  public long getOffset() {
    return offset;
  }

  public void setOffset(long offset) {
    this.offset = offset;
  }

  /** @return the name for the table that holds the result */
  public String getResultTableName() {
    return resultTableName;
  }

  public void setResultTableName(String resultTableName) {
    this.resultTableName = resultTableName;
  }

  /** @return the query timeout in seconds, 0 for none */
  public int getQueryTimeout() {
    return queryTimeout;
  }

  public boolean isUnion() {
    return union;
  }

  public void setUnion(boolean union) {
    this.union = union;
  }

  /**
   * For a part of a union: whether it is joined with UNION ALL.
   */
  public boolean isUnionAll() {
    return unionAll;
  }

  public void setUnionAll(boolean unionAll) {
    this.unionAll = unionAll;
  }

  public List<QueryExpression> getSubQueries() {
    return subQueries;
  }

  public void setSubQueries(List<QueryExpression> subQueries) {
    this.subQueries = subQueries;
  }

  /**
   * Adds a part and makes this query a union; the parts of a union added here are added one by one.
   */
  public void addSubQuery(QueryExpression subQuery) {
    if (subQuery.isUnion() && !subQuery.getSubQueries().isEmpty()) {
      subQueries.addAll(subQuery.getSubQueries());
    } else {
      subQueries.add(subQuery);
    }
    union = true;
  }

  /**
   * @return the condition "key IN (ids)" that selects the rows by their ids, or null
   */
  public ComparisonCondition getKeyCondition() {
    return keyCondition;
  }

  public void setKeyCondition(ComparisonCondition keyCondition) {
    this.keyCondition = keyCondition;
  }

  /**
   * Creates the key condition "column IN (ids)" for this query; its ids are set with
   * {@link #setKeyNumbers(List)}.
   */
  public ComparisonCondition createKeyCondition(SelectColumn column) {
    keyCondition = new ComparisonCondition(ComparisonCondition.ComparisonOperator.IN, column, new ListValue<ObjectValue>());
    return keyCondition;
  }

  /**
   * Sets the ids of the key condition; each id is a parameter of the statement.
   */
  public void setKeyNumbers(List<Long> ids) {
    if (keyCondition == null) {
      // a union with one part per id: each part gets its own id
      if (subQueries.size() != ids.size()) {
        throw new ConnectionBusRuntimeException("No key values needed for this query.");
      }
      for (int i = 0; i < subQueries.size(); i++) {
        subQueries.get(i).setKeyNumbers(java.util.Collections.singletonList(ids.get(i)));
      }
      return;
    }
    ListValue<ObjectValue> values = new ListValue<ObjectValue>(ids.size());
    for (Long id : ids) {
      values.add(ObjectValue.ofValue(id));
    }
    keyCondition.setRight(values);
  }

  public ParameterMapImpl getParameters() {
    return parameters;
  }

  public void setParameters(ParameterMapImpl parameters) {
    this.parameters = parameters;
  }

  /**
   * @return the value of the named parameter, or null when the query has no such parameter
   */
  public ParameterValue findParameter(String name) {
    return parameters != null ? parameters.getParameter(name) : null;
  }

  /**
   * Sets the query timeout in seconds, 0 for none.
   */
  public void setQueryTimeout(int queryTimeout) {
    this.queryTimeout = queryTimeout;
  }

  /**
   * Sets the ids of the key condition from an array; each id is a parameter of the statement.
   */
  public void setKeyIds(long[] ids) {
    List<Long> numbers = new ArrayList<Long>(ids.length);
    for (long id : ids) {
      numbers.add(id);
    }
    setKeyNumbers(numbers);
  }

  /**
   * @return a deep copy of this query; its key condition is the copy of this query's key condition
   */
  public QueryExpression copy() {
    QueryExpression result = new QueryExpression();
    result.distinct = distinct;
    if (columns != null) result.columns = columns.copy();
    if (from != null) result.from = from.copy();
    if (joins != null) result.joins = joins.copy();
    if (where != null) result.where = where.copyCollecting(this, result);
    if (groupBy != null) result.groupBy = groupBy.copy();
    if (having != null) result.having = having.copyCollecting(this, result);
    if (orderBy != null) result.orderBy = orderBy.copy();
    result.limit = limit;
    result.offset = offset;
    result.resultTableName = resultTableName;
    result.queryTimeout = queryTimeout;
    result.union = union;
    result.unionAll = unionAll;
    for (QueryExpression subQuery : subQueries) {
      result.subQueries.add(subQuery.copy());
    }
    if (keyCondition != null && result.keyCondition == null) {
      result.keyCondition = keyCondition.copy();
    }
    result.parameters = parameters;
    return result;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    if (union) {
      boolean first = true;
      for (QueryExpression part : subQueries) {
        if (!first) {
          result.append(part.isUnionAll() ? " UNION ALL " : " UNION ");
        }
        first = false;
        result.append(part);
      }
    } else {
      result.append("SELECT ");
      if (distinct) result.append("DISTINCT ");
      if (columns != null) result.append(columns);
      if (from != null) result.append(" FROM ").append(from);
      if (joins != null) result.append(' ').append(joins);
      if (where != null && !where.getConditions().isEmpty()) result.append(" WHERE ").append(where);
      if (groupBy != null && groupBy.size() > 0) result.append(" GROUP BY ").append(groupBy);
      if (having != null && !having.getConditions().isEmpty()) result.append(" HAVING ").append(having);
    }
    if (orderBy != null && orderBy.size() > 0) result.append(" ORDER BY ").append(orderBy);
    if (limit > 0) result.append(" LIMIT ").append(limit);
    if (offset > 0) result.append(" OFFSET ").append(offset);
    return result.toString();
  }
}

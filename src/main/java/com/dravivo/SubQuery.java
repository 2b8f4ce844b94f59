package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Set;

/**
 * A query used inside another one: as a value (x IN (SELECT ...)), or as a table in the FROM
 * clause, where its alias names it.
 */
public class SubQuery implements Expression, NamedItem, Cloneable {
  private QueryExpression query;
  private String alias;
  private Expression.Operator operator;

  public SubQuery(QueryExpression query) {
    this.query = query;
  }

  public QueryExpression getQuery() {
    return query;
  }

  public void setQuery(QueryExpression query) {
    this.query = query;
  }

  @Override
  public String getName() {
    return alias;
  }

  @Override
  public String getAlias() {
    return alias;
  }

  @Override
  public void setAlias(String alias) {
    this.alias = alias;
  }

  @Override
  public Expression.Operator getOperator() {
    return operator;
  }

  @Override
  public void setOperator(Expression.Operator operator) {
    this.operator = operator;
  }

  /**
   * @return the type of the only column of the query, or null when it has none or several
   */
  @Override
  public IMetaPrimitive.PrimitiveType getPrimitiveType() {
    if (query != null && query.getColumns() != null && query.getColumns().size() == 1) {
      return query.getColumns().get(0).getPrimitiveType();
    }
    return null;
  }

  /**
   * The members of a sub query belong to its own scope, so it adds none to the outer query.
   */
  @Override
  public Set<AssociationReference> getMembers() {
    return EMPTY_MEMBERS;
  }

  /**
   * The copy shares the query.
   */
  @Override
  public SubQuery copy() {
    SubQuery result = new SubQuery(query);
    result.alias = alias;
    result.operator = operator;
    return result;
  }

  @Override
  public String toString() {
    String result = "(" + query + ")";
    if (operator != null) {
      result = operator.toString() + result;
    }
    if (alias != null && !alias.isEmpty()) {
      result += " " + alias;
    }
    return result;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}

package com.dravivo;

import java.util.Set;

/**
 * Base class of the constant values in a query (strings, numbers, dates, ids, lists, parameters).
 * A literal has no members, and carries an optional alias and an optional sign operator.
 */
public abstract class Literal implements Expression, Cloneable {
  private String alias;
  private Expression.Operator operator;

  protected Literal() {
  }

  /**
   * Writes the SQL text of this literal.
   */
  protected abstract void appendTo(StringBuilder stringbuilder);

  /**
   * @return the SQL text of this literal
   */
  public abstract String getText();

  @Override
  public abstract Literal copy();

  /**
   * Copies the alias and the operator into the given literal.
   */
  protected void copyTo(Literal result) {
    result.alias = this.alias;
    result.operator = this.operator;
  }

  @Override
  public String getName() {
    return getText();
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

  @Override
  public Set<AssociationReference> getMembers() {
    return EMPTY_MEMBERS;
  }

  /**
   * Literals of the same class are equal when alias and operator are; subclasses add their value.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    Literal other = (Literal) obj;
    if (alias == null ? other.alias != null : !alias.equals(other.alias)) return false;
    return operator == other.operator;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = getClass().hashCode();
    result = prime * result + ((alias == null) ? 0 : alias.hashCode());
    result = prime * result + ((operator == null) ? 0 : operator.hashCode());
    return result;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    if (operator != null) {
      result.append(operator.toString());
    }
    appendTo(result);
    if (alias != null && !alias.isEmpty()) {
      result.append(" AS ").append(alias);
    }
    return result.toString();
  }
}

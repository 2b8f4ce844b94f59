/*
 * Base for boolean conditions. The name, alias, operator and primitive-type accessors of
 * Expression answer null or ignore writes, and copy and clone delegate to the abstract duplicate.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * Expression that is also a conditional expression.
 * 
 */
public abstract class ConditionExpression implements Expression {
  
  @Override
  public String getAlias() {
    return null;
  }

  @Override
  public Operator getOperator() {
    return null;
  }

  @Override
  public IMetaPrimitive.PrimitiveType getPrimitiveType() {
    return null;
  }

  @Override
  public String getName() {
    return null;
  }

  public abstract ConditionExpression duplicate();

  public abstract void setNegated(boolean negated);

  /**
   * Writes are dropped, so a condition never carries an alias or an operator of its own.
   */
  @Override
  public void setAlias(String alias) {
    // Ignore
  }

  @Override
  public void setOperator(Operator operator) {
    // Ignore
  }

  public abstract boolean isNegated();
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    return duplicate();
  }

  @Override
  public Expression copy() {
    return duplicate();
  }

}

/*
 * Represents TRUE and FALSE as two shared instances, reached only through getTrue, getFalse or of.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * The constants TRUE and FALSE. Both are shared instances, so copy returns the instance itself.
 */
public class BooleanLiteral extends Literal {
  private static final BooleanLiteral TRUE = new BooleanLiteral(true);
  private static final BooleanLiteral FALSE = new BooleanLiteral(false);

  private final boolean value;

  private BooleanLiteral(boolean value) {
    super();
    this.value = value;
  }

  public static BooleanLiteral getTrue() {
    return TRUE;
  }

  public static BooleanLiteral getFalse() {
    return FALSE;
  }

  public static BooleanLiteral of(boolean value) {
    return value ? TRUE : FALSE;
  }

  public boolean getValue() {
    return value;
  }

  @Override
  protected void appendTo(StringBuilder stringbuilder) {
    stringbuilder.append(getText());
  }

  @Override
  public String getText() {
    return value ? "TRUE" : "FALSE";
  }

  /**
   * Returning this keeps the sharing; setAlias and setOperator throw, so alias and operator keep
   * their base-class null.
   */
  @Override
  public BooleanLiteral copy() {
    return this;
  }

  @Override
  public void setAlias(String alias) {
    // An alias set here would change every query that holds this shared instance.
    throw new UnsupportedOperationException("Shared literal");
  }

  @Override
  public void setOperator(Expression.Operator operator) {
    throw new UnsupportedOperationException("Shared literal");
  }

  @Override
  public boolean equals(Object obj) {
    // Compares only the value, not alias or operator as Literal.equals does.
    return (obj instanceof BooleanLiteral) && ((BooleanLiteral) obj).value == value;
  }

  @Override
  public int hashCode() {
    // 1231 and 1237 are what Boolean.hashCode gives for true and false.
    return value ? 1231 : 1237;
  }

  @Override
  public IMetaPrimitive.PrimitiveType getPrimitiveType() {
    return IMetaPrimitive.PrimitiveType.Boolean;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}

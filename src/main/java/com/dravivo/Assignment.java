package com.dravivo;

/**
 * One "column = value" of an UPDATE, or one column with its value in an INSERT.
 */
public class Assignment implements Cloneable
{
  private SelectColumn column;
  private Expression value;

  /**
   * A column without value, for an INSERT whose values come from a query.
   */
  public Assignment(SelectColumn column)
  {
    this(column, null);
  }

  public Assignment(SelectColumn column, Expression value)
  {
    this.column = column;
    this.value = value;
  }

  public SelectColumn getColumn()
  {
    return column;
  }

  public Expression getValue()
  {
    return value;
  }

  public Assignment copy()
  {
    return new Assignment(column == null ? null : column.copyColumn(), value == null ? null : value.copy());
  }

  @Override
  public String toString()
  {
    return column + " = " + value;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return copy();
  }
}

package com.dravivo;

/**
 * Object for keeping table references of tables in the 'FROM' clause.
 */
public class TableName extends ColumnSource implements NamedItem, Cloneable
{
  /* Constructors */
  public TableName(String name)
  {
    super(name,new NameResolver());
  }

  public TableName(String name, String alias)
  {
    super(name, alias,new NameResolver());
  }

  /**
   * @return the table name as given, without alias
   */
  public String getTableName()
  {
    return getName2();
  }

  /* Copy and clone implementation */

  public TableName copyTable()
  {
    return (TableName) super.copyReference();
  }

  @Override
  public ColumnSource copyReference()
  {
    return copyTable();
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return copyTable();
  }

  @Override
  public NamedItem copy()
  {
    return copyTable();
  }
}

package com.dravivo;

/**
 * Object for keeping table references of tables in the 'FROM' clause.
 */
public class TableName extends ColumnSource implements NamedItem, Cloneable
{
  /* Constructors */
  public TableName(String name)
  {
    super(name,new TableProperties());
  }

  public TableName(String name, String alias)
  {
    super(name, alias,new TableProperties());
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

  /**
   * @return the meta object the table stands for: the last step of its path
   */
  @Override
  public String getObjectName()
  {
    return getLastColumn();
  }

  /**
   * @return the name that a longer path through this table starts from: the alias, or else the
   *         name as given
   */
  public String getPrefix()
  {
    return (getAlias() != null && !getAlias().isEmpty()) ? getAlias() : getFullName();
  }

  /**
   * @return the last step of the table's path, as in "Module.Customer" for
   *         "o/Module.Order_Customer/Module.Customer"
   */
  public String getSuffix()
  {
    String path = getFullName();
    return path.substring(path.lastIndexOf('/') + 1);
  }
}

/*
 * Holds a DELETE statement as a target table plus an optional compound condition, renders it as
 * "DELETE FROM t WHERE ...", and compares and copies by those two fields.
 */
package com.dravivo;

public class DeleteStatement implements Cloneable
{
  private TableName table;
  private CompoundCondition where;

  public DeleteStatement copy()
  {
    // Copies the table and the condition through their own copy methods, so the new statement can
    // be changed independently; parts that are null stay null.
    DeleteStatement result = new DeleteStatement();

    if (table != null)
    {
      result.table = table.copyTable();
    }
    if (where != null)
    {
      result.where = where.copy();
    }

    return result;
  }

  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();

    result.append("DELETE FROM ");
    // With no table the text is just "DELETE FROM "; the WHERE part is added only when a condition
    // is set.
    if (table != null)
    {
      result.append(table);
    }
    if (where != null)
    {
      result.append(" WHERE ");
      result.append(where);
    }

    return result.toString();
  }

  /* Object overrides */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Uses the same fields as equals and hashes null as 0, so equal statements hash alike.
    result = prime * result + ((table == null) ? 0 : table.hashCode());
    result = prime * result + ((where == null) ? 0 : where.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    DeleteStatement other = (DeleteStatement) obj;
    if (table == null)
    {
      if (other.table != null)
      {
        return false;
      }
    }
    else if (!table.equals(other.table))
    {
      return false;
    }
    if (where == null)
    {
      if (other.where != null)
      {
        return false;
      }
    }
    else if (!where.equals(other.where))
    {
      return false;
    }
    return true;
  }

  /* Getters/Setters */

  public TableName getTable()
  {
    return table;
  }

  public void setTable(TableName table)
  {
    this.table = table;
  }

  public CompoundCondition getWhere()
  {
    return where;
  }

  public void setWhere(CompoundCondition where)
  {
    this.where = where;
  }

  /* Clone implementation */

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // Delegates to copy rather than super.clone, so the per-field copy above applies.
    return copy();
  }
}

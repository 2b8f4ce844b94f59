package com.dravivo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FromClause implements Cloneable, Iterable<Join>
{
  private List<Join> items;

  public FromClause()
  {
    items = new ArrayList<>();
  }

  public FromClause(Join... joins)
  {
    List<Join> result = new ArrayList<>(joins.length);
    for (Join j : joins)
    {
      result.add(j);
    }

    items = result;
  }

  public void addItems(Join... joins)
  {
    for (Join j : joins)
    {
      items.add(j);
    }
  }

  public List<Join> getItems()
  {
    return items;
  }

  /**
   * Returns the number of joins.
   * @return the number of joins
   */
  public int size()
  {
    return items.size();
  }

  /**
   * Returns an iterator over the joins of this from clause.
   */
  @Override
  public Iterator<Join> iterator()
  {
    return items.iterator();
  }
  
  /**
   * Returns true if this from clause contains the specified join.
   * @param join the join to check for
   * @return true if this from clause contains the specified join
   */
  public boolean containsItem(Join join)
  {
    return items.contains(join);
  }

  /**
   * Returns true if this from clause contains a join with the specified table.
   * @param table the table to check for
   * @return true if this from clause contains a join with the specified table
   */
  public boolean containsTable(TableName table)
  {
    // An aliased join matches only on alias. A join without an alias matches on table name, and
    // would throw if that name is null.
    if (items.size() > 0 && table != null)
    {
      for (Join join : items)
      {
        if (join.getFrom() != null)
        {
          TableName t = join.getFrom();
          if (t.alias != null)
          {
            if (t.alias.equals(table.alias))
            {
              return true;
            }
          }
          else if (t.getFullName().equals(table.getFullName()))
          {
            return true;
          }
        }
      }
    }
    
    return false;
  }
  
  /**
   * Removes the specified join from this from clause.
   * @param join the join to be removed
   * @return true if this from clause contained the specified join
   */
  public boolean removeItem(Join join)
  {
    return items.remove(join);
  }

  /* Object overrides */

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((items == null) ? 0 : items.hashCode());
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
    FromClause other = (FromClause) obj;
    if (items == null)
    {
      if (other.items != null)
      {
        return false;
      }
    }
    else if (!items.equals(other.items))
    {
      return false;
    }
    return true;
  }

  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();
    // Joins are joined with no separator, so each Join's text must carry its own spacing.
    for (Join item : items)
    {
      result.append(item.toString());
    }

    return result.toString();
  }

  /* Clone and copy implementation */

  public FromClause copy()
  {
    // Only the array is cloned; the Join objects are shared with the original.
    Join[] clonedItems = items.toArray(new Join[items.size()]).clone();
    return new FromClause(clonedItems);
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return copy();
  }
}

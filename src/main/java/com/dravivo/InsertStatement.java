/*
 * Holds an INSERT as a target table, an assignment list that starts out empty, and an optional
 * source query, with fluent setters for building it. It renders as "INSERT INTO t (c1, c2) values
 * (v1, v2)", followed by the source when one is set. copy, equals and hashCode consider only the
 * table and the assignments.
 */
package com.dravivo;

public class InsertStatement implements Cloneable
{
  private TableName table;
  private InsertAssignmentList assignments = new InsertAssignmentList();
  private QueryExpression source;

  public void addAssignment(Assignment value)
  {
    assignments.addItem(value);
  }

  /**
   * Adds an assignment built from the column alone, which lists a target column; returns this for
   * chaining.
   */
  public InsertStatement addColumn(String column)
  {
    this.assignments.addItem(new Assignment(new SelectColumn(column)));
    return this;
  }

  public InsertStatement copy()
  {
    // The table and assignments are copied through their own copy methods; the source is not set
    // on the copy.
    InsertStatement result = new InsertStatement();

    if (table != null)
    {
      result.table = table.copyTable();
    }
    if (assignments != null)
    {
      result.assignments = assignments.copyAssignments();
    }

    return result;
  }

  /* Object overrides */

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((assignments == null) ? 0 : assignments.hashCode());
    result = prime * result + ((table == null) ? 0 : table.hashCode());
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
    InsertStatement other = (InsertStatement) obj;
    // Null-safe on both fields; the source is not compared.
    if (assignments == null)
    {
      if (other.assignments != null)
      {
        return false;
      }
    }
    else if (!assignments.equals(other.assignments))
    {
      return false;
    }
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
    return true;
  }

  @Override
  public String toString()
  {
    // Renders "INSERT INTO t (c1, c2) values (v1, v2)". A source query, if set, follows the
    // assignments.
    StringBuilder result = new StringBuilder();

    result.append("INSERT INTO ");
    if (table != null)
    {
      result.append(table);
    }
    if (assignments != null)
    {
      result.append(" ");
      result.append(assignments);
    }
    if (source != null)
    {
      result.append(" ");
      result.append(source);
    }

    return result.toString();
  }

  public TableName getTable()
  {
    return table;
  }

  public InsertStatement setTable(TableName table)
  {
    this.table = table;
    return this;
  }

  /**
   * Wraps the name in a new TableName that has no alias.
   */
  public InsertStatement setTableName(String name)
  {
    return setTable(new TableName(name));
  }

  public InsertAssignmentList getAssignments()
  {
    return assignments;
  }

  public final InsertStatement setSource(QueryExpression source)
  {
    this.source = source;
    return this;
  }

  public final QueryExpression getSource()
  {
    return source;
  }

  /* Clone implementation */

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return copy();
  }
}

/*
 * Builds an UPDATE statement in memory and renders it as SQL text through toString. Assignments
 * accumulate through the chaining addAssignment overloads.
 */
package com.dravivo;

/**
 * An UPDATE statement: a table, its assignments and an optional WHERE clause.
 */
public class UpdateQuery implements Cloneable
{
  private TableName table;
  /**
   * Starts empty, so an UpdateQuery renders an empty SET until something is added; setAssignments
   * replaces the whole list.
   */
  private Assignments assignments = new Assignments();
  private CompoundCondition where;

  public UpdateQuery(TableName table)
  {
    this.table = table;
  }

  public UpdateQuery(String tableName)
  {
    this(new TableName(tableName));
  }

  public TableName getTable()
  {
    return table;
  }

  public Assignments getAssignments()
  {
    return assignments;
  }

  public void setAssignments(Assignments assignments)
  {
    this.assignments = assignments;
  }

  public UpdateQuery addAssignment(Assignment assignment)
  {
    assignments.add(assignment);
    return this;
  }

  public UpdateQuery addAssignment(String column, Expression value)
  {
    // The column text goes through SelectColumn, so a qualified name such as "t1.Name" keeps both
    // parts.
    assignments.add(new Assignment(new SelectColumn(column), value));
    return this;
  }

  public CompoundCondition getWhere()
  {
    return where;
  }

  public void setWhere(CompoundCondition where)
  {
    this.where = where;
  }

  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder("UPDATE ").append(table).append(" SET ").append(assignments);
    // A null WHERE and a WHERE with no conditions both omit the clause, and the statement then
    // updates every row of the table.
    if (where != null && !where.getConditions().isEmpty())
    {
      result.append(" WHERE ").append(where);
    }
    return result.toString();
  }
}

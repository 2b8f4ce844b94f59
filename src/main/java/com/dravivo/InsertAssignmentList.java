/*
 * Assignment list for INSERT statements that renders column names and values as two parallel
 * lists, e.g. "(a, b) values (1, 2)", and keeps its own type when copied.
 */
package com.dravivo;

public class InsertAssignmentList extends Assignments
{
  public InsertAssignmentList copyAssignments()
  {
    // Passing a fresh InsertAssignmentList to copyInto keeps copies of this type, so the INSERT
    // rendering survives copying.
    return super.copyInto(new InsertAssignmentList());
  }

  /* Object overrides */
  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();
    // An empty list renders as the empty string.
    if (getCount() > 0)
    {
      result.append("(");
      boolean first = true;
      for (Assignment entry : this)
      {
        if (!first)
        {
          result.append(", ");
        }
        else
        {
          first = false;
        }
        result.append(entry.getColumn());
      }
      result.append(") values (");

      // Second pass over the same entries, so values line up with their columns by position.
      first = true;
      for (Assignment entry : this)
      {
        if (!first)
        {
          result.append(", ");
        }
        else
        {
          first = false;
        }
        
        result.append(entry.getValue());
      }

      result.append(")");
    }
    return result.toString();
  }

  /* Copy and clone implementation */

  @Override
  public Assignments copy()
  {
    return copyAssignments();
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return copyAssignments();
  }
}

/*
 * Holds the SET list of an update as Assignment objects in the order they are added; copies are
 * deep, one Assignment.copy per item.
 */
package com.dravivo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The assignments of an UPDATE (the SET list), in their order.
 */
public class Assignments implements Cloneable, Iterable<Assignment>
{
  private final List<Assignment> items = new ArrayList<Assignment>();

  public Assignments()
  {
  }

  public Assignments(Assignment... assignments)
  {
    for (Assignment assignment : assignments)
    {
      items.add(assignment);
    }
  }

  /**
   * add, addItem and addAssignment each append at the end and accept null or duplicates.
   */
  public void add(Assignment assignment)
  {
    items.add(assignment);
  }

  public void addItem(Assignment assignment)
  {
    items.add(assignment);
  }

  public void addAssignment(Assignment assignment)
  {
    items.add(assignment);
  }

  public int getCount()
  {
    return items.size();
  }

  @Override
  public Iterator<Assignment> iterator()
  {
    return items.iterator();
  }

  /**
   * Copies each assignment into the given list and returns it.
   */
  protected <T extends Assignments> T copyInto(T result)
  {
    // The result shares no Assignment with this list; T lets a subclass pass its own empty
    // instance and get it back typed.
    for (Assignment assignment : items)
    {
      result.addItem(assignment.copy());
    }
    return result;
  }

  public Assignments copy()
  {
    return copyInto(new Assignments());
  }

  @Override
  public String toString()
  {
    // Joins with ", ": two items give "a = 1, b = 2", none gives "".
    StringBuilder result = new StringBuilder();
    boolean first = true;
    for (Assignment assignment : items)
    {
      if (!first)
      {
        result.append(", ");
      }
      first = false;
      result.append(assignment);
    }
    return result.toString();
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return copy();
  }
}

/*
 * Ordered list of named items, rendered comma-separated and compared by its contents. copy builds
 * a new list holding each item's own copy, so the copied items can be changed without touching the
 * original's.
 */
package com.dravivo;

import java.util.ArrayList;
import java.util.List;

public class SelectItemList implements Cloneable
{
  private List<NamedItem> items;

  public SelectItemList()
  {
    items = new ArrayList<NamedItem>();
  }

  /**
   * Keeps the given items in order; each is stored as given, not copied.
   */
  public SelectItemList(NamedItem... namedItems)
  {
    List<NamedItem> result = new ArrayList<>();
    for (NamedItem ni : namedItems)
    {
      result.add(ni);
    }

    items = result;
  }

  public void addItems(NamedItem... namedItems)
  {
    for (NamedItem ni : namedItems)
    {
      items.add(ni);
    }
  }

  /**
   * Returns the live list; changes made through it, such as renaming its first table, act on this
   * list directly.
   */
  public List<NamedItem> getItems()
  {
    return items;
  }

  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();

    int i = 0;
    for (NamedItem ni : items)
    {
      // Adds a comma before every item but the first: items a, b, c give "a, b, c", and an empty
      // list gives "".
      if (i++ != 0)
      {
        result.append(", ");
      }

      result.append(ni.toString());
    }

    return result.toString();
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
    SelectItemList other = (SelectItemList) obj;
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

  /* Clone and copy implementation */

  public SelectItemList copy()
  {
    SelectItemList result = new SelectItemList();

    for (NamedItem item : items)
    {
      // Copies each item through NamedItem.copy, unlike the constructor, which stores the items as
      // given.
      result.items.add(item.copy());
    }

    return result;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return copy();
  }
}

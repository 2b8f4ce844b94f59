/*
 * Holds a list of literals that prints as one comma-separated literal. The backing list is created
 * lazily, so size, iterator and appendTo each treat a missing list as empty, while equals does
 * not.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.iterators.EmptyIterator;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Expression that is just a collection of other expressions.
 * 
 */
public class ListValue<T extends Literal> extends Literal implements Iterable<T> {
  /**
   * Stays null until the first add or the capacity constructor creates it.
   */
  private List<T> items = null;

  public ListValue() {
    super();
  }
  
  public ListValue(int initialCapacity) {
    super();
    this.items = new ArrayList<T>(initialCapacity);
  }
  
  /**
   * @return the items
   */
  public List<T> getItems() {
    return items;
  }

  /**
   * @return the number of items in this list
   */
  public int size() {
    return items == null ? 0 : items.size();
  }
  
  /**
   * Adds a new item.
   * 
   * @param expression
   *          the item to add
   */
  public void add(T expression) {
    List<T> list = this.items;
    if (list == null) {
      list = new ArrayList<T>();
      this.items = list;
    }
    list.add(expression);
  }

  /**
   * @see com.dravivo.Expression#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    boolean equals = super.equals(obj);
    if (obj instanceof ListValue) {
      ListValue that = (ListValue) obj;
      // A null list and an empty list compare as different here, although both have size 0.
      if (!ObjectUtils.equals(this.items, that.items)) {
        equals = false;
      }
    }
    return equals;
  }

  /**
   * @see com.dravivo.Literal#appendTo(java.lang.StringBuilder)
   */
  @Override
  public void appendTo(StringBuilder stringbuilder) {
    // Items are joined with ", "; for example, items 1 and 'a' give 1, 'a'. With no items, nothing
    // is appended.
    if (items != null && items.size() > 0) {
      boolean first = true;
      for (Literal exp : items) {
        if(!first) {
          stringbuilder.append(", ");
        } else {
          first = false;
        }
        stringbuilder.append(exp.toString());
      }
    }
  }

  @Override
  public String getText() {
      final StringBuilder result = new StringBuilder();
      appendTo(result);
      return result.toString();
  }

  /**
   * @return a copy of this expression
   */
  @Override
  public ListValue<T> copy() {
    // Each item is copied through its own copy method; a null list stays null in the copy.
    ListValue result = new ListValue();
    if (items != null) {
      result.items = new ArrayList<T>();
      for (Literal expression : this) {
        T copy = (T) expression.copy();
        result.items.add(copy);
      }
    }
    copyTo(result);
    return result;
  }

  @Override
  public Iterator<T> iterator() {
    // With no list yet, the shared empty iterator is returned instead of creating one.
    return items == null ? EmptyIterator.INSTANCE : items.iterator();
  }

  @Override
  public IMetaPrimitive.PrimitiveType getPrimitiveType() {
    return null;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }

}

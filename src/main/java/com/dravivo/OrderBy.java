package com.dravivo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.iterators.EmptyIterator;

/**
 * Represents an ORDER BY clause in a query.
 * Basically, it's just an ordered list of expressions
 * plus a sort specification (ASC or DESC).
 */
public class OrderBy implements Cloneable, Iterable<OrderItem> {

    /** The list of expressions. */
    private List<OrderItem> items;

    /**
     * Instantiates a new orderby clause.
     */
    public OrderBy() {
        items = new ArrayList<OrderItem>();
    }

    /**
     * Adds the order item, as item{@code colName ASC}.
     * @param orderBy the order item (column)
     */
    public void addItem(SelectColumn orderBy) {
        // The item starts with the default ASCENDING direction.
        this.addItem(new OrderItem(orderBy));
    }

    /**
     * Adds an order item.
     * @param orderBy the order item (column, expression)
     */
    public void addItem(OrderItem orderBy) {
        items.add(orderBy);
    }

    /**
     * Returns the requested order item in the list.
     * @param i the index to look up
     * @return the orderby item at index position i
     */
    public OrderItem getItem(int i) {
        return items.get(i);
    }

    /**
     * Returns the length of the orderby list.
     * @return number of order items
     */
    public int size() {
        return items.size();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((items == null) ? 0 : items.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OrderBy other = (OrderBy) obj;
        if (items == null) {
            if (other.items != null)
                return false;
        } else if (!items.equals(other.items))
            return false;
        return true;
    }

    /**
     * Renders this orderby string in SQL speak.
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        // The flag is true only before the first item. It suppresses the separator there, giving
        // "a ASC, b DESC" with no leading comma.
        boolean comma = true;
        for (OrderItem item : this) {
            if (!comma) {
                buf.append(", ");
            } else {
                comma = false;
            }
            // Each item renders through OrderItem.toString, so a null expression in any item fails
            // the whole clause.
            buf.append(item);
        }

        // An empty list yields "", so callers must decide for themselves whether to emit ORDER BY.
        return buf.toString();
    }

    /**
     * Provide an exact copy of this object.
     * @return A full deep copy.
     */
    public OrderBy copy() {
        OrderBy copy = new OrderBy();
        // Each item is copied through its own copy(), so the new list shares no items or
        // expressions with this one.
        for (OrderItem j : items) {
            copy.items.add(j.copy());
        }
        return copy;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<OrderItem> iterator() {
        // items is never null after construction, but the guard keeps iteration from failing if it
        // ever were.
        return (this.items == null ? EmptyIterator.INSTANCE : this.items.iterator());
    }

    /**
     * @return the order items as a new clause of copies, to be changed without touching this one
     */
    public OrderBy getItems() {
        return copy();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}

/*
 * Keeps an ordered list of expressions that prints as a comma-separated list, and tests membership
 * by name rather than by equals. copy makes a deep copy through each item's copy(), and clone
 * returns that copy.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ExpressionList implements Cloneable, Iterable<Expression> {
	private List<Expression> items;
	private boolean readOnly;

	public ExpressionList() {
		items = new ArrayList<Expression>();
	}

	/**
	 * Passing a null array, rather than no arguments, throws NullPointerException at
	 * expressions.length.
	 */
	public ExpressionList(Expression... expressions) {
		List<Expression> myExpressions = new ArrayList<>(expressions.length);
		for (Expression expression : expressions)
			myExpressions.add(expression);
		items = myExpressions;
	}

	public void add(Expression... expressions) {
		for (Expression expression : expressions)
			items.add(expression);
	}

	public Expression get(int index) {
		return items.get(index);
	}

	/**
	 * Matches on getName, so a different expression object with the same name counts as contained.
	 * For example, a CompositeExpression without an alias has a null name and is never found.
	 */
	public boolean contains(Expression expression) {
		String name;
		try {
			name = expression.getName();
		} catch (ConnectionBusRuntimeException cbre) {
			// an expression without a name counts as not contained
			name = null;
		}
		if (name == null)
			return false;

		for (Expression item : items)
			if (name.equals(item.getName()))
				return true;

		return false;
	}

	public int size() {
		return items.size();
	}

	/**
	 * Returns the read-only flag of this list.
	 * 
	 * @return the read-only status
	 */
	public final boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Sets the read-only flag of this list.
	 * 
	 * @param readOnly
	 *            the read-only status
	 */
	public final void setReadOnly(boolean readOnly) {
		// The flag is only stored; add and the iterators in this class do not check it.
		this.readOnly = readOnly;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((items == null) ? 0 : items.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null)
			return false;
		if (getClass() != other.getClass())
			return false;
		ExpressionList castedOther = (ExpressionList) other;
		if (items == null) {
			if (castedOther.items != null)
				return false;
		} else if (!items.equals(castedOther.items))
			return false;
		return true;
	}

	/**
	 * Items are joined with ", ", so a list of a and b prints "a, b" and an empty list prints an
	 * empty string.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (Expression expression : items) {
			if (first)
				first = false;
			else
				builder.append(", ");
			builder.append(expression);
		}
		return builder.toString();
	}

	public ExpressionList copy() {
		ExpressionList result = new ExpressionList();
		for (Expression item : items) {
			result.items.add(item.copy());
		}
		return result;
	}

	public Iterator<Expression> iterator() {
		return items.iterator();
	}

	/**
	 * Like iterator(), this walks the live list, so removals or sets made through it change this
	 * list.
	 */
	public ListIterator<Expression> listIterator() {
		return items.listIterator();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}

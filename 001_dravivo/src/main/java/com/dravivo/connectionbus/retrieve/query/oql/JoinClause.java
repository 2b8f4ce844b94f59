/*
 * Holds the ordered, mutable list of join steps for an OQL query and renders them by joining each
 * step's text with nothing in between. The list is handed out directly by getElements and
 * iterator, so any change made through either one changes the clause. Equality and hashing depend
 * only on the list's contents in order.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JoinClause implements Cloneable, Iterable<JoinClauseElement> {

	private List<JoinClauseElement> elements;

	public JoinClause() {
		elements = new ArrayList<JoinClauseElement>();
	}

	/**
	 * Copies the varargs into a new list sized to their count, so adding to the clause later does
	 * not touch the caller's array.
	 */
	public JoinClause(JoinClauseElement... elements) {
		List<JoinClauseElement> list = new ArrayList<JoinClauseElement>(
				elements.length);
		for (JoinClauseElement element : elements)
			list.add(element);
		this.elements = list;
	}

	public void addElements(JoinClauseElement... elements) {
		for (JoinClauseElement e : elements)
			this.elements.add(e);
	}

	public List<JoinClauseElement> getElements() {
		return elements;
	}

	public int size() {
		return elements.size();
	}

	@Override
	public Iterator<JoinClauseElement> iterator() {
		return elements.iterator();
	}

	public boolean contains(JoinClauseElement joinClauseElement) {
		return elements.contains(joinClauseElement);
	}

	/**
	 * An element whose location has an alias matches only by alias; otherwise it matches by name.
	 * For example, a stored "Customer AS c" matches any location aliased "c" whatever its name,
	 * while a stored "Customer" with no alias matches a location named "Customer" even if that one
	 * has an alias. Elements without a location are skipped.
	 */
	public boolean contains(FromLocation fromLocation) {
		if (elements.size() <= 0 || fromLocation == null)
			return false;
		for (JoinClauseElement e : elements) {
			if (e.getFromLocation() == null)
				continue;

			FromLocation alias = e.getFromLocation();
			if (alias.alias != null) {
				if (alias.alias.equals(fromLocation.alias))
					return true;
			} else if (alias.getName().equals(fromLocation.getName()))
				return true;
		}
		return false;
	}

	public boolean removeElement(JoinClauseElement joinClauseElement) {
		return elements.remove(joinClauseElement);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((elements == null) ? 0 : elements.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		JoinClause other = (JoinClause) obj;
		if (elements == null) {
			if (other.elements != null)
				return false;
		} else if (!elements.equals(other.elements))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (JoinClauseElement e : elements) {
			builder.append(e.toString());
		}
		return builder.toString();
	}

	/**
	 * Only the array of references is copied, so the new clause has its own list but shares the
	 * same element objects with this one.
	 */
	@Override
	public JoinClause clone() {
		JoinClauseElement[] elements = (JoinClauseElement[]) this.elements
				.toArray(new JoinClauseElement[this.elements.size()]).clone();
		return new JoinClause(elements);
	}
}

/*
 * Holds the ordered elements of a FROM clause and renders them comma-separated. Equality and
 * hashing follow the list, so element order matters. clone copies each element.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.ArrayList;
import java.util.List;

public class FromClause implements Cloneable {

	private List<FromClauseElement> elements;

	public FromClause() {
		this.elements = new ArrayList<FromClauseElement>();
	}

	/**
	 * The elements are copied into a new list, and a null array makes the loop throw
	 * NullPointerException.
	 */
	public FromClause(FromClauseElement... elements) {
		List<FromClauseElement> list = new ArrayList<FromClauseElement>();
		for (FromClauseElement element : elements) {
			list.add(element);
		}
		this.elements = list;
	}

	public void addElements(FromClauseElement... elements) {
		for (FromClauseElement element : elements) {
			this.elements.add(element);
		}
	}

	/**
	 * Returns the live list, so changes through it alter this clause.
	 */
	public List<FromClauseElement> getElements() {
		return elements;
	}

	@Override
	public String toString() {
		// The counter skips the separator before the first element, so elements A a and B b give
		// "A a, B b"; no elements give an empty string.
		StringBuilder stringBuilder = new StringBuilder();
		int i = 0;
		for (FromClauseElement fromClauseElement : elements) {
			if (i++ != 0) {
				stringBuilder.append(", ");
			}
			stringBuilder.append(fromClauseElement.toString());

		}
		return stringBuilder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.elements == null) ? 0 : this.elements.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		FromClause other = (FromClause) obj;
		if (this.elements == null) {
			if (other.elements != null) {
				return false;
			}
		} else if (!this.elements.equals(other.elements)) {
			return false;
		}
		return true;
	}

	@Override
	public FromClause clone() {
		FromClause clone = new FromClause();
		for (FromClauseElement element : this.elements) {
			// Each element is cloned into the fresh list, so the copy shares no elements with the
			// original.
			clone.elements.add(element.clone());
		}
		return clone;
	}
}

/*
 * Holds an ordered list of ORDER BY terms and renders them comma-separated. Items are added
 * through addTerm, read by index or by iteration, and clone copies each term deeply. Equality and
 * hashing follow the list contents in order.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.iterators.EmptyIterator;

public class OrderByTerms implements Cloneable, Iterable<OrderByTerm> {

	private List<OrderByTerm> terms;

	public OrderByTerms() {
		terms = new ArrayList<OrderByTerm>();
	}

	/**
	 * Wraps the location in a new term with the default ascending direction. The call compiles
	 * only because OrderByTerm takes a SelectColumn, so a SelectorLocation must be one.
	 */
	public void addTerm(SelectorLocation selectionTerm) {
		addTerm(new OrderByTerm(selectionTerm));
	}

	public void addTerm(OrderByTerm orderByTerm) {
		terms.add(orderByTerm);
	}

	public OrderByTerm get(int i) {
		return terms.get(i);
	}

	public int size() {
		return terms.size();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((terms == null) ? 0 : terms.hashCode());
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
		OrderByTerms other = (OrderByTerms) obj;
		if (terms == null) {
			if (other.terms != null)
				return false;
		} else if (!terms.equals(other.terms))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// commas are only added before the second and following terms
		boolean first = true;
		// Iterates through this object's own iterator(). For example, terms "a ASC" and "b DESC"
		// give "a ASC, b DESC", and no terms give an empty string.
		for (OrderByTerm term : this) {
			if (!first)
				builder.append(", ");
			else
				first = false;
			builder.append(term);
		}
		return builder.toString();
	}

	@Override
	public OrderByTerms clone() {
		// Each term is cloned and added straight to the copy's list, so the two collections share
		// no terms.
		OrderByTerms orderByterms = new OrderByTerms();
		for (OrderByTerm orderByTerm : terms)
			orderByterms.terms.add(orderByTerm.clone());
		return orderByterms;
	}

	@Override
	public Iterator<OrderByTerm> iterator() {
		Iterator<OrderByTerm> it;
		// A null list yields the shared empty iterator instead of throwing.
		if (terms == null)
			it = EmptyIterator.INSTANCE;
		else
			it = terms.iterator();
		return it;
	}
}

/*
 * Keeps the ordered assignments of an UPDATE set clause and prints them comma-separated, e.g. "a =
 * 1, b = ?". The list is created on the first addTerm, so a new collection holds null rather than
 * an empty list; size, get, iterator and toString all treat null as empty. clone goes through a
 * protected generic helper so a subtype can pass its own empty instance and get it back, filled
 * with copied terms.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.iterators.EmptyIterator;

/** Collection of UpdateTerm objects.
 */
public class UpdateTerms implements Cloneable, Iterable<UpdateTerm> {
	private List<UpdateTerm> terms;
	
	public UpdateTerms() {
		
	}
	
	/**
	 * A null varargs array leaves the list null, while a call with no arguments creates an empty
	 * list; equals treats these two states as different, and hashCode gives 0 for null but 1 for
	 * an empty list.
	 */
	public UpdateTerms(UpdateTerm... terms) {
		if (terms != null) {
			this.terms = new ArrayList<UpdateTerm>();
			for(UpdateTerm term : terms) {
				this.terms.add(term);
			}
		}
	}
	
	public void addTerm(UpdateTerm term) {
		if (terms == null) {
			terms = new ArrayList<UpdateTerm>();
		}
		terms.add(term);
	}

	@Override
	public UpdateTerms clone() {
		return clone(new UpdateTerms());
	}

	/**
	 * Appends a clone of each term in order to clonedTerms and returns that same object, typed as
	 * the caller passed it.
	 */
	protected <T extends UpdateTerms> T clone(T clonedTerms) {
		if (this.terms != null) {
			for (UpdateTerm term : this) {
				clonedTerms.addTerm(term.clone());
			}
		}
		return clonedTerms;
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
		UpdateTerms other = (UpdateTerms) obj;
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
		if (terms != null) {
			boolean useComma = false;
			for (UpdateTerm term : this) {
				if (useComma) {
					builder.append(", ");
				} else {
					useComma = true;
				}
				builder.append(term);
			}
		}
		
		return builder.toString();
	}

	public UpdateTerm get(int i) {
		// With no list this returns null for any index; otherwise an index outside 0 to size()-1
		// throws IndexOutOfBoundsException from the list.
		return (terms == null) ? null : terms.get(i);
	}
	
	public int size() {
		return (terms == null) ? 0 : terms.size();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<UpdateTerm> iterator() {
		// EmptyIterator.INSTANCE is a raw Commons Collections iterator, hence the unchecked
		// suppression.
		return (terms == null) ? EmptyIterator.INSTANCE : terms.iterator();
	}
}

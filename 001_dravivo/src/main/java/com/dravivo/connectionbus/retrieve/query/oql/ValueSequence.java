/*
 * Operand made of an ordered list of values, for example function arguments, printed
 * comma-separated like "1, 'a', ?". The list is created by the capacity constructor or on the
 * first addValue, and size, iterator and toString treat a missing list as empty. Each element
 * prints with its full toString, so its own operator and alias appear inside the list, while
 * Value.toString wraps the sequence's operator and alias around the whole. getValues returns the
 * live list, or null.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.iterators.EmptyIterator;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Group of values, to be used in functions.
 */
public class ValueSequence<T extends Value> extends Value implements Iterable<T> {
	private List<T> values = null;

	public ValueSequence() {
		
	}

	public ValueSequence(int capacity) {
		values = new ArrayList<T>(capacity);
	}

	public List<T> getValues() {
		return values;
	}
	
	public int size() {
		return values == null ? 0 : values.size();
	}
	
	public void addValue(T value) {
		List<T> localValues = values;
		if (localValues == null) {
			// Assigns the field and the local together, so the add below writes to the newly
			// stored list.
			values = localValues = new ArrayList<T>();
		}
		localValues.add(value);
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = super.equals(obj);
		if (obj instanceof ValueSequence<?>) {
			ValueSequence<?> thatValues = (ValueSequence<?>) obj;
			// ObjectUtils.equals compares the lists null-safely: two null lists are equal, a null
			// list and an empty one are not.
			result = ObjectUtils.equals(this.values, thatValues.values);
		}
		return result;
	}

	@Override
	public void toString(StringBuilder builder) {
		List<T> localValues = values;
		// An empty or missing list writes nothing, so the sequence prints as an empty string.
		if (localValues != null && localValues.size() > 0) {
			boolean useComma = false;
			for (Value value : localValues) {
				if (useComma) {
					builder.append(", ");
				} else {
					useComma = true;
				}
				
				builder.append(value.toString());
			}
		}
	}

	@Override
	public String toValueString() {
		StringBuilder builder = new StringBuilder();
		this.toString(builder);
		return builder.toString();
	}

	@Override
	public ValueSequence<T> clone() {
		ValueSequence<T> clonedSequence = new ValueSequence<T>();
		// A null list stays null in the copy; otherwise each element is cloned in order.
		if (values != null) {
			clonedSequence.values = new ArrayList<T>();
			for (Value value : this) {
				@SuppressWarnings("unchecked")
				T clonedValue = (T) value.clone();
				clonedSequence.values.add(clonedValue);
			}
		}
		this.clone(clonedSequence);
		return clonedSequence;
	}	

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<T> iterator() {
		return (values == null) ? EmptyIterator.INSTANCE : values.iterator();
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		// Null: a sequence of values has no single primitive type.
		return null;
	}
}

/*
 * Wraps a list iterator that starts at a given index, passing through forward and backward moves
 * and index queries, while add, remove and set always throw UnsupportedOperationException.
 */
package com.dravivo;

import java.util.List;
import java.util.ListIterator;

public class ReadOnlyListIterator<E> implements ListIterator<E> {

	private ListIterator<E> delegate;

	public ReadOnlyListIterator(List<E> list, int index) {
		// The index follows the range rules of List.listIterator.
		this.delegate = list.listIterator(index);
	}

	@Override
	public void add(E e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasNext() {
		return delegate.hasNext();
	}

	@Override
	public boolean hasPrevious() {
		return delegate.hasPrevious();
	}

	@Override
	public E next() {
		return delegate.next();
	}

	@Override
	public int nextIndex() {
		return delegate.nextIndex();
	}

	@Override
	public E previous() {
		return delegate.previous();
	}

	@Override
	public int previousIndex() {
		return delegate.previousIndex();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void set(E e) {
		throw new UnsupportedOperationException();
	}
}

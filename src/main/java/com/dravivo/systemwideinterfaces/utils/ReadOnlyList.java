package com.dravivo.systemwideinterfaces.utils;

import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to create unmodifiable views of collections and lists. These
 * views are especially useful to return internal collections to
 * consumers/callers, which allow reading (and iterating) of the original
 * collection, but which disallows adding and removing elements.
 */
@Deprecated
public abstract class ReadOnlyList {

	/**
	 * Create a read-only list from a regular wrapped list, always prevents
	 * modification
	 * 
	 * @see {@link java.util.Collections#unmodifiableList(java.util.List) } for a
	 *      equivalent utility in java.util Collections
	 */
	@SuppressWarnings("serial")
	public static <E> List<E> create(final List<E> list) {
		// Only get and size are overridden, so AbstractList's add, set and remove throw
		// UnsupportedOperationException; reads go straight to the wrapped list, so later changes
		// to it show through this view.
		return new AbstractList<E>() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see java.util.AbstractList#get(int)
			 */
			@Override
			public E get(int i) {
				// An index outside 0 to size()-1 fails in the wrapped list's get, not here.
				return list.get(i);
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see java.util.AbstractCollection#size()
			 */
			@Override
			public int size() {
				return list.size();
			}
		};
	}

	/**
	 * Create a read-only collection from a regular wrapped collection, always
	 * prevents modification
	 * 
	 * @see {@link java.util.Collections#unmodifiableCollection(java.util.Collection) } for
	 *      a equivalent utility in java.util Collections
	 */
	@SuppressWarnings("serial")
	public static <E> Collection<E> create(final Collection<E> collection) {
		// AbstractCollection's add throws, and its remove, clear and retainAll go through the
		// iterator, whose remove is blocked below.
		return new AbstractCollection<E>() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see java.util.AbstractCollection#iterator()
			 */
			@Override
			public Iterator<E> iterator() {
				// Wrapping the iterator is required: AbstractCollection implements remove and
				// clear through iterator().remove(), so a raw iterator would allow changes.
				return readOnlyIterator(collection.iterator());
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see java.util.AbstractCollection#size()
			 */
			@Override
			public int size() {
				return collection.size();
			}
		};
	}

	/**
	 * Create a read-only map from a regular wrapped map, always prevents
	 * modification
	 * 
	 * @see {@link java.util.Collections#unmodifiableMap(java.util.Map) } for a equivalent
	 *      utility in java.util Collections
	 */
	@SuppressWarnings("serial")
	public static <K, V> Map<K, V> create(final Map<K, V> map) {
		// AbstractMap's put throws, and its remove and clear go through the entry set's iterator,
		// which is read-only here.
		return new AbstractMap<K, V>() {
			@Override
			public Set<Map.Entry<K, V>> entrySet() {
				// This resolves to the Set overload, so entry removal through the iterator is
				// blocked. Entry.setValue on the wrapped map's entries is passed through
				// unchanged.
				return create(map.entrySet());
			}
		};
	}

	/**
	 * Create a read-only set from a regular wrapped set, always prevents
	 * modification
	 * 
	 * @see {@link java.util.Collections#unmodifiableSet(java.util.Set) } for a equivalent
	 *      utility in java.util Collections
	 */
	@SuppressWarnings("serial")
	public static <E> Set<E> create(final Set<E> set) {
		// AbstractSet inherits the same add and remove behaviour as AbstractCollection, so the
		// iterator wrapper is what stops removal.
		return new AbstractSet<E>() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see java.util.AbstractCollection#iterator()
			 */
			@Override
			public Iterator<E> iterator() {
				return readOnlyIterator(set.iterator());
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see java.util.AbstractCollection#size()
			 */
			@Override
			public int size() {
				return set.size();
			}
		};
	}

	/*
	 * Reusable method to return a iterator that cannot be used to modify the list
	 */
	static <E> Iterator<E> readOnlyIterator(final Iterator<E> iterator) {

		return new Iterator<E>() {

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public E next() {
				return iterator.next();
			}

			@Override
			public void remove() {
				// This is the single place where the Collection, Set and Map views reject removal.
				throw new UnsupportedOperationException(
						"This is a read-only iterator, removing elements is not allowed");
			}
		};

	}

}

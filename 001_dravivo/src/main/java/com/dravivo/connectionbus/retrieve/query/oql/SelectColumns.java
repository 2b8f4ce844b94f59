package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Holds a set of {@link SelectColumn}-s.
 */
public class SelectColumns implements Cloneable, Iterable<SelectColumn> {

	/**
	 * Holds all columns as {@link SelectColumn}.
	 */
	private List<SelectColumn> columns;
	
	/**
	 * Indicates if for all Select column's name must be unique.
	 */
	private boolean distinct;
	
	/**
	 * Constructor.
	 */
	public SelectColumns() {
		this.columns = new ArrayList<SelectColumn>();
	}


	/**
	 * Constructor.
	 * @param selectColumns the columns to add. @see	addColumns.
	 */
	public SelectColumns(SelectColumn... selectColumns) {
		// Each given column is kept as is, in argument order; duplicates are not filtered and the
		// distinct flag starts false.
		List<SelectColumn> columns = new ArrayList<SelectColumn>(selectColumns.length);
		for (SelectColumn selectColumn : selectColumns) {
			columns.add(selectColumn);
		}
		this.columns = columns;
	}


	/**
	 * Adds 1 or more {@link SelectColumn}-s.
	 * @param columns the {@link SelectColumn}-s to add.
	 */
	public void addColumns(SelectColumn... columns) {
		// Columns are appended in argument order with no uniqueness check, so the same column can
		// appear twice.
		for (SelectColumn column : columns) {
			this.columns.add(column);
		}
	}
	
	
	
	/**
	 * Returns the contained {@link SelectColumn} item with given index.
	 * @param i the index to return the {@link SelectColumn} for.
	 * @return the contained {@link SelectColumn} item with given index.
	 * @throws IndexOutOfBoundsException ;
	 */
	public SelectColumn get(int i) {
		return columns.get(i);
	}
	
	
	
	/**
	 * Returns true if the given {@link SelectColumn} is contained in the columns set.
	 * @param column the {@link SelectColumn} to try.
	 * @return true if the given {@link SelectColumn} is contained in the columns set.
	 */
	public boolean contains(SelectColumn column) {
		// A column whose unique name cannot be computed, such as a sub query without an alias,
		// counts as not contained.
		String name;
		try {			
			name = column.getUniqueName();
		} catch (ConnectionBusRuntimeException e) {
			name = null;
		}
		if(name == null) {
			return false;
		}
		
		// Matching is by unique name only, so two different columns with the same name or alias
		// are treated as the same.
		for (SelectColumn contained : columns) {
			try {
				if(name.equals(contained.getUniqueName())) {
					return true;
				}
			} catch (ConnectionBusRuntimeException e) {
				// a contained column without a unique name does not match
			}
		}
		
		return false;
	}
	
	
	
	/**
	 * Returns the amount of {@link SelectColumn} items contained in the columns set.
	 * @return the amount of {@link SelectColumn} items contained in the columns set.
	 */
	public int size() {
		return this.columns.size();
	}
	
	
	/**
	 * Indicates if for all Select column's name must be unique.
	 */
	public final boolean isDistinct() {
		return this.distinct;
	}



	/**
	 * Indicates if for all Select column's name must be unique.
	 */
	public final void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}




	@Override
	public int hashCode() {
		// Only the column list takes part in hashing and equality; the distinct flag is ignored,
		// so two sets that differ only in distinct are equal.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((columns == null) ? 0 : columns.hashCode());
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
		SelectColumns other = (SelectColumns) obj;
		if (columns == null) {
			if (other.columns != null)
				return false;
		} else if (!columns.equals(other.columns))
			return false;
		return true;
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		// Renders columns comma separated, for example "a, b AS c"; an empty set gives an empty
		// string.
		for (SelectColumn column: this.columns) {
			if (!isFirst) {
				sb.append(", ");
			} else {
				isFirst = false;
			}
			sb.append(column);
		}
		return sb.toString();
	}


	@Override
	public SelectColumns clone() {
		// Each column is cloned on its own so edits to the copy do not reach this set.
		SelectColumns selectColumns = new SelectColumns();
		selectColumns.distinct = this.distinct;
		for (SelectColumn selectColumn : this.columns) {
			selectColumns.columns.add(selectColumn.clone());
		}
		return selectColumns;
	}



	@Override
	public Iterator<SelectColumn> iterator() {
		return this.columns.iterator();
	}
	
	/**
	 * Changes made through this iterator change the backing list directly.
	 */
	public ListIterator<SelectColumn> listIterator() {
		
		return this.columns.listIterator();
	}
	
}

package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections.iterators.ObjectArrayIterator;

/**
 * Name split into path elements by the splitter; equality and hashing consider only name and
 * alias.
 */
public abstract class Location implements Iterable<String> {

	protected String name;
	protected String alias;
	protected String[] elements;
	/**
	 * Null means no security columns were set; an empty set means access to all.
	 */
	private Set<SelectColumnInfo> securityColumnNames;
	private final LocationSplitter locationSplitter;

	public Location(String name, String alias,
			LocationSplitter locationSplitter) {
		this.name = name;
		this.locationSplitter = locationSplitter;
		// Elements are recomputed from the name, so they must be refreshed whenever the name
		// changes.
		this.elements = locationSplitter.split(name);
		this.alias = alias;
	}

	public Location(String name, LocationSplitter locationSplitter) {
		this(name, null, locationSplitter);
	}

	public Location(String name, String alias) {
		this(name, alias, new LocationSplitter());
	}

	public Location(String name) {
		this(name, (String) null);
	}

	/**
	 * Re-splits with the given splitter once, but keeps the stored splitter, so a later setName
	 * splits with the old one again.
	 */
	public void setLocationSplitter(LocationSplitter locationSplitter) {
		this.elements = locationSplitter.split(this.name);
	}

	public void setName(String name) {
		this.name = name;
		this.elements = locationSplitter.split(name);
	}

	public String getName() {
		return name;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return this.alias;
	}

	public int size() {
		return elements.length;
	}

	public String get(int i) {
		return elements[i];
	}

	public String[] getElements() {
		return elements;
	}

	/**
	 * Throws if the splitter produced an empty array.
	 */
	public String getFirstElement() {
		return elements[0];
	}

	public String getLastElement() {
		return elements[elements.length - 1];
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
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
		Location other = (Location) obj;
		if (alias == null) {
			if (other.alias != null)
				return false;
		} else if (!alias.equals(other.alias))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		String ret = getName();
		// An empty alias is treated like no alias.
		if (getAlias() != null && !getAlias().equals(""))
			ret = ret + " AS " + getAlias();
		return ret;
	}

	/**
	 * Returns the unique name of this location. This is either the alias or the
	 * last element of the name if no alias is specified.
	 * @return the alias, or the last name element
	 */
	public String getUniqueName() {
		if (this.alias == null || this.alias.isEmpty())
			return getLastElement();
		else
			return this.alias;
	}

	@Override
	public Iterator<String> iterator() {
		return new ObjectArrayIterator(elements);
	}

	public Set<SelectColumnInfo> getSecurityColumnNames() {
		return securityColumnNames;
	}

	/**
	 * 
	 * Replaces the security columns with the given columns
	 * 
	 * @param securityColumnNames
	 */
	public void setSecurityColumnNames(
			SelectColumnInfo... securityColumnNames) {
		// A null argument leaves the current set unchanged instead of clearing it.
		if (securityColumnNames != null) {
			this.securityColumnNames = new HashSet<>(securityColumnNames.length);
			for (SelectColumnInfo columnName : securityColumnNames) {
				this.securityColumnNames.add(columnName);
			}
		}
	}

	/**
	 * Sets the security column names in this object. These column names will be
	 * used as source for security checks.<br>
	 * Use {@link #setAccessToAll()} if you want access to all objects in this
	 * location. That method sets this location's security column names to an
	 * empty set.
	 * 
	 * @param securityColumnNames
	 */
	public void setSecurityColumnNames(
			Set<SelectColumnInfo> securityColumnNames) {
		this.securityColumnNames = securityColumnNames;
	}

	/**
	 * Gives access to all objects from this location. This is implemented by
	 * setting this object's security column names to an empty set.
	 */
	public void setAccessToAll() {
		// use empty SelectColumn set to signal access to all.
		this.securityColumnNames = SelectColumn.EMPTY_SET;
	}

	/**
	 * Shallow copy: the elements array and security set are shared with the clone.
	 */
	@Override
	public Location clone() {
		try {
			return (Location) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new ConnectionBusRuntimeException(e);
		}
	}
}

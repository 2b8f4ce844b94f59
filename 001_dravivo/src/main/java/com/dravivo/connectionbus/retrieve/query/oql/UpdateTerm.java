/*
 * Holds one assignment of an OQL UPDATE set clause, a target location and the value written to it,
 * and renders it as "location = value". clone calls clone on both halves, so the copy gets fresh
 * or shared halves according to what those clone methods return. equals and hashCode compare both
 * fields and treat null as a value of its own.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

/** Represents one term in the set clause of an OQL UPDATE statement.
 */
public class UpdateTerm implements Cloneable {
	private SelectorLocation location;
	private SelectColumn value;

	/**
	 * Used only by clone, which fills the fields itself; a null half in the original stays null in
	 * the copy.
	 */
	private UpdateTerm() {
		
	}
	
	public UpdateTerm(SelectorLocation location) {
		this.location = location;
		// A term built without a value gets the shared ValueUnknown placeholder, which prints as
		// "?"; that instance is read-only, so setting an alias or operator on it throws
		// UnsupportedOperationException.
		this.value = ValueUnknown.getInstance();
	}

	public UpdateTerm(SelectorLocation location, SelectColumn value) {
		this.location = location;
		this.value = value;
	}

	@Override
	public UpdateTerm clone() {
		UpdateTerm clonedTerm = new UpdateTerm();
		if (this.location != null) {
			clonedTerm.location = this.location.clone();
		}
		if (this.value != null) {
			clonedTerm.value = this.value.clone();
		}
		
		return clonedTerm;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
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
		UpdateTerm other = (UpdateTerm) obj;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// If either half is null the term prints as an empty string, never as half an assignment.
		if ((location != null) && (value != null)) {
			builder.append(location);
			builder.append(" = ");
			builder.append(value);
		}
		
		return builder.toString();
	}

	public SelectorLocation getLocation() {
		return location;
	}

	public void setLocation(SelectorLocation location) {
		this.location = location;
	}

	public SelectColumn getValue() {
		return value;
	}

	public void setValue(SelectColumn value) {
		this.value = value;
	}
}

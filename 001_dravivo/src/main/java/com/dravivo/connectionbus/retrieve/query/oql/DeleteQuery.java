/*
 * Models a DELETE statement as a target location plus an optional WHERE clause. Its clone, text
 * form, equality and hash all use exactly these two fields.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public class DeleteQuery implements Cloneable {
	private FromLocation location;
	private WhereClause whereClause;

	public DeleteQuery() {

	}

	@Override
	public DeleteQuery clone() {
		// Deep copy: both parts are cloned, so editing the copy's location or condition leaves the
		// original intact.
		DeleteQuery clone = new DeleteQuery();
		if (this.location != null) {
			clone.location = this.location.clone();
		}

		if (this.whereClause != null) {
			clone.whereClause = this.whereClause.clone();
		}
		return clone;
	}

	@Override
	public String toString() {
		// Gives "DELETE FROM Entity WHERE cond"; without a location only "DELETE FROM " remains,
		// and a missing WHERE clause is simply omitted.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("DELETE FROM ");
		if (location != null) {
			stringBuilder.append(location);
		}
		if (whereClause != null) {
			stringBuilder.append(" WHERE ");
			stringBuilder.append(whereClause);
		}
		return stringBuilder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.location == null) ? 0 : this.location.hashCode());
		result = prime * result + ((this.whereClause == null) ? 0 : this.whereClause.hashCode());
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
		// Exact class comparison, so a subclass instance never equals a DeleteQuery. Null fields
		// match only null fields, as in hashCode.
		if (getClass() != obj.getClass()) {
			return false;
		}
		DeleteQuery other = (DeleteQuery) obj;
		if (this.location == null) {
			if (other.location != null) {
				return false;
			}
		} else if (!this.location.equals(other.location)) {
			return false;
		}
		if (this.whereClause == null) {
			if (other.whereClause != null) {
				return false;
			}
		} else if (!this.whereClause.equals(other.whereClause)) {
			return false;
		}
		return true;
	}

	public FromLocation getLocation() {
		return location;
	}

	public void setLocation(FromLocation location) {
		this.location = location;
	}

	public WhereClause getWhereClause() {
		return this.whereClause;
	}

	public void setWhereClause(WhereClause whereClause) {
		this.whereClause = whereClause;
	}

}

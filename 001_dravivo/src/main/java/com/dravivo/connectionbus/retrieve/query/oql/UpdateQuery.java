/*
 * Models an UPDATE statement as a target location, an optional set of update terms and an optional
 * where clause. Terms are added through addUpdateTerm or addTerm, which create the term holder on
 * first use and return this, so calls can be chained. toString renders "UPDATE", then the
 * location, " SET" terms and " WHERE" clause, skipping any part that is null. clone copies each
 * present part through its own clone, and equals and hashCode compare all three fields.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

/**
 * A query that can be used to update records stored in a particular location
 *
 */
public class UpdateQuery implements Cloneable {
	private FromLocation location;
	private UpdateTerms updateTerms;
	private WhereClause whereClause;
	
	public UpdateQuery(FromLocation location) {
		this.location = location;
	}

	public UpdateQuery(String from){
		this(new FromLocation(from));
	}

	/**
	 * The UpdateTerms holder is created lazily here, so a query that never receives a term keeps
	 * updateTerms null and toString leaves out the SET part.
	 */
	public UpdateQuery addUpdateTerm(UpdateTerm term){
		UpdateTerms terms = getUpdateTerms();
		if(terms == null){
			terms = new UpdateTerms();
			setUpdateTerms(terms);
		}

		terms.addTerm(term);
		return this;
	}

	public UpdateQuery addTerm(String name, SelectColumn column){
		// The name is wrapped in a new SelectorLocation and passed together with column to a new
		// UpdateTerm.
		return addUpdateTerm(new UpdateTerm(new SelectorLocation(name), column));
	}

	@Override
	public UpdateQuery clone() {
		// The copy is built through the constructor with location.clone(), so a null location
		// throws here rather than producing a copy without a target.
		if(location == null){
			throw new ConnectionBusRuntimeException("UpdateQuery does not contain from location");
		}

		// Update terms and the where clause stay null in the copy when they are null in this
		// query.
		UpdateQuery clone = new UpdateQuery(location.clone());

		if(updateTerms != null){
			clone.updateTerms = updateTerms.clone();
		}

		if(whereClause != null){
			clone.whereClause = whereClause.clone();
		}

		return clone;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (location == null ? 0 : location.hashCode());
		result = prime * result
				+ (updateTerms == null ? 0 : updateTerms.hashCode());
		result = prime * result
				+ (whereClause == null ? 0 : whereClause.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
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
		UpdateQuery other = (UpdateQuery) obj;
		if (location == null) {
			if (other.location != null) {
				return false;
			}
		} else if (!location.equals(other.location)) {
			return false;
		}
		if (updateTerms == null) {
			if (other.updateTerms != null) {
				return false;
			}
		} else if (!updateTerms.equals(other.updateTerms)) {
			return false;
		}
		if (whereClause == null) {
			if (other.whereClause != null) {
				return false;
			}
		} else if (!whereClause.equals(other.whereClause)) {
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE ");
		// A null location, which setLocation(null) allows, leaves only "UPDATE " before any SET or
		// WHERE part.
		if(location != null){
			builder.append(location);
		}

		if(updateTerms != null){
			builder.append(" SET ");
			builder.append(updateTerms);
		}

		if(whereClause != null){
			builder.append(" WHERE ");
			builder.append(whereClause);
		}

		return builder.toString();
	}



	public FromLocation getLocation() {
		return location;
	}

	public void setLocation(FromLocation fromLocation) {
		this.location = fromLocation;
	}

	public UpdateTerms getUpdateTerms() {
		return updateTerms;
	}

	public void setUpdateTerms(UpdateTerms updateTerms) {
		this.updateTerms = updateTerms;
	}

	public WhereClause getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(WhereClause whereClause) {
		this.whereClause = whereClause;
	}
}

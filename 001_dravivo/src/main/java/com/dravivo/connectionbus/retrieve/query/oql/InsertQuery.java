/*
 * Models an INSERT statement: a target location, column/value terms in InsertTerms and an optional
 * select query. Terms go through addUpdateTerm or addTerm, and the setters return this so that
 * calls can be chained. Text rendering delegates the column and value lists to InsertTerms.
 * Equality and hashing use only the location and the terms.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public class InsertQuery implements Cloneable {

	private FromLocation location;
	/**
	 * Created eagerly, so adding a term never meets a null list.
	 */
	private InsertTerms insertTerms = new InsertTerms();
	private SelectQuery insertSelectQuery;

	public void addUpdateTerm(UpdateTerm updateTerm) {
		insertTerms.addTerm(updateTerm);
	}

	public InsertQuery addTerm(String location){
		// Adds a term built from the location path alone; any value is left to UpdateTerm's
		// single-argument constructor.
		insertTerms.addTerm(new UpdateTerm(new SelectorLocation(location)));
		return this;
	}

	@Override
	public InsertQuery clone() {
		// Copies the location and terms through their own clone methods.
		InsertQuery clone = new InsertQuery();
		if (this.location != null) {
			clone.location = this.location.clone();
		}
		if (this.insertTerms != null) {
			clone.insertTerms = this.insertTerms.clone();
		}
		return clone;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.insertTerms == null) ? 0 : this.insertTerms.hashCode());
		result = prime * result + ((this.location == null) ? 0 : this.location.hashCode());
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
		if (getClass() != obj.getClass()) {
			return false;
		}
		InsertQuery other = (InsertQuery) obj;
		if (this.insertTerms == null) {
			if (other.insertTerms != null) {
				return false;
			}
		} else if (!this.insertTerms.equals(other.insertTerms)) {
			return false;
		}
		if (this.location == null) {
			if (other.location != null) {
				return false;
			}
		} else if (!this.location.equals(other.location)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// With terms a=1 and b=2 this gives "INSERT INTO Entity (a, b) values (1, 2)". With no
		// terms it gives "INSERT INTO Entity " with a trailing space, because InsertTerms renders
		// as empty text.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("INSERT INTO ");
		if (this.location != null) {
			stringBuilder.append(location);
		}
		if (this.insertTerms != null) {
			stringBuilder.append(" ");
			stringBuilder.append(this.insertTerms);
		}

		return stringBuilder.toString();
	}

	public FromLocation getLocation() {
		return location;
	}

	public InsertQuery setLocation(FromLocation location) {
		this.location = location;
		return this;
	}

	/**
	 * Wraps the string in a FromLocation, which splits it on slashes.
	 */
	public InsertQuery setLocation(String location) {
		return setLocation(new FromLocation(location));
	}

	public InsertTerms getInsertTerms() {
		return insertTerms;
	}

	public final InsertQuery setInsertSelectQuery(SelectQuery insertSelectQuery) {
        this.insertSelectQuery = insertSelectQuery;
        return this;
    }

	public final SelectQuery getInsertSelectQuery() {
        return insertSelectQuery;
    }

}

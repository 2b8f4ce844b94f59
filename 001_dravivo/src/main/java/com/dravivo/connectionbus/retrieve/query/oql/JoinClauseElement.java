/*
 * Describes one join step: a join operator, the location being joined, and an optional ON
 * condition. Both constructors build a fresh JoinOperator from the given type. toString renders
 * the step as " <operator> <location> ON <condition>" and leaves out the ON part when there is no
 * condition. clone copies the location and condition when they are present.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public class JoinClauseElement implements Cloneable {

	private FromLocation fromLocation;
	private WhereClause whereClause;
	private JoinOperator operator;

	/**
	 * Only the operator is set here, so setFromLocation must be called before toString, because
	 * toString throws when there is no location.
	 */
	public JoinClauseElement(JoinOperator.JoinOperatorType type) {
		JoinOperator operator = new JoinOperator();
		operator.setType(type);
		setOperator(operator);
	}

	public JoinClauseElement(JoinOperator.JoinOperatorType type, FromLocation fromLocation,
			WhereClause whereClause) {
		JoinOperator operator = new JoinOperator();
		operator.setType(type);
		setOperator(operator);
		this.fromLocation = fromLocation;
		this.whereClause = whereClause;
	}

	public FromLocation getFromLocation() {
		return fromLocation;
	}

	public void setFromLocation(FromLocation fromLocation) {
		this.fromLocation = fromLocation;
	}

	public WhereClause getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(WhereClause whereClause) {
		this.whereClause = whereClause;
	}

	public JoinOperator getOperator() {
		return operator;
	}

	public void setOperator(JoinOperator operator) {
		this.operator = operator;
	}

	/**
	 * An existing operator is changed in place, so any other holder of the same JoinOperator
	 * instance, for example one passed to setOperator, also sees the new type.
	 */
	public void setOperatorType(JoinOperator.JoinOperatorType type) {
		if (this.operator == null)
			this.operator = new JoinOperator(type);
		else
			this.operator.setType(type);
	}

	/**
	 * Combines location, operator and condition in the same order and with the same null handling
	 * as equals, so equal elements hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((fromLocation == null) ? 0 : fromLocation.hashCode());
		result = prime * result
				+ ((operator == null) ? 0 : operator.hashCode());
		result = prime * result
				+ ((whereClause == null) ? 0 : whereClause.hashCode());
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
		JoinClauseElement other = (JoinClauseElement) obj;
		if (fromLocation == null) {
			if (other.fromLocation != null)
				return false;
		} else if (!fromLocation.equals(other.fromLocation))
			return false;
		if (operator == null) {
			if (other.operator != null)
				return false;
		} else if (!operator.equals(other.operator))
			return false;
		if (whereClause == null) {
			if (other.whereClause != null)
				return false;
		} else if (!whereClause.equals(other.whereClause))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The operator is padded with a space on both sides so that steps concatenated by
		// JoinClause.toString stay apart, e.g. " LEFT OUTER JOIN Orders AS o ON ...".
		builder.append(" " + operator.toString() + " ");
		FromLocation fromLocation = getFromLocation();
		if (fromLocation != null) {
			builder.append(fromLocation.toString());
		} else {
			throw new RuntimeException(
					"No from element specified for this join.");
		}

		WhereClause whereClause = getWhereClause();
		if (whereClause != null) {
			builder.append(" ON ");
			builder.append(whereClause.toString());
		}
		return builder.toString();
	}

	/**
	 * The new element gets a fresh operator built from the type alone, and the location and
	 * condition are cloned rather than shared.
	 */
	@Override
	public JoinClauseElement clone() {
		JoinClauseElement element = new JoinClauseElement(this.operator
				.getType());
		if (this.fromLocation != null) {
			element.fromLocation = this.fromLocation.clone();
		}
		if (this.whereClause != null) {
			element.whereClause = this.whereClause.clone();
		}
		return element;
	}
}

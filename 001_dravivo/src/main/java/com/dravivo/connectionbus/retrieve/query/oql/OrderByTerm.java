/*
 * Describes one ORDER BY entry: a column plus a direction that starts as ASCENDING. It renders as
 * the column text followed by " ASC" or " DESC". Equality compares the direction by identity and
 * the column with its own equals.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public class OrderByTerm implements Cloneable {

	private SelectColumn field;

	public enum OrderByType {
		ASCENDING, DESCENDING;
	}

	private OrderByType direction = OrderByType.ASCENDING;

	public OrderByTerm(SelectColumn field) {
		this.field = field;
	}

	public OrderByType getDirection() {
		return direction;
	}

	public SelectColumn getField() {
		return field;
	}

	public void setDirection(OrderByType direction) {
		this.direction = direction;
	}

	public void setField(SelectColumn field) {
		this.field = field;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((direction == null) ? 0 : direction.hashCode());
		result = prime * result + ((field == null) ? 0 : field.hashCode());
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
		OrderByTerm other = (OrderByTerm) obj;
		if (direction != other.direction)
			return false;
		if (field == null) {
			if (other.field != null)
				return false;
		} else if (!field.equals(other.field))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// For example, a column rendering as "name" with DESCENDING gives "name DESC". A null
		// direction adds no suffix, so only the column text is left.
		String ret = getField().toString();

		if (getDirection() == OrderByType.ASCENDING)
			ret = ret + " ASC";
		else if (getDirection() == OrderByType.DESCENDING)
			ret = ret + " DESC";

		return ret;
	}

	@Override
	public OrderByTerm clone() {
		// The column is cloned through SelectColumn.clone, so changes to the copy's column do not
		// reach this term.
		OrderByTerm term = new OrderByTerm(field.clone());
		term.direction = direction;
		return term;
	}

}

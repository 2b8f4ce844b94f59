/*
 * Wraps a join type that defaults to INNER and renders it as its SQL keyword phrase. Equality and
 * hashing use the type only.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public class JoinOperator implements Cloneable {

	public static enum JoinOperatorType {
		INNER, // inner join
		LEFT_OUTER, RIGHT_OUTER, FULL_OUTER;
	}

	/**
	 * Copied by clone but not used by equals, hashCode or toString.
	 */
	private boolean isPreviousMemberAdded = false;
	private JoinOperatorType type = JoinOperatorType.INNER;

	public JoinOperator() {
		type = JoinOperatorType.INNER;
	}

	public JoinOperator(JoinOperatorType type) {
		this.type = type;
	}
	
	public JoinOperatorType getType() {
		return type;
	}

	public void setType(JoinOperatorType type) {
		this.type = type;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((type == null) ? 0 : type.hashCode());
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
		JoinOperator other = (JoinOperator) obj;
		if (type != other.type)
			return false;
		return true;
	}

	@Override
	public String toString() {

		String ret = "";

			// Each named type maps to its keyword phrase, and the default branch sends any other
			// value to "INNER JOIN".
			switch (this.getType()) {
			case LEFT_OUTER:
				ret = "LEFT OUTER JOIN";
				break;
			case RIGHT_OUTER:
				ret = "RIGHT OUTER JOIN";
				break;
			case FULL_OUTER:
				ret = "FULL OUTER JOIN";
				break;
			case INNER:
			default:
				ret = "INNER JOIN";
				break;
			}

		return ret;
	}

	@Override
	public JoinOperator clone() {
		// Both fields are copied, so the clone also keeps the flag that equals ignores.
		JoinOperator op = new JoinOperator();
		op.isPreviousMemberAdded = isPreviousMemberAdded;
		op.type = type;
		return op;
	}
}

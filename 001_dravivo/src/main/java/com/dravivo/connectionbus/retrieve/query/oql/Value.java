/*
 * Base for literal and placeholder operands in OQL queries: it keeps the alias and operator type
 * common to every subtype and builds the printed form around the subtype's own text. toString
 * writes the operator's text and a space, then the fragment from the abstract
 * toString(StringBuilder), then " AS alias", e.g. value 5 with alias n prints "5 AS n". Subtype
 * clone methods copy their own value and call the protected clone helper to carry alias and
 * operator over.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.Set;

public abstract class Value implements SelectColumn, Cloneable {
	private String alias;
	private OperatorType operatorType;

	@Override
	public abstract Value clone();

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getUniqueName() {
		// The alias doubles as the unique name, so an unaliased value has a null unique name.
		return this.getAlias();
	}

	public abstract String toValueString();
	
	protected abstract void toString(StringBuilder builder);
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (operatorType != null) {
			builder.append(operatorType.toString());
			builder.append(' ');
		}

		this.toString(builder);
		
		if (getAlias() != null) {
			builder.append(" AS ");
			builder.append(getAlias());
		}
		return builder.toString();
	}

	protected void clone(Value clonedValue) {
		clonedValue.alias = this.alias;
		clonedValue.operatorType = this.operatorType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		result = prime * result
				+ ((operatorType == null) ? 0 : operatorType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so at this level values of different subtypes do not
		// match.
		if (getClass() != obj.getClass())
			return false;
		Value other = (Value) obj;
		if (alias == null) {
			if (other.alias != null)
				return false;
		} else if (!alias.equals(other.alias))
			return false;
		if (operatorType != other.operatorType)
			return false;
		return true;
	}

	@Override
	public OperatorType getOperatorType() {
		return operatorType;
	}

	@Override
	public void setOperatorType(OperatorType operatorType) {
		this.operatorType = operatorType;
	}

	@Override
	public Set<SelectColumnInfo> getSecurityColumnNames() {
		// A literal refers to no columns, so the interface's EMPTY_SET is returned.
		return EMPTY_SET;
	}

}

/*
 * The NULL literal, always printed as NULL. getInstance returns one shared unaliased instance, and
 * the public constructor makes a new instance with an alias.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class ValueNull extends Value {
	private static final String value = "NULL";
	private static final ValueNull instance = new ValueNull();

	private ValueNull() {
		
	}
	
	public ValueNull(String alias) {
		this.setAlias(alias);
	}

	public static ValueNull getInstance() {
		return instance;
	}
	
	@Override
	public void toString(StringBuilder builder) {
		builder.append(value);
	}

	@Override
	public String toValueString() {
		return value;
	}

	@Override
	public ValueNull clone() {
		// Returns itself, not a copy, so a clone shares alias and operator changes with its
		// original.
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		// Any two ValueNull objects with the same alias and operator are equal.
		return (obj instanceof ValueNull) && super.equals(obj);
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		return null;
	}
}

/*
 * Boolean literal operand that prints as true or false and reports the Boolean primitive type.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * getInstance hands out two shared instances, one per boolean; clone makes a new one, so a
 * cloned query can set an alias or operator without changing the shared instance.
 */
public class ValueBoolean extends Value {
	private boolean value;

	/**
	 * Both shared instances are built when the class loads, so getInstance only picks one and
	 * never allocates.
	 */
	private static final ValueBoolean instanceTrue = new ValueBoolean(true);
	private static final ValueBoolean instanceFalse = new ValueBoolean(false);

	private ValueBoolean(boolean value) {
		this.value = value;
	}
	
	public static ValueBoolean getInstance(boolean value) {
		return value ? instanceTrue : instanceFalse;
	}
	
	public static ValueBoolean getInstanceTrue() {
		return instanceTrue;
	}

	public static ValueBoolean getInstanceFalse() {
		return instanceFalse;
	}

	public boolean getValue() {
		return this.value;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = super.equals(obj);
		if (obj instanceof ValueBoolean) {
			ValueBoolean booleanObj = (ValueBoolean) obj;
			if (this.getValue() == booleanObj.getValue()) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public void toString(StringBuilder builder) {
		builder.append(getValue());
	}

	@Override
	public String toValueString() {
		return String.valueOf(this.getValue());
	}

	@Override
	public ValueBoolean clone() {
		ValueBoolean clonedValue = new ValueBoolean(this.value);
		// Copies alias and operator onto the fresh object; the shared instances are not touched.
		this.clone(clonedValue);
		return clonedValue;
	}	

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		// Fixed type: the value is always a Java boolean.
		return IMetaPrimitive.PrimitiveType.Boolean;
	}
}

/*
 * Integer operand stored as a long; it reports Long unless another primitive type was set with
 * setPrimitiveType.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class ValueInt extends Value {
	/**
	 * A long holds any int or long literal without overflow.
	 */
	private long value;
	private IMetaPrimitive.PrimitiveType primitiveType;

	public ValueInt() {
		
	}

	public ValueInt(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}
	
	public void setValue(long value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = super.equals(obj);
		if (obj instanceof ValueInt) {
			ValueInt valueIntObj = (ValueInt) obj;
			if (this.getValue() == valueIntObj.getValue()) {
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
		// Plain decimal text, e.g. -42 gives "-42".
		return String.valueOf(this.getValue());
	}

	@Override
	public ValueInt clone() {
		ValueInt clonedValue = new ValueInt();
		clonedValue.value = this.value;
		this.clone(clonedValue);
		return clonedValue;
	}	
	
	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		// Null means no override was set.
		return (primitiveType == null ? IMetaPrimitive.PrimitiveType.Long : primitiveType);
	}
	
	public final void setPrimitiveType(IMetaPrimitive.PrimitiveType primitiveType) {
		this.primitiveType = primitiveType;
	}
}

/*
 * Floating-point operand stored as a double; it reports Float unless another primitive type was
 * set with setPrimitiveType.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class ValueFloat extends Value {
	private double value;
	private IMetaPrimitive.PrimitiveType primitiveType;

	public ValueFloat() {
		
	}

	public ValueFloat(double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}
	
	public void setValue(double value) {
		this.value = value;
	}


	@Override
	public boolean equals(Object obj) {
		boolean result = super.equals(obj);
		if (obj instanceof ValueFloat) {
			ValueFloat floatObj = (ValueFloat) obj;
			// Values closer than 1e-9 count as equal, e.g. 0.1 + 0.2 and 0.3 differ by about
			// 5.6e-17 and match.
			if (Math.abs(this.getValue() - floatObj.getValue()) < 0.000000001D) {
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
		// Uses Java's double text form, e.g. 3 prints as "3.0".
		return String.valueOf(this.getValue());
	}

	@Override
	public ValueFloat clone() {
		ValueFloat clonedValue = new ValueFloat();
		clonedValue.value = this.value;
		this.clone(clonedValue);
		return clonedValue;
	}	
	
	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		// Null means no override was set.
		return (primitiveType == null ? IMetaPrimitive.PrimitiveType.Float : primitiveType);
	}
	
	public final void setPrimitiveType(IMetaPrimitive.PrimitiveType primitiveType) {
		this.primitiveType = primitiveType;
	}
}

/*
 * String operand written into the query verbatim, with no quotes or escaping, unlike ValueString;
 * it reports the String primitive type.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class ValueConstant extends Value {
	private String value = null;

	public ValueConstant() {
		// The default text is the empty string, not null.
		this.value = "";
	}

	public ValueConstant(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = super.equals(obj);
		if (obj instanceof ValueConstant) {
			ValueConstant valueStringObj = (ValueConstant) obj;
			if (this.getValue().equals(valueStringObj.getValue())) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public void toString(StringBuilder builder) {
		// Appended unchanged, e.g. abc prints as abc, where ValueString would print 'abc'.
		builder.append(getValue());
	}

	@Override
	public String toValueString() {
		// Returns the raw text, null included, without the alias or operator that toString adds.
		return value;
	}

	@Override
	public ValueConstant clone() {
		ValueConstant clonedValue = new ValueConstant();
		clonedValue.value = this.value;
		this.clone(clonedValue);
		return clonedValue;
	}	

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		return IMetaPrimitive.PrimitiveType.String;
	}
}

/*
 * Quoted string literal: it prints the text between single quotes with each inner quote doubled,
 * e.g. it's becomes 'it''s', and prints NULL for a null value. toValueString gives the same quoted
 * form, without the alias and operator that toString adds.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Objects;

public class ValueString extends Value {
	private String value = null;

	public ValueString() {
		// The default text is the empty string, so the literal prints as ''.
		this.value = "";
	}

	public ValueString(String value) {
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
		boolean propertiesEqual = super.equals(obj);
		if (obj instanceof ValueString) {
			ValueString valueStringObj = (ValueString) obj;
			// Objects.equals allows null text; a different value can only turn the base result to
			// false.
			if (!Objects.equals(this.getValue(), valueStringObj.getValue())) {
				propertiesEqual = false;
			}
		}
		return propertiesEqual;
	}

	@Override
	public void toString(StringBuilder builder) {
		if (getValue() == null) {
			builder.append("NULL");
		} else {
			builder.append('\'');
			// Doubling each quote keeps the text inside one literal: a ' becomes '', e.g. O'Neil
			// prints as 'O''Neil'.
			builder.append(getValue().replace("'", "''"));
			builder.append('\'');
		}
	}

	@Override
	public String toValueString() {
		StringBuilder stringBuilder = new StringBuilder();
		this.toString(stringBuilder);
		return stringBuilder.toString();
	}

	@Override
	public ValueString clone() {
		ValueString clonedValue = new ValueString();
		clonedValue.value = this.value;
		this.clone(clonedValue);
		return clonedValue;
	}	

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		return IMetaPrimitive.PrimitiveType.String;
	}
}

/*
 * Date-time operand holding a java.util.Date, reported as the DateTime primitive type; Calendar
 * inputs are reduced to their instant with getTime.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Calendar;
import java.util.Date;

public class ValueDate extends Value {
	private Date value;

	public ValueDate() {
		
	}

	public ValueDate(Calendar calendar) {
		// A null calendar throws NullPointerException here, as it does in setValue(Calendar).
		this.value = calendar.getTime();
	}
	
	public ValueDate(Date value) {
		this.value = value;
	}

	public Date getValue() {
		return value;
	}
	
	public void setValue(Date value) {
		this.value = value;
	}
	
	public void setValue(Calendar calendar) {
		this.value = calendar.getTime();
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = super.equals(obj);
		if (obj instanceof ValueDate) {
			ValueDate dateObj = (ValueDate) obj;
			if (this.getValue().equals(dateObj.getValue())) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public void toString(StringBuilder builder) {
		// Printed with Date.toString, so the text uses the JVM's default time zone.
		builder.append(getValue());
	}

	@Override
	public String toValueString() {
		// String.valueOf gives "null" for an unset date.
		return String.valueOf(this.getValue());
	}

	@Override
	public ValueDate clone() {
		ValueDate clonedValue = new ValueDate();
		// Assignment only: original and clone hold the same Date object.
		clonedValue.value = this.value;
		this.clone(clonedValue);
		return clonedValue;
	}	
	
	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		return IMetaPrimitive.PrimitiveType.DateTime;
	}
}

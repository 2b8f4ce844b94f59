/*
 * Placeholder operand for a query parameter, printed as "?". It may carry a parameter name and a
 * bound value, and it infers its primitive type from the Java class of that value. getInstance
 * returns one shared read-only instance: on it setParameterValue, setAlias and setOperatorType
 * throw UnsupportedOperationException, and clone returns it unchanged. Other instances are
 * writable and clone field by field.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Date;

public class ValueUnknown extends Value {
	private String parameterName;
	private Object parameterValue;
	
	private static final String representation = "?";
	
	/**
	 * Built through the private constructor with readOnly true; no other path in this class sets
	 * the flag to true.
	 */
	private static final ValueUnknown instance = new ValueUnknown(true);
	
	private boolean isReadOnly;
	
	public ValueUnknown() {
	}

	private ValueUnknown(boolean readOnly) {
		this.isReadOnly = readOnly;
	}

	public ValueUnknown(String parameterName) {
		this.parameterName = parameterName;
	}

	public static ValueUnknown getInstance() {
		return instance;
	}

	/**
	 * Builds a new writable instance on each call, so setting the value passes the read-only
	 * check.
	 */
	public static ValueUnknown getInstanceWithValue(Object parameterValue) {
		ValueUnknown instanceWithValue = new ValueUnknown();
		instanceWithValue.setParameterValue(parameterValue);
		
		return instanceWithValue;
	}

	public Object getParameterValue() {
		return this.parameterValue;
	}
	
	public void setParameterValue(Object parameterValue) {
		// Guards the shared instance, whose state would otherwise leak into every term that uses
		// it.
		if (isReadOnly) {
			throw new UnsupportedOperationException("Read-only");
		}
		
		this.parameterValue = parameterValue;
	}

	@Override
	public void setAlias(String alias) {
		if (isReadOnly) {
			throw new UnsupportedOperationException("Read-only");
		}
		super.setAlias(alias);
	}

	@Override
	public void setOperatorType(OperatorType operatorType) {
		if (isReadOnly) {
			throw new UnsupportedOperationException("Read-only");
		}
		super.setOperatorType(operatorType);
	}

	@Override
	public boolean equals(Object obj) {
		// Only the base fields count, so placeholders with different names or bound values but the
		// same alias and operator are equal.
		return (obj instanceof ValueUnknown) && super.equals(obj);
	}

	@Override
	public void toString(StringBuilder builder) {
		builder.append(representation);
	}

	@Override
	public String toValueString() {
		StringBuilder builder = new StringBuilder();
		this.toString(builder);
		return builder.toString();
	}

	@Override
	public ValueUnknown clone() {
		// The shared read-only instance is returned as is, so clones of it stay read-only and
		// identical.
		if (this.isReadOnly) {
			return this;
		}
		
		ValueUnknown clonedValue = new ValueUnknown();
		clonedValue.parameterName = this.parameterName;
		clonedValue.parameterValue = this.parameterValue;
		clonedValue.isReadOnly = this.isReadOnly;
		this.clone(clonedValue);
		return clonedValue;
	}	
	
	public final String getParameterName() {
		return parameterName;
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		// Picks a type from the bound value's class, e.g. Integer 5 gives Integer and Double 2.5
		// gives Float; a null value, or any other class such as Short, gives null.
		if (this.parameterValue != null) {
			if (this.parameterValue instanceof String) {
				return IMetaPrimitive.PrimitiveType.String;
			}
			if (this.parameterValue instanceof Integer) {
				return IMetaPrimitive.PrimitiveType.Integer;
			}
			if (this.parameterValue instanceof Long) {
				return IMetaPrimitive.PrimitiveType.Long;
			}
			// Both float and double map to Float, the same default type ValueFloat reports.
			if (this.parameterValue instanceof Float || this.parameterValue instanceof Double) {
				return IMetaPrimitive.PrimitiveType.Float;
			}
			if (this.parameterValue instanceof Date) {
				return IMetaPrimitive.PrimitiveType.DateTime;
			}
			if (this.parameterValue instanceof Boolean) {
				return IMetaPrimitive.PrimitiveType.Boolean;
			}
			return null;
			
		} else {
			return null;
		}
	}
}

package com.dravivo.languages.expressions;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Expr implements Cloneable {
	
	public enum PrimitiveType { Long, Double, String }
		
	protected int startLine;
	protected int startPosition;

	public Expr(int startLine, int startPosition) {
		this.startLine = startLine;
		this.startPosition = startPosition;
	}
	
	/**
	 * This is the public interface for expression evaluation. The user does not
	 * have to catch exceptions, they get wrapped into an exception, with the
	 * line and position information.
	 * 
	 * @param context
	 *            The context in which to evaluate the expression.
	 * @param extraVariables
	 *            The variables that the user defines
	 * @return the final value of the expression
	 * @throws ExpressionException
	 */
	public Object evaluate(final IContext context, 
			Map<String, Object> extraVariables) throws ExpressionException {
		try {
			return this.evaluateExpression(context, extraVariables);
		} catch (final ExpressionException e) {
			// Nested failures keep the position of the innermost expression that raised them
			// instead of being relabelled with this outer position.
			throw new ExpressionException(e.getStartLine(),
					e.getStartPosition(), e);
		} catch (final Exception e) {
			// Any other failure is tagged with this expression's start line and position.
			throw new ExpressionException(this.startLine, this.startPosition, e);
		}
	}
	
	/**
	 * This is the internal method for expression evaluation. Exceptions thrown
	 * here are wrapped by {@link #evaluate(IContext, Map)}.
	 * 
	 * @param context
	 *            The context in which to evaluate the expression.
	 * @param extraVariables
	 *            The variables that the user defines
	 * @return the final value of the expression
	 * @throws Exception
	 */
	public abstract Object evaluateExpression(final IContext context, 
			Map<String, Object> extraVariables) throws Exception;

	/**
	 * Return the max PrimitiveType of the values (only Integer, Long, Double and String are considered) 
	 * @param value1
	 * @param value2
	 * @return
	 */
	protected PrimitiveType getMaxPrimitiveType(final Object value1, Object value2) {
		List<Object> values = new ArrayList<Object>();
		values.add(value1);
		values.add(value2);
		return getMaxPrimitiveType(values);

	}
	
	/**
	 * Return the max PrimitiveType of the values (only Integer, Long, Double and String are considered) 
	 * @param values
	 * @return
	 */
	protected PrimitiveType getMaxPrimitiveType(List<Object> values) {
		PrimitiveType type = null;
		
		for (Object value: values){			
			PrimitiveType valueType = null;
			if (value instanceof Long || value instanceof Integer) {
				valueType = PrimitiveType.Long;
			} else if (value instanceof Double) {
				valueType = PrimitiveType.Double;
			} else if (value instanceof String) {
				valueType = PrimitiveType.String;
			}
			
			// find max
			if (valueType != null) {
				// Enum declaration order Long, Double, String defines the ranking, so reordering
				// PrimitiveType changes the result; Integer counts as Long, other types are
				// ignored, and null is returned when none match.
				if (type == null || valueType.compareTo(type) > 0)
					type = valueType;
			}
		}
		
		return type;
	}
	
	protected IDravivoObject translateVariableValueToObj(Object variableValue) {
		IDravivoObject variableObj = null;
		if (variableValue instanceof IDravivoObject) {
			variableObj = (IDravivoObject) variableValue;
		} else if (variableValue instanceof IDravivoIdentifier) {
			variableObj = ((IDravivoIdentifier) variableValue).getObject();
		} else if (variableValue instanceof List) {
			// For a list only the first element is taken; an empty list throws, and values of
			// other types give null.
			variableObj = ((List<IDravivoObject>) variableValue).get(0);
		}            		
		return variableObj;
	}
	
	@Override
	public Expr clone() {
		try {
			// The copy is shallow, so subclasses holding mutable fields share them with the clone.
			return (Expr) super.clone();
		} catch (final CloneNotSupportedException e) {
			throw new DravivoRuntimeException(e);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Every expression hashes to the same base value; subclasses combine it with their own
		// fields, and equality here only requires the same concrete class.
		return prime;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		return true;
	}
	
}

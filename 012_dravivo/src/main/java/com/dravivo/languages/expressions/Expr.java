/*
 * Base of the expression tree. evaluate runs a subclass's evaluateExpression and wraps any failure
 * in an ExpressionException carrying a source position. Helpers rank operand types for arithmetic
 * and turn variable values into objects. Equality and hashing at this level depend only on the
 * runtime class, leaving subclasses to add their own fields.
 */
package com.dravivo.languages.expressions;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starting point to evaluate any expression.
 */
public abstract class Expr implements Cloneable {
	
	/**
	 * Ranking returned by FunctionCall.getMaxPrimitiveType; BinaryExpr uses it to pick the long,
	 * decimal or string path.
	 */
	protected enum PrimitiveType {Long, Decimal, String};
	
	protected int startLine;
	protected int startPosition;
	
	public Expr(int startLine, int startPosition) {
		this.startLine = startLine;
		this.startPosition = startPosition;
	}
	
	public Object evaluate(IContext context, Map<String, Object> variables) throws ExpressionException {
		// An ExpressionException from a nested node keeps its position as it passes up through
		// each enclosing evaluate. The reported position is therefore that of the innermost node
		// that caught the original exception.
		try {
			return evaluateExpression(context, variables);
		} catch (ExpressionException e) {
			//Rethrow could be deeper in the path
			throw new ExpressionException(e.getStartLine(), e.getStartPosition(), e);
		} catch (Exception e) { 
			throw new ExpressionException(startLine, startPosition, e);
		}
	}
	
	public abstract Object evaluateExpression(IContext context, Map<String, Object> variables) throws Exception;
	
	/**
	 * The two operands are packed into a list so that binary operators and function arguments
	 * share one ranking.
	 */
	protected PrimitiveType getMaxPrimitiveType(Object lhs, Object rhs) {
		List<Object> params = new ArrayList<Object>();
		params.add(lhs);
		params.add(rhs);
		return getMaxPrimitiveType(params);
	}
	
	protected PrimitiveType getMaxPrimitiveType(List<Object> params) {
		return FunctionCall.getMaxPrimitiveType(params);
	}

	protected IDravivoObject translateVariableValueToObj(Object varValue) {
		IDravivoObject returnValue = null;
		if (varValue instanceof IDravivoObject) {
			returnValue = (IDravivoObject) varValue;
		} else if (varValue instanceof IDravivoIdentifier) {
			returnValue = ((IDravivoIdentifier) varValue).getObject();
		} else if (varValue instanceof List<?>) {
			// A list yields its first element cast to IDravivoObject, and an empty list throws
			// IndexOutOfBoundsException; null or any other type gives null.
			returnValue = (IDravivoObject)((List<?>) varValue).get(0);
		}
		return returnValue;
	}
		
	@Override
	public Expr clone() {
		try {
			// Object.clone makes a shallow copy, so child expressions are shared between the
			// original and the copy.
			return (Expr)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new DravivoRuntimeException(e);
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Constant, so subclasses can mix their own fields into it, as BinaryExpr does.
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
		// Any two instances of the same class are equal here; subclasses compare their own fields
		// on top of this.
		return true;
	}		
	
}

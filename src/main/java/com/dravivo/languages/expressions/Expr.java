/*
 * Base of the expression tree, in which each node evaluates itself against a context and a map of
 * named parameters. Callers use evaluate, which runs the subclass's evaluateExpression and turns
 * every failure into an ExpressionException carrying a source position. A failure that is already
 * an ExpressionException keeps its own position, so the deepest failing node is reported. Equality
 * here depends on class alone, and subclasses add their fields on top.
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
 * Abstract class for expressions in Dravivo statements
 */
public abstract class Expr implements Cloneable {
	/**
	 * Kinds of value ranked by getMaxPrimitiveType, which returns whatever FunctionCall computes
	 * for the given values.
	 */
	protected enum PrimitiveType {
		Long, Decimal, String, None
	}

	/**
	 * Source position of this node; evaluate reports it when an exception other than
	 * ExpressionException escapes evaluateExpression.
	 */
	protected int startLine;
	protected int startPosition;

	public Expr(int startLine, int startPosition) {
		this.startLine = startLine;
		this.startPosition = startPosition;
	}

	public Object evaluate(IContext context, Map<String, Object> parameters) throws ExpressionException {
		try {
			return evaluateExpression(context, parameters);
		} catch (ExpressionException ee) {
			// Rewraps using the inner exception's position, so enclosing nodes do not overwrite
			// the location of the node that actually failed.
			throw new ExpressionException(ee.getStartLine(), ee.getStartPosition(), ee);
		} catch (Exception e) {
			throw new ExpressionException(startLine, startPosition, e);
		}
	}

	public abstract Object evaluateExpression(IContext context, Map<String, Object> parameters) throws Exception;

	protected PrimitiveType getMaxPrimitiveType(Object obj1, Object obj2) {
		List<Object> objects = new ArrayList<Object>();
		objects.add(obj1);
		objects.add(obj2);
		return getMaxPrimitiveType(objects);
	}

	protected PrimitiveType getMaxPrimitiveType(List<Object> objects) {
		return FunctionCall.getMaxPrimitiveType(objects);
	}

	/**
	 * Accepts an object, an identifier (resolved to its object) or a list (its first element, so
	 * an empty list throws); any other value, including null, yields null.
	 */
	protected IDravivoObject translateVariableValueToObj(Object value) {
		IDravivoObject obj = null;
		if(value instanceof IDravivoObject) {
			obj = (IDravivoObject) value;
		}
		else if(value instanceof IDravivoIdentifier) {
			obj =((IDravivoIdentifier) value).getObject();
		}
		else if(value instanceof List) {
			obj =(IDravivoObject) ((List) value).get(0);
		}
		return obj;
	}
	
	@Override
	public Expr clone() {
		try {
			// Object.clone copies fields shallowly, so a clone shares child expressions and lists
			// with the original.
			return (Expr)super.clone();
		}
		catch(CloneNotSupportedException ce) {
			throw new DravivoRuntimeException(ce);
		}
	}
	
	// Use default Java toString

	@Override
	public int hashCode() {
		// Every node gets the same base hash, and subclasses fold their own fields into it;
		// positions take part in neither hashing nor equality.
		final int prime = 31;
		return prime;
	}

	
	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(null == obj) {
			return false;
		}
		if(getClass() != obj.getClass()) {
			return false;
		}
		// There is no state here ...
		return true;
	}
	
}

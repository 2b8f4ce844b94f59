/*
 * Arithmetic negation: evaluates its single operand and flips the sign of Integer, Long and Double
 * results, passing anything else through.
 */
package com.dravivo.languages.expressions;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Map;

public class UnaryExpr extends Expr {
	private Expr expr;

	public UnaryExpr(int start, int end, Expr expr) {
		super(start, end);
		this.expr = expr;
	}
	
	public Expr getExpr() {
		return expr;
	}

	@Override
	public Object evaluateExpression(IContext context,
			Map<String, Object> variables) throws Exception {
		Object result = expr.evaluate(context, variables);
		// Integer and Long both come back as a negated Long, so an Integer 5 yields Long -5.
		// Long.MIN_VALUE overflows and stays Long.MIN_VALUE.
		if (result instanceof Long || result instanceof Integer) {
			result = -((Number) result).longValue();
		} else if (result instanceof Double) {
			// Other results, such as a Float, a String or null, are returned unchanged.
			result = -(Double)result;
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((expr == null) ? 0 : expr.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		UnaryExpr other = (UnaryExpr) obj;
		if (expr == null) {
			if (other.expr != null) {
				return false;
			}
		} else if (!expr.equals(other.expr)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return String.format("-%s", expr);
	}

}

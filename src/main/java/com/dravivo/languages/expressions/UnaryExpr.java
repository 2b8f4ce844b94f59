/*
 * Negates the numeric result of one sub-expression, normalising it to Long or BigDecimal. Results
 * that are not numbers pass through unchanged, so negating a text value returns the text itself.
 */
package com.dravivo.languages.expressions;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Unary expression like a negation
 */
public class UnaryExpr extends Expr {

	private Expr expr;

	public UnaryExpr(int startLine, int startPosition, Expr expr) {
		super(startLine, startPosition);
		this.expr = expr;
	}

	public Expr getExpr() {
		return expr;
	}

	@Override
	public Object evaluateExpression(IContext context, Map<String, Object> parameters) throws Exception {
		Object result = this.expr.evaluate(context, parameters);

		// Integer types are negated as long, other numbers as BigDecimal
		if ((result instanceof Long) || (result instanceof Integer)) {
			// Integer 5 becomes Long -5; Short and Byte are not in this group and end up as
			// BigDecimal in the last branch.
			result = -((Number) result).longValue();
		} else if (result instanceof BigDecimal) {
			result = ((BigDecimal) result).negate();
		} else if (result instanceof Number) {
			// The value goes through its decimal text, so Double 1.5 becomes BigDecimal -1.5
			// rather than a binary-expanded value.
			result = new BigDecimal(result.toString()).negate();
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
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		UnaryExpr other = (UnaryExpr) obj;
		if (expr == null) {
			if (other.expr != null)
				return false;
		} else if (!expr.equals(other.expr))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return String.format("-%s", expr);
	}

	
}

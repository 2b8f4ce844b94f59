/*
 * Arithmetic negation of one operand that normalises the result type: whole numbers come back as
 * Long, other numbers as BigDecimal, and non-numeric values pass through unchanged.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.action.Context;

import java.math.BigDecimal;
import java.util.Map;

public class UnaryExpr extends Expr
{
	private Expr expr;

	public UnaryExpr(int startLine, int startPosition, Expr expr) {
		super(startLine, startPosition);
		this.expr = expr;
	}

	public Expr getExpr() {
		return expr;
	}

	@Override
	public boolean containsMathExpr() {
		return expr.containsMathExpr();
	}

	@Override
	public Object evaluateExpression(Context context, Map<String, Object> variables) throws Exception {
		Object value = expr.evaluate(context, variables);

		// Integer and Long are widened to long and negated, so an Integer operand yields a Long;
		// negating Long.MIN_VALUE wraps back to Long.MIN_VALUE.
		if (value instanceof Long || value instanceof Integer) {
			long number = ((Number) value).longValue();
			value = -number;
		} else if (value instanceof BigDecimal) {
			value = ((BigDecimal) value).negate();
		} else if (value instanceof Number) {
			// Other Number types, such as Double, go through their decimal string, so 0.1 becomes
			// BigDecimal -0.1 and not the double's binary expansion.
			value = new BigDecimal(value.toString()).negate();
		}

		return value;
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

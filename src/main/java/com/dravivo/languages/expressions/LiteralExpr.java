package com.dravivo.languages.expressions;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Map;

/**
 * A literal written in the expression: a boolean, an integer (Long), a decimal (BigDecimal), a
 * string, or empty (null). Its value is fixed at parse time.
 */
public class LiteralExpr extends Expr {

	private final Object value;

	public LiteralExpr(int startLine, int startPosition, Object value) {
		super(startLine, startPosition);
		this.value = value;
	}

	public boolean containsMathExpr() {
		return false;
	}

	@Override
	public Object evaluateExpression(IContext context, Map<String, Object> variables) {
		return value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		LiteralExpr other = (LiteralExpr) obj;
		if (value == null) {
			return other.value == null;
		}
		return value.equals(other.value);
	}

	@Override
	public String toString() {
		if (value == null) {
			return "empty";
		}
		if (value instanceof String) {
			return "'" + ((String) value).replace("'", "''") + "'";
		}
		return value.toString();
	}
}

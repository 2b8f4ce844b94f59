/*
 * Evaluates a fixed token by resolving it through Tokens with the session's component.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.action.Context;
import com.dravivo.core.conf.Tokens;

import java.util.Calendar;
import java.util.Map;

public class XasTokenExpr extends Expr
{

	private final String token;

	public XasTokenExpr(int startLine, int startPosition, String token) {
		super(startLine, startPosition);
		this.token = token;
	}

	@Override
	public boolean containsMathExpr() {
		return false;
	}

	@Override
	public Object evaluateExpression(Context context, Map<String, Object> parameters) {
		Object tokenValue = Tokens.resolveTokens(context.getSession().getComponent(), context, token);
		// A Calendar result is converted with getTime() to the Date it represents; other values,
		// null included, pass through unchanged.
		if (tokenValue instanceof Calendar) {
			return ((Calendar) tokenValue).getTime();
		} else {
			return tokenValue;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((token == null) ? 0 : token.hashCode());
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
		XasTokenExpr other = (XasTokenExpr) obj;
		if (token == null) {
			if (other.token != null) {
				return false;
			}
		} else if (!token.equals(other.token)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return String.format("%s", token);
	}

}

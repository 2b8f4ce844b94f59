/*
 * Holds a raw token that is resolved afresh on every evaluation through Tokens.resolveTokens,
 * using the session's component and the current context.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.conf.Tokens;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Calendar;
import java.util.Map;

public class XasTokenExpr extends Expr {
	private final String token;

	public XasTokenExpr(int start, int end, String value) {
		super(start, end);
		this.token = value;
	}

	@Override
	public Object evaluateExpression(IContext context,
			Map<String, Object> variables) {
		Object result = Tokens.resolveTokens(
				context.getSession().getComponent(), context, token);
		// A Calendar result is converted to a Date, because the date functions cast their
		// arguments to Date.
		if (result instanceof Calendar) {
			result = ((Calendar) result).getTime();
		}
		return result;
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
	public String	toString() {
		// Prints the token exactly as stored, with nothing added.
		return String.format("%s", token);
	}

}

/*
 * Resolves a token every time the expression is evaluated, through Tokens.resolveTokens with the
 * session's component and the current context, so the value can change between evaluations. A
 * Calendar result is turned into a Date, so date functions that cast their arguments to Date
 * accept it.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.conf.Tokens;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Calendar;
import java.util.Map;

/**
 * A token in an expression that is resolved when the expression is evaluated.
 */
public class XasTokenExpr extends Expr {

	/**
	 * Kept exactly as given; toString prints it unchanged and equality compares it.
	 */
	private final String token;
	
	public XasTokenExpr(int startLine, int startPosition, String token) {
		super(startLine, startPosition);
		this.token = token;
	}


	@Override
	public Object evaluateExpression(IContext context, Map<String, Object> parameters) {
		Object result = Tokens.resolveTokens(context.getSession().getComponent(), context,  this.token);
		if(result instanceof Calendar) {
			result = ((Calendar)result).getTime();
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
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		XasTokenExpr other = (XasTokenExpr) obj;
		if (token == null) {
			if (other.token != null)
				return false;
		} else if (!token.equals(other.token))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return String.format("%s", token);
	}

	
}

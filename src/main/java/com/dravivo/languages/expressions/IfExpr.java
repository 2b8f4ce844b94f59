/*
 * Evaluates a conditional expression: the condition is evaluated and cast to Boolean, and only the
 * matching branch is evaluated after it. The other branch's side effects and errors therefore
 * never occur. Equality and hashing cover all three sub-expressions.
 */
package com.dravivo.languages.expressions;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Map;

/**
 * An If statement in a Dravivo expression
 */
public class IfExpr extends Expr {

	/**
	 * A part that is null throws only when evaluation reaches it, while equals and hashCode accept
	 * nulls.
	 */
	private Expr condition;
	private Expr thenExpr;
	private Expr elseExpr;

	public IfExpr(int startLine, int startPosition, Expr condition, Expr thenExpr, Expr elseExpr) {
		super(startLine, startPosition);
		this.condition = condition;
		this.thenExpr = thenExpr;
		this.elseExpr = elseExpr;
	}

	@Override
	public Object evaluateExpression(IContext context, Map<String, Object> parameters) throws Exception {
		// A null or non-boolean condition value throws during the cast or unboxing, and evaluate
		// reports it at this node's position.
		if((Boolean) this.condition.evaluate(context, parameters)) {
			return this.thenExpr.evaluate(context, parameters);
		} else {
			return this.elseExpr.evaluate(context, parameters);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((condition == null) ? 0 : condition.hashCode());
		result = prime * result + ((thenExpr == null) ? 0 : thenExpr.hashCode());
		result = prime * result + ((elseExpr == null) ? 0 : elseExpr.hashCode());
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
		IfExpr other = (IfExpr) obj;
		if (condition == null) {
			if (other.condition != null)
				return false;
		} else if (!condition.equals(other.condition))
			return false;
		if (thenExpr == null) {
			if (other.thenExpr != null)
				return false;
		} else if (!thenExpr.equals(other.thenExpr))
			return false;
		if (elseExpr == null) {
			if (other.elseExpr != null)
				return false;
		} else if (!elseExpr.equals(other.elseExpr))
			return false;
		return true;
	}

	
	@Override
	public String toString() {
		return String.format("if %s than %s else %s", condition, thenExpr, elseExpr);
	}

	
}

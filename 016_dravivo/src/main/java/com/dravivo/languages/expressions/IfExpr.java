/*
 * Conditional expression: evaluates the condition and then only the chosen branch, so the other
 * branch's side effects and errors do not happen.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.action.Context;

import java.util.Map;

public class IfExpr extends Expr
{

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
	public boolean containsMathExpr() {
		// All three parts are checked, including a branch that a given evaluation would skip, so
		// the answer does not depend on the condition's value.
		return condition.containsMathExpr() || thenExpr.containsMathExpr() || elseExpr.containsMathExpr();
	}

	@Override
	public Object evaluateExpression(Context context, Map<String, Object> variables) throws Exception {
		// The condition must evaluate to a Boolean: any other type throws ClassCastException, and
		// null throws NullPointerException on unboxing.
		if ((Boolean) condition.evaluate(context, variables)) {
			return thenExpr.evaluate(context, variables);
		} else {
			return elseExpr.evaluate(context, variables);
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
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		IfExpr other = (IfExpr) obj;
		if (condition == null) {
			if (other.condition != null) {
				return false;
			}
		} else if (!condition.equals(other.condition)) {
			return false;
		}
		if (thenExpr == null) {
			if (other.thenExpr != null) {
				return false;
			}
		} else if (!thenExpr.equals(other.thenExpr)) {
			return false;
		}
		if (elseExpr == null) {
			if (other.elseExpr != null) {
				return false;
			}
		} else if (!elseExpr.equals(other.elseExpr)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return String.format("if %s than %s else %s", condition, thenExpr, elseExpr);
	}

}

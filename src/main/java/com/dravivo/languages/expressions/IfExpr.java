package com.dravivo.languages.expressions;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Map;

/**
 * An If statement in a Dravivo expression
 */
public class IfExpr extends Expr {

	private Expr condition;
	private Expr statement1;
	private Expr statement2;

	public IfExpr(int startLine, int startPosition, Expr condition, Expr statement1, Expr statement2) {
		super(startLine, startPosition);
		this.condition = condition;
		this.statement1 = statement1;
		this.statement2 = statement2;
	}

	@Override
	public Object evaluateExpression(IContext context, Map<String, Object> parameters) throws Exception {
		// A null condition throws on unboxing. Only the chosen branch is evaluated.
		if((Boolean) this.condition.evaluate(context, parameters)) {
			return this.statement1.evaluate(context, parameters);
		} else {
			return this.statement2.evaluate(context, parameters);
		}
	}

	/**
	 * Hash and equality cover all three sub-expressions, so two ifs are equal only when the whole
	 * tree matches.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((condition == null) ? 0 : condition.hashCode());
		result = prime * result + ((statement1 == null) ? 0 : statement1.hashCode());
		result = prime * result + ((statement2 == null) ? 0 : statement2.hashCode());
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
		if (statement1 == null) {
			if (other.statement1 != null)
				return false;
		} else if (!statement1.equals(other.statement1))
			return false;
		if (statement2 == null) {
			if (other.statement2 != null)
				return false;
		} else if (!statement2.equals(other.statement2))
			return false;
		return true;
	}

	
	@Override
	public String toString() {
		// Used for display only; the text is not parsed back.
		return String.format("if %s than %s else %s", condition, statement1, statement2);
	}

	
}

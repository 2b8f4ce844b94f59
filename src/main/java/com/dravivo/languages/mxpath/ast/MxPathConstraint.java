package com.dravivo.languages.mxpath.ast;

import com.dravivo.languages.expressions.Expr;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed MxPath constraint: its predicates, such as [Name = 'a'][Age > 3], in the order
 * written. Two constraints are equal when their predicates are equal, so layout differences in the
 * text do not matter.
 */
public class MxPathConstraint {

	private final List<Expr> expressions = new ArrayList<Expr>();

	public void addExpression(Expr expression) {
		expressions.add(expression);
	}

	public List<Expr> getExpressions() {
		return expressions;
	}

	@Override
	public int hashCode() {
		return expressions.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return expressions.equals(((MxPathConstraint) obj).expressions);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Expr expression : expressions) {
			sb.append("[").append(expression).append("]");
		}
		return sb.toString();
	}
}

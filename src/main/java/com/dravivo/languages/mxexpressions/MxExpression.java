package com.dravivo.languages.mxexpressions;

import com.dravivo.languages.expressions.Expr;
import com.dravivo.languages.expressions.ExpressionException;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A parsed microflow expression: the expression tree, the text it was parsed from and the names
 * of the variables it reads.
 */
public class MxExpression {
	private final Expr expr;
	private final String originalExpression;
	private final List<String> referencedVariables = new ArrayList<String>();

	public MxExpression(Expr expr, String originalExpression) {
		this.expr = expr;
		this.originalExpression = originalExpression;
	}

	/**
	 * Evaluates the expression with the given variable values; the map may gain entries (the
	 * current user is written into it when referenced).
	 */
	public Object evaluate(IContext context, Map<String, Object> variables) throws ExpressionException {
		for (String name : referencedVariables) {
			if ("currentUser".equalsIgnoreCase(name)) {
				variables.put(name, context.getCurrentUserObject());
			}
		}
		return expr.evaluate(context, variables);
	}

	/**
	 * Names of the variables the expression reads, without the leading '$', each once.
	 */
	public List<String> referencedVariables() {
		return referencedVariables;
	}

	void setReferencedVariables(Collection<String> names) {
		referencedVariables.clear();
		for (String name : names) {
			if (!referencedVariables.contains(name)) {
				referencedVariables.add(name);
			}
		}
	}

	@Override
	public String toString() {
		return originalExpression;
	}
}

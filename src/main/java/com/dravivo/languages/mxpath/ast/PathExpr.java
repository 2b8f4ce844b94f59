package com.dravivo.languages.mxpath.ast;

import com.dravivo.languages.expressions.Expr;
import com.dravivo.languages.expressions.ExpressionException;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One step of an MxPath path: an identifier (an entity, association or attribute name, dotted
 * parts joined with '.'), its predicates in the order written, and the step after the next '/'.
 */
public class PathExpr extends Expr {

	private final String identifier;
	private final List<Expr> expressions = new ArrayList<Expr>();
	private PathExpr subpath;

	public PathExpr(int startLine, int startPosition, String identifier) {
		super(startLine, startPosition);
		this.identifier = identifier;
	}

	public String identifier() {
		return identifier;
	}

	public void addExpression(Expr expression) {
		expressions.add(expression);
	}

	public List<Expr> getExpressions() {
		return expressions;
	}

	public PathExpr getSubpath() {
		return subpath;
	}

	public void setSubpath(PathExpr subpath) {
		this.subpath = subpath;
	}

	/**
	 * A path names stored data; it is turned into a database query and has no value of its own in
	 * memory.
	 */
	@Override
	public Object evaluateExpression(IContext context, Map<String, Object> parameters) throws Exception {
		throw new ExpressionException(startLine, startPosition,
				"Path '" + identifier + "' can only be evaluated by a database query");
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
		result = prime * result + expressions.hashCode();
		result = prime * result + ((subpath == null) ? 0 : subpath.hashCode());
		return result;
	}

	/**
	 * Paths are equal when their identifiers, predicates and sub paths are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		PathExpr other = (PathExpr) obj;
		if (identifier == null ? other.identifier != null : !identifier.equals(other.identifier))
			return false;
		if (!expressions.equals(other.expressions))
			return false;
		return subpath == null ? other.subpath == null : subpath.equals(other.subpath);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(identifier);
		for (Expr expression : expressions) {
			sb.append("[").append(expression).append("]");
		}
		if (subpath != null) {
			sb.append("/").append(subpath);
		}
		return sb.toString();
	}
}

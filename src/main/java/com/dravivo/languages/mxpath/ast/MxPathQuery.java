/*
 * Holds a parsed MxPath query as two immutable parts: an optional aggregate function and the first
 * path step. It gives them value semantics, so equal queries hash alike, and toString writes the
 * query back as text.
 */
package com.dravivo.languages.mxpath.ast;

import com.dravivo.languages.expressions.AggregateFunction;

/**
 * A parsed MxPath query: an absolute path such as //Module.Entity[...], optionally inside an
 * aggregate function such as count(//Module.Entity); without one, aggregateFunction is null.
 */
public class MxPathQuery {

	private final AggregateFunction aggregateFunction;
	private final PathExpr pathExpr;

	public MxPathQuery(AggregateFunction aggregateFunction, PathExpr pathExpr) {
		this.aggregateFunction = aggregateFunction;
		this.pathExpr = pathExpr;
	}

	public MxPathQuery(PathExpr pathExpr) {
		this(null, pathExpr);
	}

	public AggregateFunction aggregateFunction() {
		return aggregateFunction;
	}

	public PathExpr pathExpr() {
		return pathExpr;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((aggregateFunction == null) ? 0 : aggregateFunction.hashCode());
		result = prime * result + ((pathExpr == null) ? 0 : pathExpr.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		MxPathQuery other = (MxPathQuery) obj;
		// The aggregate functions are compared by reference, not with equals; two queries without
		// one match because both are null.
		if (aggregateFunction != other.aggregateFunction)
			return false;
		return pathExpr == null ? other.pathExpr == null : pathExpr.equals(other.pathExpr);
	}

	@Override
	public String toString() {
		// The leading slashes are added here, so the path step prints without them; with count as
		// the aggregate this gives count(//Module.Entity).
		String path = "//" + pathExpr;
		return aggregateFunction == null ? path : aggregateFunction + "(" + path + ")";
	}
}

/*
 * Groups child expressions under an optional operator and alias, and takes its name from the
 * alias, so a group without an alias has a null name. Copies are deep, made through each child's
 * copy(), and getMembers gathers the children's member references into one set.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A list of expressions with an optional operator and alias. Any {@linkplain Expression} object can be added to this list of expressions
 */
public class CompositeExpression implements Expression, Cloneable, Iterable<Expression> {
	private String alias;
	private List<Expression> expressions = new ArrayList<Expression>();
	private Operator operator;
	
	public String getAlias() {
		return alias;
	}
	
	public String getName() {
		return getAlias();
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	/**
	 * Returns this so additions can be chained, as in c.addExpression(a).addExpression(b).
	 */
	public CompositeExpression addExpression(Expression expression) {
		expressions.add(expression);
		return this;
	}
	
	/**
	 * Returns the live list, so changes made through it alter this expression, its hash code and
	 * its equality.
	 */
	public List<Expression> getExpressions() {
		return expressions;
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		result = prime * result + ((expressions == null) ? 0 : expressions.hashCode());
		result = prime * result + ((operator == null) ? 0 : operator.hashCode());
		return result;
	}
	
	public boolean equals(Object other) {
		if (this == other) 
			return true;
		if (other == null) 
			return false;
		if (getClass() != other.getClass()) 
			return false;
		CompositeExpression castedOther = (CompositeExpression) other;
		if (alias == null) {
			if (castedOther.alias != null) 
				return false;
		} else if (!alias.equals(castedOther.alias)) 
			return false;
		if (expressions == null) {
			if (castedOther.expressions != null) 
				return false;
		} else if (!expressions.equals(castedOther.expressions))
			return false;
		// Operator is an enum, so an identity comparison is enough here.
		if (operator != castedOther.operator) 
			return false;
		return true;
	}
	
	/**
	 * Writes the operator, then the children in parentheses separated by spaces, then the alias.
	 * ADDITION with children a and b and alias x gives "+ (a b) AS x"; with no operator, children
	 * or alias it gives "()".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (operator != null)
			builder.append(operator.toString()).append(' ');
		builder.append('(');
		boolean first = true;
		for (Expression expression : expressions) {
			if (first)
				first = false;
			else
				builder.append(' ');
			builder.append(expression);
		}
		builder.append(')');
		if (getAlias() != null)
			builder.append(" AS ").append(getAlias());
		return builder.toString();		
	}
	
	/**
	 * @return a deep copy of this object.
	 */
	public CompositeExpression deepCopy() {
		CompositeExpression result = new CompositeExpression();
		result.alias = alias;
		result.operator = operator;
		// Each child is copied with its own copy(), so nested composites are copied deeply too;
		// the operator enum value is shared.
		for (Expression e : expressions) {
			result.expressions.add(e.copy());
		}
		return result;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public Iterator<Expression> iterator() {
		return expressions.iterator();
	}
	
	public int size() {
		return expressions.size();
	}

	/**
	 * A composite carries no single primitive type, so this always returns null.
	 */
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		return null;
	}

	/**
	 * A null set from any child means the members can't be determined, so the whole result is null
	 * rather than a partial set. A reference object found in several children appears once.
	 */
	public Set<AssociationReference> getMembers() {
		HashSet<AssociationReference> result = new HashSet<AssociationReference>();
		if (expressions != null)
			for (Expression expr : expressions) {
				Set<AssociationReference> members = expr.getMembers();
				if (members == null)
					return null;
				result.addAll(members);
			}
		return result;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return deepCopy();
	}

    public Expression copy()
    {
        return deepCopy();
    }
}

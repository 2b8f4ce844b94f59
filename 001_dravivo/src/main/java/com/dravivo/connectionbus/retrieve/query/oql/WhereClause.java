/*
 * Models a boolean condition tree for a query: each clause holds an ordered list of items, either
 * terms or nested clauses, joined by one AND or OR operator, and the clause can be negated as a
 * whole. toString renders the tree as text and recurses into nested clauses, wrapping each in
 * parentheses. clone rebuilds the tree and can point a query's dependent term at its copy.
 * Security column names are gathered from every item, and the result becomes null as soon as any
 * item yields null.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WhereClause extends WhereClauseItem implements Cloneable {

	/**
	 * Joins a clause's items; toString gives the word placed between them, and toXML gives a
	 * booloperator element whose type attribute holds the same word.
	 */
	public enum WhereClauseOperatorType {
		AND, OR;

		static public WhereClauseOperatorType parse(String operatorType) {
			// Upper-cases with the English locale, so "or" gives OR; any other word makes valueOf
			// throw IllegalArgumentException.
			return valueOf(operatorType.toUpperCase(Locale.ENGLISH));
		}

		@Override
		public String toString() {
			String operatorType = "";
			if (this == AND) {
				operatorType = "AND";
			} else if (this == OR) {
				operatorType = "OR";
			}
			return operatorType;
		}

		public Element toXML(Document document) {
			Element operatorelement = document.createElement("booloperator");
			operatorelement.setAttribute("type", toString());
			return operatorelement;
		}
	}

	private List<WhereClauseItem> items;
	private WhereClauseOperatorType operatorType;
	private boolean deny;

	public WhereClause() {
		this(WhereClauseOperatorType.AND);
	}

	public WhereClause(WhereClauseOperatorType operatorType) {
		items = new ArrayList<WhereClauseItem>();
		this.operatorType = operatorType;
	}

	public WhereClause addItem(WhereClauseItem clause) {
		items.add(clause);
		return this;
	}

	public WhereClauseOperatorType getWhereClauseOperatorType() {
		return operatorType;
	}

	public void setWhereClauseOperatorType(WhereClauseOperatorType operatorType) {
		this.operatorType = operatorType;
	}

	/**
	 * Returns the live list, so adding to it changes this clause and its hash code.
	 */
	public List<WhereClauseItem> getItems() {
		return items;
	}

	/**
	 * Looks only at direct items and does not search inside nested clauses; returns null when no
	 * direct item is a WhereTerm.
	 */
	public WhereTerm getFirstWhereTerm() {
		for (WhereClauseItem item : items) {
			if (item instanceof WhereTerm) {
				return (WhereTerm) item;
			}
		}
		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (deny ? 1231 : 1237);
		result = prime * result + ((items == null) ? 0 : items.hashCode());
		result = prime * result + ((operatorType == null) ? 0 : operatorType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WhereClause other = (WhereClause) obj;
		if (deny != other.deny)
			return false;
		if (items == null) {
			if (other.items != null)
				return false;
		} else if (!items.equals(other.items))
			return false;
		if (operatorType != other.operatorType)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Several items under negation are wrapped in one pair of parentheses. For example, deny
		// with the term x = 1 and a nested clause, joined by OR, gives NOT (x = 1 OR (y = 2)). A
		// single item gets only the NOT prefix.
		if (mustDeny()) {
			sb.append("NOT ");
			if (items.size() > 1) {
				sb.append('(');
			}
		}
		boolean first = true;
		for (WhereClauseItem item : items) {
			if (!first) {
				sb.append(' ').append(operatorType.toString()).append(' ');
			} else {
				first = false;
			}
			if (item instanceof WhereClause) {
				sb.append('(').append(item.toString()).append(')');
			} else {
				sb.append(item);
			}
		}
		if (mustDeny() && items.size() > 1) {
			sb.append(')');
		}
		return sb.toString();
	}

	@Override
	public boolean mustDeny() {
		return deny;
	}

	@Override
	public void setDeny(boolean deny) {
		this.deny = deny;
	}

	@Override
	public WhereClause clone() {
		return clone(null, null);
	}

	/**
	 * Builds new items rather than sharing them. When oldQuery's dependent term is found anywhere
	 * in the tree, newQuery is repointed to its copy, so newQuery must be non-null whenever
	 * oldQuery is.
	 */
	public WhereClause clone(SelectQuery oldQuery, SelectQuery newQuery) {
		WhereClause clone = new WhereClause();

		clone.operatorType = operatorType;
		clone.deny = deny;
		for (WhereClauseItem item : items) {
			if (item instanceof WhereTerm) {
				WhereTerm term = ((WhereTerm) item);
				WhereTerm newTerm = term.clone();
				clone.items.add(newTerm);
				if (oldQuery != null && term.equals(oldQuery.getDependentWhereTerm())) {
					newQuery.setDependentWhereTerm(newTerm);
				}
			} else if (item instanceof WhereClause) {
				clone.items.add(((WhereClause) item).clone(oldQuery, newQuery));
			}
		}
		return clone;
	}

	@Override
	public Set<SelectColumnInfo> getSecurityColumnNames() {
		// A clause with no items returns an empty set, which differs from the null result.
		Set<SelectColumnInfo> result = new HashSet<SelectColumnInfo>();
		for (WhereClauseItem item : items) {
			Set<SelectColumnInfo> names = item.getSecurityColumnNames();
			if (names!=null)
				result.addAll(names);
			else
				// none of the security constraints can now be honored. Return null.
				return null;
		}
		return result;
	}

}

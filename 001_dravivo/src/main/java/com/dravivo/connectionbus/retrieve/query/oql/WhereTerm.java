/*
 * Models one comparison in a query condition: an optional left operand, an operator, an optional
 * right operand, and a negation flag. The operator enum converts between symbols or keywords and
 * constants for parsing, text output and XML. toString assembles the text from these parts, and
 * equals and hashCode compare the operands, the operator and the flag. clone copies each operand
 * through that operand's own clone. Two further fields mark constraint terms and hold metaobject
 * access ids; clone copies them, but they play no part in equality.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WhereTerm extends WhereClauseItem implements Cloneable {

	public enum WhereTermOperatorType {
		EQUAL, NOT_EQUAL, LESS, GREATER, LESS_OR_EQUAL, GREATER_OR_EQUAL, IN, EXIST, LIKE, IS, BETWEEN;

		/**
		 * Matches the symbols =, !=, <, <=, >, >= and the keywords after upper-casing, so "like"
		 * gives LIKE. The keyword for EXIST is EXISTS, and unmatched text returns null instead of
		 * throwing.
		 */
		static public WhereTermOperatorType parse(String operatorType) {
			WhereTermOperatorType result = null;
			operatorType = operatorType.toUpperCase(Locale.ENGLISH);
			if (operatorType.equals("="))
				result = EQUAL;
			else if (operatorType.equals("!="))
				result = NOT_EQUAL;
			else if (operatorType.equals("<"))
				result = LESS;
			else if (operatorType.equals("<="))
				result = LESS_OR_EQUAL;
			else if (operatorType.equals(">"))
				result = GREATER;
			else if (operatorType.equals(">="))
				result = GREATER_OR_EQUAL;
			else if (operatorType.equals("IN"))
				result = IN;
			else if (operatorType.equals("EXISTS"))
				result = EXIST;
			else if (operatorType.equals("LIKE"))
				result = LIKE;
			else if (operatorType.equals("IS")) {
				result = IS;
			} else if (operatorType.equals("BETWEEN")) {
				result = BETWEEN;
			}
			return result;
		}

		@Override
		public String toString() {
			String operatorValue = "";
			if (this == EQUAL)
				operatorValue = "=";
			else if (this == NOT_EQUAL)
				operatorValue = "!=";
			else if (this == GREATER)
				operatorValue = ">";
			else if (this == GREATER_OR_EQUAL)
				operatorValue = ">=";
			else if (this == LESS)
				operatorValue = "<";
			else if (this == LESS_OR_EQUAL)
				operatorValue = "<=";
			else if (this == IN)
				operatorValue = "IN";
			else if (this == EXIST)
				operatorValue = "EXISTS";
			else if (this == LIKE)
				operatorValue = "LIKE";
			else if (this == IS)
				operatorValue = "IS";
			else if (this == BETWEEN)
				operatorValue = "BETWEEN";
			return operatorValue;
		}

		/**
		 * Unlike toString, the type attribute holds the constant's name, for example
		 * GREATER_OR_EQUAL instead of >=, with EXISTS written for EXIST.
		 */
		public Element toXML(Document document) {
			Element operatorelement = document.createElement("comparisonoperator");
			String operatorName = "";
			if (this == EQUAL)
				operatorName = "EQUAL";
			else if (this == NOT_EQUAL)
				operatorName = "NOT_EQUAL";
			else if (this == GREATER)
				operatorName = "GREATER";
			else if (this == GREATER_OR_EQUAL)
				operatorName = "GREATER_OR_EQUAL";
			else if (this == LESS)
				operatorName = "LESS";
			else if (this == LESS_OR_EQUAL)
				operatorName = "LESS_OR_EQUAL";
			else if (this == IN)
				operatorName = "IN";
			else if (this == EXIST)
				operatorName = "EXISTS";
			else if (this == LIKE)
				operatorName = "LIKE";
			else if (this == IS)
				operatorName = "IS";
			else if (this == BETWEEN)
				operatorName = "BETWEEN";
			operatorelement.setAttribute("type", operatorName);
			return operatorelement;
		}
	}

	/**
	 * Either side can be any SelectColumn, including a SubQuery, and either side may stay null.
	 */
	private SelectColumn leftElementField;
	private SelectColumn rightElementField;
	private boolean deny;

	private WhereTermOperatorType operatorType;
	
	/**
	 * Left out of equals and hashCode, so two terms that differ only here compare equal.
	 */
	private boolean isConstraintsQueryTerm;
	private Set<UUID> metaobjectAccessIds;

	public WhereTerm() {
		this(WhereTermOperatorType.EQUAL);
	}

	public WhereTerm(WhereTermOperatorType operatorType) {
		this.operatorType = operatorType;
	}

	public WhereTerm(WhereTermOperatorType operatorType, SelectColumn leftElementField, SelectColumn rightElementField) {
		this.operatorType = operatorType;
		this.leftElementField = leftElementField;
		this.rightElementField = rightElementField;
	}

	public SelectColumn getLeftElementField() {
		return leftElementField;
	}

	public SelectColumn getRightElementField() {
		return rightElementField;
	}

	public void setLeftElementField(SelectColumn leftElementField) {
		this.leftElementField = leftElementField;
	}

	public void setRightElementField(SelectColumn rightElementField) {
		this.rightElementField = rightElementField;
	}

	public WhereTermOperatorType getWhereTermOperatorType() {
		return operatorType;
	}

	public void setWhereTermOperatorType(WhereTermOperatorType operatorType) {
		this.operatorType = operatorType;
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
	public String toString() {
		// Builds the text as [NOT ][left ]OP [(]right[)]. For example, left age, GREATER and right
		// 18 give age > 18. With no left, EXIST and right s give EXISTS (s).
		boolean requireBraces = false;
		boolean hasPrecedingSpace = false;
		StringBuilder sb = new StringBuilder();

		if (mustDeny()) {
			sb.append("NOT ");
		}

		if (getLeftElementField() != null) {
			sb.append(getLeftElementField().toString());
			hasPrecedingSpace = true;
		}

		WhereTermOperatorType opType = getWhereTermOperatorType();
		if (opType != null) {

			// The right side is wrapped in parentheses for every EXISTS and for an IN whose right
			// side is not a SubQuery; a SubQuery after IN keeps its own text.
			if ((opType.equals(WhereTermOperatorType.IN) && !(getRightElementField() instanceof SubQuery))
					|| opType.equals(WhereTermOperatorType.EXIST))
				requireBraces = true;

			// The space is added only after a written left operand, so a term with no left operand
			// begins directly with its operator.
			if (hasPrecedingSpace)
				sb.append(" ");

			sb.append(opType.toString());
			sb.append(" ");
		}

		if (requireBraces)
			sb.append("(");

		if (getRightElementField() != null) {
			sb.append(getRightElementField().toString());
		}

		if (requireBraces)
			sb.append(")");

		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (deny ? 1231 : 1237);
		result = prime * result + ((leftElementField == null) ? 0 : leftElementField.hashCode());
		result = prime * result + ((operatorType == null) ? 0 : operatorType.hashCode());
		result = prime * result + ((rightElementField == null) ? 0 : rightElementField.hashCode());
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
		WhereTerm other = (WhereTerm) obj;
		if (deny != other.deny)
			return false;
		if (leftElementField == null) {
			if (other.leftElementField != null)
				return false;
		} else if (!leftElementField.equals(other.leftElementField))
			return false;
		if (operatorType != other.operatorType)
			return false;
		if (rightElementField == null) {
			if (other.rightElementField != null)
				return false;
		} else if (!rightElementField.equals(other.rightElementField))
			return false;
		return true;
	}

	@Override
	public WhereTerm clone() {
		// Starts from the EQUAL default, which copyTo then overwrites with this term's operator.
		WhereTerm clone = new WhereTerm();
		copyTo(clone);
		return clone;
	}

	/**
	 * Operands are copied through their own clone, but the access-id set is assigned by reference,
	 * so the copy and this term share one Set.
	 */
	protected void copyTo(WhereTerm other) {
		if (leftElementField != null)
			other.leftElementField = leftElementField.clone();
		if (rightElementField != null)
			other.rightElementField = rightElementField.clone();
		other.operatorType = operatorType;
		other.deny = deny;
		other.isConstraintsQueryTerm = isConstraintsQueryTerm;
		other.metaobjectAccessIds = metaobjectAccessIds;
	}

	@Override
	public Set<SelectColumnInfo> getSecurityColumnNames() {
		// Checks left, then right. A null from either present operand makes the whole result null,
		// while a missing operand adds nothing.
		Set<SelectColumnInfo> result = new HashSet<SelectColumnInfo>();
		if (leftElementField != null) {
			Set<SelectColumnInfo> names = leftElementField.getSecurityColumnNames();
			if (names != null)
				result.addAll(names);
			else
				// none of the security constraints can now be honored.
				return null;
		}
		if (rightElementField != null) {
			Set<SelectColumnInfo> names = rightElementField.getSecurityColumnNames();
			if (names != null)
				result.addAll(names);
			else
				// none of the security constraints can now be honored.
				return null;
		}
		return result;
	}

    public final boolean isConstraintsQueryTerm() {
		return this.isConstraintsQueryTerm;
    }

	public final void setConstraintsQueryTerm(boolean value) {
		this.isConstraintsQueryTerm = value;
	}

    public final Set<UUID> getMetaobjectAccessIds() {
		return this.metaobjectAccessIds;
    }

	public final void setMetaobjectAccessIds(Set<UUID> value) {
		this.metaobjectAccessIds = value;
	}
}

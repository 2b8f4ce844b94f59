/*
 * One change to apply to an object: the kind of change, the attribute or association it targets,
 * and the expression that gives the value. getMemberName and toString both choose the attribute
 * when its name is non-empty and the association otherwise.
 */
package com.dravivo.modules.microflowengine.actions.mxobject;

import com.dravivo.languages.mxexpressions.MxExpression;

public class ChangeActionItem {
	
	public static enum ChangeType { SET, ADD, REMOVE };

	ChangeType type;
	String attributeName;
	String associationName;
	MxExpression expression;
	
	public ChangeActionItem(ChangeActionItem.ChangeType type, String attributeName, String associationName, MxExpression expression) {
		this.type = type;
		this.attributeName = attributeName;
		this.associationName = associationName;
		this.expression = expression;
	}
	
	public final ChangeType getType() {
		return type;
	}

	public final void setType(ChangeType type) {
		this.type = type;
	}

	public final String getAttributeName() {
		return attributeName;
	}

	public final void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public final String getAssociationName() {
		return associationName;
	}

	public final void setAssociationName(String associationName) {
		this.associationName = associationName;
	}

	public final MxExpression getExpression() {
		return expression;
	}

	public final void setExpression(MxExpression expression) {
		this.expression = expression;
	}
	
	/**
	 * attributeName must not be null here, since isEmpty is called on it; an empty attribute name
	 * selects the association.
	 */
	public final String getMemberName() {
		return this.attributeName.isEmpty() ? this.associationName : this.attributeName;
	}

	@Override
	public String toString() {
		// Formats the change as {type,member=expression}, for example {SET,Name=<expression>}.
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(type).append(",").append("".equals(attributeName) ? associationName : attributeName);
		sb.append("=").append(expression).append("}");
		return sb.toString();
	}
	
}

/*
 * Holds one change to apply to an object: the kind of change (set, add or remove), the member it
 * targets as either an attribute name or an association name, and the parsed expression that
 * supplies the value. The action factory builds these from model change items for change and
 * create-and-change actions.
 */
package com.dravivo;

import com.dravivo.languages.mxexpressions.MxExpression;

public class ChangeItem {

    public enum ChangeType {
        SET, ADD, REMOVE
    }

    ChangeType type;
    String attributeName;
    String association;
    MxExpression value;

    public ChangeItem(ChangeType type, String attributeName, String association, MxExpression value) {
        super();
        this.type = type;
        this.attributeName = attributeName;
        this.association = association;
        this.value = value;
    }

    public final ChangeType getType() {
        return this.type;
    }

    public final void setType(ChangeType type) {
        this.type = type;
    }

    public final String getAttributeName() {
        return this.attributeName;
    }

    public final void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public final String getAssociation() {
        return this.association;
    }

    public final void setAssociation(String association) {
        this.association = association;
    }

    public final MxExpression getValue() {
        return this.value;
    }

    public final void setValue(MxExpression value) {
        this.value = value;
    }

    /**
     * Prefers the attribute name and returns the association only when the attribute name is the
     * empty string.
     */
    public final String getMemberName() {
        return attributeName.isEmpty() ? association : attributeName;
    }
    
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder("{");
        // Prints like {SET,Name=value}, showing the association in place of the attribute when the
        // attribute name is the empty string.
        sb.append(type).append(",").append(!"".equals(attributeName) ? attributeName : association);
        sb.append("=").append(value).append("}");
        return sb.toString();
    }
}

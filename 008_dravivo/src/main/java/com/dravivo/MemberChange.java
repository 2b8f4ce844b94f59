/*
 * Mutable holder for one change to an object member: the kind of change, the member name with a
 * fallback, and the expression that yields the new value. ObjectCommitter evaluates and applies
 * it, and the mapper functions key their results on getEffectiveName.
 */
package com.dravivo;

import com.dravivo.languages.mxexpressions.MxExpression;

public class MemberChange {

    /**
     * SET converts the evaluated value and replaces the member's value; ADD and REMOVE edit the
     * identifier list of a reference member.
     */
    public static enum MemberChangeType {
        SET,
        ADD,
        REMOVE,
    };

    MemberChangeType type;
    String name;
    String fallbackName;
    MxExpression expression;

    public MemberChange(MemberChangeType type, String name, String fallbackName, MxExpression expression) {
        super();
        this.type = type;
        this.name = name;
        this.fallbackName = fallbackName;
        this.expression = expression;
    }

    public final MemberChangeType getType() {
        return this.type;
    }

    public final void setType(MemberChangeType type) {
        this.type = type;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getFallbackName() {
        return this.fallbackName;
    }

    public final void setFallbackName(String fallbackName) {
        this.fallbackName = fallbackName;
    }

    public final MxExpression getExpression() {
        return this.expression;
    }

    public final void setExpression(MxExpression expression) {
        this.expression = expression;
    }

    public final String getEffectiveName() {
        // An empty name falls back, e.g. name "" with fallback "Total" gives "Total"; a null name
        // throws NullPointerException here.
        return this.name.isEmpty() ? this.fallbackName : this.name;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        // Makes the same choice as getEffectiveName, but "".equals tolerates a null name, which
        // then prints as "null".
        sb.append(this.type).append(",").append("".equals(this.name) ? this.fallbackName : this.name);
        sb.append("=").append(this.expression);
        sb.append("}");
        return sb.toString();
    }
}

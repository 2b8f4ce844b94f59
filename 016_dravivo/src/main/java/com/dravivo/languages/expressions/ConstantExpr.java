/*
 * Resolves a configured constant once, at construction, and returns that value on every
 * evaluation, ignoring the context and the variable map. Equality and hashing use the resolved
 * value.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;

import java.util.Map;

public class ConstantExpr extends Expr {

    private Object result;

    public ConstantExpr(LocalComponent component, int startPos, int endPos, String token) {
        super(startPos, endPos);
        // Drops the token's first character before the lookup, so that prefix is never part of the
        // constant name.
        result = component.configuration().getConstantValue(token.substring(1));
    }

    @Override
    public boolean containsMathExpr() {
        return false;
    }

    @Override
    public Object evaluateExpression(Context context, Map<String, Object> values) {
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((this.result == null) ? 0 : this.result.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!super.equals(other))
            return false;
        if (getClass() != other.getClass())
            return false;
        ConstantExpr expr = (ConstantExpr) other;
        // Two constants from different tokens are equal if they resolve to equal values and the
        // parent's equals agrees.
        if (result == null) {
            if (expr.result != null)
                return false;
        } else if (!result.equals(expr.result))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return String.format("%s", result);
    }

}

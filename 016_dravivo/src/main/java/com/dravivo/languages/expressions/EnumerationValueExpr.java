/*
 * Resolves a qualified enumeration value name to its meta value once, at construction, and returns
 * that object on every evaluation. BinaryExpr's equality can then match it against identifier
 * strings. Equality and hashing use the enumeration name plus identifier, not object identity.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EnumerationValueExpr extends Expr {

	private IMetaEnumValue metaEnumValue;

	public EnumerationValueExpr(LocalComponent component, int startPos, int endPos, String name) {
		super(startPos, endPos);
		// The split is at the last dot, so "A.B.C" names value "C" of enumeration "A.B".
		String enumerationName = StringUtils.substringBeforeLast(name, ".");
		String enumerationValueName = StringUtils.substringAfterLast(name, ".");

		metaEnumValue = (IMetaEnumValue) component.schemeManager().getEnumeration(enumerationName)
				.getEnumValues().get(enumerationValueName);
	}

	@Override
	public boolean containsMathExpr() {
		return false;
	}

	@Override
	public Object evaluateExpression(Context context, Map<String, Object> values) throws Exception {
		return metaEnumValue;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ (metaEnumValue == null ? 0
						: (metaEnumValue.getEnumeration().getName() + "." + metaEnumValue.getIdentifier()).hashCode());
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
		EnumerationValueExpr expr = (EnumerationValueExpr) other;
		// Both sides are compared by the same name-dot-identifier key that hashCode uses, so equal
		// nodes hash alike.
		if (metaEnumValue == null) {
			if (expr.metaEnumValue != null)
				return false;
		} else if (expr.metaEnumValue == null)
			return false;
		else if (!(metaEnumValue.getEnumeration().getName() + "." + metaEnumValue.getIdentifier())
				.equals(expr.metaEnumValue.getEnumeration().getName() + "." + expr.metaEnumValue.getIdentifier()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return String.format("%s", metaEnumValue);
	}

}

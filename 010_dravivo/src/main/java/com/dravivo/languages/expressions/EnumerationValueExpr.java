/*
 * Looks up an enumeration value once, when the expression is built from text such as "Enum.Value".
 * Evaluation returns that same value each time. Two such expressions are equal when their
 * enumeration names and value identifiers match.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EnumerationValueExpr extends Expr {

	private IMetaEnumValue metaEnumValue;

	public EnumerationValueExpr(LocalComponent lc, int line, int position, String s) {
		super(line, position);
		// The split is at the last dot, so "A.B.C" gives enumeration "A.B" and value "C".
		String enumName = StringUtils.substringBeforeLast(s, ".");
		String enumValue = StringUtils.substringAfterLast(s, ".");
		metaEnumValue = (IMetaEnumValue) lc.schemeManager().getEnumeration(enumName).getEnumValues().get(enumValue);
	}

	@Override
	public Object evaluateExpression(IContext context, Map<String, Object> extraVariables) throws Exception {
		return metaEnumValue;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Hashes the same name-plus-identifier key that equals compares, so equal expressions
		// share a hash.
		result = prime * result + ((metaEnumValue == null) ? 0 : (metaEnumValue.getEnumeration().getName()+"."+metaEnumValue.getIdentifier()).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The superclass check already rejects null and other classes.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		EnumerationValueExpr other = (EnumerationValueExpr) obj;
		if (metaEnumValue == null) {
			if (other.metaEnumValue != null)
				return false;
		} else if (other.metaEnumValue == null)
			return false;
		else if (!(metaEnumValue.getEnumeration().getName()+"."+metaEnumValue.getIdentifier())
				.equals(other.metaEnumValue.getEnumeration().getName()+"."+other.metaEnumValue.getIdentifier()))
			return false;
		return true;
	}	

	@Override
	public String toString() {
		return String.format("%s", metaEnumValue);
	}

}

/*
 * Resolves a qualified enumeration value once, at construction, through the component's scheme
 * manager, and returns that same meta value on every evaluation. Equality and hashing compare the
 * enumeration name joined to the value identifier, not object identity.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EnumerationValueExpr extends Expr 
{
	private IMetaEnumValue metaEnumValue;

	public EnumerationValueExpr(LocalComponent component, int startLine, int startPosition, String qualifiedEnumValue)
	{
		super(startLine, startPosition);
		
		// Splits at the last dot, so "A.B.C" gives enumeration "A.B" and value "C". With no dot,
		// StringUtils yields the whole string as the enumeration and "" as the value.
		String enumeration = StringUtils.substringBeforeLast(qualifiedEnumValue, ".");
		String value = StringUtils.substringAfterLast(qualifiedEnumValue, ".");
		metaEnumValue = component.schemeManager().getEnumeration(enumeration).getEnumValues().get(value);
	}

	@Override
	public Object evaluateExpression(IContext context, Map<String, Object> existingObjects) throws Exception 
	{
		return metaEnumValue;		
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		// Hashes the "enumeration.identifier" text that equals compares, so separately resolved
		// nodes for the same value hash alike.
		result = prime * result + ((metaEnumValue == null) ? 0 : (metaEnumValue.getEnumeration().getName() + "." + metaEnumValue.getIdentifier()).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		EnumerationValueExpr other = (EnumerationValueExpr)obj;
		// A null metaEnumValue on only one side makes the nodes unequal; on both sides it makes
		// them equal.
		if (metaEnumValue == null)
		{
			if (other.metaEnumValue != null)
				return false;
		}
		else if (other.metaEnumValue == null)
			return false;
		else if (!(metaEnumValue.getEnumeration().getName() + "." + metaEnumValue.getIdentifier()).equals(other.metaEnumValue.getEnumeration().getName() + "." + other.metaEnumValue.getIdentifier()))
			return false;
		return true;
	}

	@Override
	public String toString() 
	{
		return String.format("%s", metaEnumValue);
	}
}

/*
 * Holds an object member typed as Integer, turning stored text into an Integer and narrowing
 * whatever Number the base getter returns. Parsing and the initial-value path share
 * getValueFromString, so both treat null or empty text as no value.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoInteger;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class DravivoIntegerImpl extends DravivoObjectMemberImpl<Integer> implements DravivoInteger
{
	private static final long serialVersionUID = -4286662459075986935L;

	public DravivoIntegerImpl(String memberName)
	{
		super(memberName);
	}

	public DravivoIntegerImpl(String metaMemberName, boolean persistable, String memberValue)
	{
		super(metaMemberName, persistable, memberValue);
	}

	public DravivoIntegerImpl(IMetaPrimitive metaMemberPrimitive)
	{
		super(metaMemberPrimitive);
	}

	@Override
	public Integer getValueFromString(String stringValue)
	{
		// Null and empty text both map to null rather than 0, so an unset member stays unset.
		if(stringValue == null || stringValue.isEmpty())
		{
			return null;
		}
		// Integer.parseInt throws NumberFormatException on non-numeric or out-of-range text, for
		// example "12a" or "2147483648".
		return Integer.parseInt(stringValue);
	}
	
	@Override
	public Integer getValue(IContext context) {
		// Reading the result as a Number and calling intValue converts whatever numeric object the
		// base getter hands back; null passes through as null.
		Number value = super.getValue(context);
		if(value == null) {
			return null;
		} else {
			return value.intValue();
		}
	}

	@Override
	public void parseInitialValueFromString(String stringValue)
	{
		setInitialValue(getValueFromString(stringValue));
	}
}

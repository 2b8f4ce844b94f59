/*
 * Holds an object member typed as Long, converting stored text with Long.parseLong.
 * parseInitialValueFromString runs the same conversion before setInitialValue, so null or empty
 * text gives a null initial value.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoLong;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class DravivoLongImpl extends DravivoObjectMemberImpl<Long> implements DravivoLong
{
	private static final long serialVersionUID = 3685458606661714695L;

	public DravivoLongImpl(String memberName)
	{
		super(memberName);
	}

	public DravivoLongImpl(String metaMemberName, boolean persistable, String memberValue)
	{
		super(metaMemberName, persistable, memberValue);
	}

	public DravivoLongImpl(IMetaPrimitive metaMemberPrimitive)
	{
		super(metaMemberPrimitive);
	}

	@Override
	public Long getValueFromString(String stringValue)
	{
		// Empty text is treated like null, so "" gives no value instead of a parse error, while
		// "-5" gives -5L.
		if(stringValue == null || stringValue.isEmpty())
		{
			return null;
		}
		else
		{
			return Long.parseLong(stringValue);
		}
	}

	@Override
	public void parseInitialValueFromString(String stringValue)
	{
		setInitialValue(getValueFromString(stringValue));
	}
}

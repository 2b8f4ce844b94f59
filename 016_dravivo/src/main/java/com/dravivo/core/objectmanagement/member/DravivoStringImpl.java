/*
 * Holds a string object member whose writes through the three-argument setValue are checked
 * against a maximum length before the base class stores them. The limit comes from the constructor
 * argument or from the metadata's getLength, and strings need no conversion, so text passes
 * through unchanged.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.objectmanagement.member.DravivoString;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class DravivoStringImpl extends DravivoObjectMemberImpl<String> implements DravivoString
{
	private static final long serialVersionUID = 4916936931529002835L;

	/**
	 * A value of zero or less disables the check; the constructor taking persistable never sets
	 * it, so it stays 0.
	 */
	private int maxLength;

	public DravivoStringImpl(String memberName, int maxLength)
	{
		super(memberName);
		this.maxLength = maxLength;
	}

	public DravivoStringImpl(String metaMemberName, boolean persistable, String memberValue)
	{
		super(metaMemberName, persistable, memberValue);
	}

	public DravivoStringImpl(IMetaPrimitive metaMemberPrimitive)
	{
		super(metaMemberPrimitive);
		this.maxLength = metaMemberPrimitive.getLength();
	}

	@Override
	public String getValueFromString(String stringValue)
	{
		return stringValue;
	}

	@Override
	public void parseInitialValueFromString(String stringValue)
	{
		// The text goes straight to setInitialValue; this method does not call checkLength itself.
		setInitialValue(stringValue);
	}

	@Override
	public void setValue(IContext context, String value, boolean checkForOverrides)
	{
		// The length check runs before the base setter, so an overlong value throws without being
		// stored.
		checkLength(value);
		super.setValue(context, value, checkForOverrides);
	}

	private void checkLength(String value)
	{
		// With maxLength 5, "abcde" passes and "abcdef" (length 6) throws; null values are never
		// checked.
		if (maxLength > 0 && value != null && value.length() > maxLength)
		{
			
			String msg = "Attribute '"+this.getMxObject().getType()+"."+getName()+"' has a maximum length of "+maxLength+", tried setting a value of length "+value.length()+".";
			
			throw new CoreRuntimeException(msg);
		}
	}
}

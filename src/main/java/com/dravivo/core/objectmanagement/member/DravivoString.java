/*
 * String object member that enforces an optional maximum length on writes through setValue. The
 * length check runs only in setValue, not on initial values parsed from text.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.systemwideinterfaces.core.IContext;

public class DravivoString extends DravivoObjectMemberImpl<String> {

	private static final long serialVersionUID = 4916936931529002835L;
	private int maxLength;
	
	public DravivoString(String component, int maxLength) {
		super(component);
		this.maxLength = maxLength;
	}
	
	/**
	 * This constructor leaves maxLength at 0, which checkLength treats as having no limit.
	 */
	public DravivoString(String component, boolean readOnly, String name) {
		super(component, readOnly, name);
	}
	
	@Override
	public String getValueFromString(String stringValue) {
		return stringValue;
	}

	@Override
	public void parseInitialValueFromString(String stringValue) {
		this.setInitialValue(stringValue);
	}
	
	@Override
	public void setValue(IContext context, String theValue) {
		this.setValue(context, theValue, true);
	}

	@Override
	public void setValue(IContext context, String theValue, boolean flush) {
		checkLength(theValue);
		super.setValue(context, theValue, flush);
	}
	
	
	private void checkLength(String theValue) {
		// A limit of 0 or less disables the check, and null always passes. With maxLength 10, an
		// 11-character value throws a CoreRuntimeException naming Type.member and both lengths.
		// The stored value is untouched in that case, because the check runs before
		// super.setValue.
		if (maxLength > 0 && theValue != null && theValue.length() > maxLength) {
			throw new CoreRuntimeException("Attribute '" + this.getMxObject().getType() + "."
			    + getName() + "' has a maximum length of " + maxLength + ", tried setting a value of length " + theValue.length() + ".");
		}
		
	}
}

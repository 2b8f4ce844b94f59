/*
 * Integer-typed object member that turns stored text into Integer values and uses that conversion
 * to set its initial value.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;

public class DravivoInteger extends DravivoObjectMemberImpl<Integer> {

	private static final long serialVersionUID = -4286662459075986935L;

	public DravivoInteger(String component) {
		super(component);
	}

	public DravivoInteger(String component, boolean readOnly, String name) {
		super(component, readOnly, name);
	}
	
	@Override
	public Integer getValueFromString(String stringValue) {
		// A null string is rejected, an empty string means "no value" and yields null, and any
		// other text goes through Integer.parseInt, so input such as "12a" raises
		// NumberFormatException.
		if (stringValue == null) {
			throw new IllegalArgumentException("Integer string value should not be null");
		}	 else if(stringValue.isEmpty()) {
			return null;
		} else {
			return Integer.parseInt(stringValue);
		}
	}
	
	@Override
	public void parseInitialValueFromString(String stringValue) {
		this.setInitialValue(this.getValueFromString(stringValue));
	}
}

/*
 * Long-typed object member whose initial value can be parsed from text.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;

public class DravivoLong extends DravivoObjectMemberImpl<Long> {

	private static final long serialVersionUID = 3685458606661714695L;

	public DravivoLong(String component) {
		super(component);
	}
	
	public DravivoLong(String component, boolean readOnly, String name) {
		super(component, readOnly, name);
	}

	@Override
	public Long getValueFromString(String stringValue) {
		// Null throws, an empty string maps to a null value, and other text goes to
		// Long.parseLong. Values outside the long range, or text with non-digit characters,
		// therefore raise NumberFormatException.
		if (stringValue == null) {
			throw new IllegalArgumentException("Long string value should not be null");
		}	 else if(stringValue.isEmpty()) {
			return null;
		} else {
			return Long.parseLong(stringValue);
		}
	}
	
	@Override
	public void parseInitialValueFromString(String stringValue) {
		this.setInitialValue(this.getValueFromString(stringValue));
	}
}

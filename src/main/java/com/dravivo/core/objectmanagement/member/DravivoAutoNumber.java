/*
 * Holds a Long auto number that callers cannot write. Text parses to a Long only to set the
 * initial value, and the three-argument setValue always throws, whatever context or skipValidation
 * flag is passed.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * 
 * Implementation of auto number member.
 * 
 */
public class DravivoAutoNumber extends DravivoObjectMemberImpl<Long> {

    private static final long serialVersionUID = 2513649497791695562L;
 
    public DravivoAutoNumber(String memberName) {
        super(memberName);
    }
    
	public DravivoAutoNumber(String memberName, boolean attributeIsVirtual, String metaDefaultValueAsString) {
		super(memberName, attributeIsVirtual, metaDefaultValueAsString);
	}

	public DravivoAutoNumber(IMetaPrimitive metaPrimitive) {
		super(metaPrimitive);
    }

	@Override
	public Long getValueFromString(String stringValue){
		// Null or empty text means no value, so the initial value stays null. Other text must be a
		// decimal long: "42" gives 42L, while "4.2" or "abc" throws NumberFormatException.
		if (stringValue == null || stringValue.isEmpty())
			return null;
		
		return Long.parseLong(stringValue);
	}

	@Override
	public void parseInitialValueFromString(String defaultValueAsString) {
		setInitialValue(getValueFromString(defaultValueAsString));
	}
	
	@Override
	public void setValue(IContext context, Long newValue, boolean skipValidation) {
		// Rejected before the superclass sees the value, so skipValidation cannot bypass the rule.
		throw new UnsupportedOperationException("Autonumber value can not be set manually.");
	}

}

/*
 * Holds a Boolean value. Text parses to a Boolean for the initial value, with null or empty text
 * meaning no value. The three-argument setValue refuses null and otherwise passes on to the
 * superclass.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * 
 * Implementation of Boolean member.
 * 
 */
public class DravivoBoolean extends DravivoObjectMemberImpl<Boolean> {

    private static final long serialVersionUID = -7157025438700051576L;

    public DravivoBoolean(String memberName) {
        super(memberName);
    }
    
	public DravivoBoolean(String memberName, boolean attributeIsVirtual, String metaDefaultValueAsString) {
		super(memberName, attributeIsVirtual, metaDefaultValueAsString);
	}
	
	public DravivoBoolean(IMetaPrimitive metaPrimitive) {
		super(metaPrimitive);
    }

	@Override
	public Boolean getValueFromString(String stringValue){
		if (stringValue == null || stringValue.isEmpty())
			return null;
		
		// parseBoolean gives true only for "true" in any letter case. Any other non-empty text,
		// such as "yes" or "1", gives false rather than an error.
		return Boolean.parseBoolean(stringValue);
	}

	@Override
	public void parseInitialValueFromString(String defaultValueAsString) {
		setInitialValue(getValueFromString(defaultValueAsString));
	}
	
	@Override
	public void setValue(IContext context, Boolean newValue, boolean skipValidation) {
		// The initial value may be null because parsing allows it, but once set this overload
		// cannot put the member back to null.
		if (newValue == null)
			throw new IllegalArgumentException("Boolean member can not be set to null");
		
		super.setValue(context, newValue, skipValidation);
	}
	

}

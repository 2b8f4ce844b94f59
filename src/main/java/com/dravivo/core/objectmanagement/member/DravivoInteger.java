/*
 * Integer member that parses decimal text, treats empty text as null, and returns reads narrowed
 * through Number.intValue.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.systemwideinterfaces.core.IContext;

public class DravivoInteger extends DravivoObjectMemberImpl<Integer> {
    private static final long serialVersionUID = -4286662459075986935L;

    public DravivoInteger(String name) {
        super(name);
    }

    public DravivoInteger(String name, boolean isVirtual, String actionName) {
        super(name, isVirtual, actionName);
    }

    @Override
    public Integer getValueFromString(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Integer string value should not be null");
        } else if (value.isEmpty()) {
            return null;
        }
        // parseInt throws NumberFormatException for "1.5", for "1,000" and for anything past
        // 2147483647.
        return Integer.parseInt(value);
    }
    
    @Override
    public Integer getValue(IContext context) {
    	Number value =  super.getValue(context);
    	// A null value stays null; anything else is returned as its int value.
    	return (value != null) ? value.intValue(): null;
    }

    @Override
    public void parseInitialValueFromString(String value) {
        setInitialValue(getValueFromString(value));
    }

}

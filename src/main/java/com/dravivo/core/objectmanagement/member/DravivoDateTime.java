/*
 * Holds a Date as epoch milliseconds in text form. getValueFromString and parseValueToString undo
 * each other: text becomes a Date through Long.parseLong, and a Date becomes text through
 * Long.toString of getTime. The localize flag comes from the constructor or the meta primitive;
 * this class only stores it and returns it from shouldLocalize.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Date;

/**
 * 
 * Implementation of DateTime member.
 * 
 */
public class DravivoDateTime extends DravivoObjectMemberImpl<Date> {
    
    private static final long serialVersionUID = 3625738166900858296L;
    /**
     * Only kept and reported here; the conversions below ignore it.
     */
    private final boolean localize;

    public DravivoDateTime(String memberName, boolean localize) {
        super(memberName);
        this.localize = localize;
    }

    public DravivoDateTime(String attributeName, boolean attributeIsVirtual, String metaDefaultValueAsString, boolean localize) {
        super(attributeName, attributeIsVirtual, metaDefaultValueAsString);
        this.localize = localize;
    }

    public DravivoDateTime(IMetaPrimitive metaPrimitive) {
        super(metaPrimitive);
        this.localize = metaPrimitive.shouldLocalizeDate();
    }

    /**
     * Wraps epoch milliseconds in a Date and uses the superclass two-argument setValue.
     */
    public void setValue(IContext context, long newDate) {
    	super.setValue(context, new Date(newDate));
    }

	@Override
	public Date getValueFromString(String stringValue){
		if (stringValue == null || stringValue.isEmpty())
			return null;
		
		// Example: "86400000" gives one day after the epoch (1970-01-02T00:00:00Z). Non-numeric
		// text throws NumberFormatException.
		long millis = Long.parseLong(stringValue);
		return new Date(millis);
	}

	@Override
	public void parseInitialValueFromString(String defaultValueAsString) {
		setInitialValue(getValueFromString(defaultValueAsString));
	}

	@Override
	public String parseValueToString(IContext context) {
		Date date = getValue(context);
		// An empty string maps back to null in getValueFromString, so a null value keeps its
		// meaning in a round trip.
		if (date == null)
			return "";
		
		return Long.toString(date.getTime());
	}
	
    public boolean shouldLocalize() {
        return this.localize;
    }
}

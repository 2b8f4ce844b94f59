package com.dravivo.systemwideinterfaces.core.meta;

import java.util.Map;

/**
 * An IMetaEnumeration define a list of allowed strings as a type, as String is allowed as type for a attribute. 
 */
public interface IMetaEnumeration {
	
	/**
	 * @return the name of the enumeration, used as a type
	 */
	public String getName();
	
	/**
	 * @return a map of all possible values for this enumeration
	 */
	public Map<String, IMetaEnumValue> getEnumValues();
		
}

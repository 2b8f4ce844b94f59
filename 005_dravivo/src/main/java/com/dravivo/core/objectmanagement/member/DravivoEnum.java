package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;

/**
 * Interface for enumeration property of a business object instance.
 * 
 */
public interface DravivoEnum extends IDravivoObjectMember<String> {
	
	/**
	 * Returns definition of corresponding enumeration from System Meta model
	 * 
	 * @return enumeration meta object
	 */
	public IMetaEnumeration getEnumeration();
	
	/**
	 * Checks if given enumerationValue string (respresenting a literal in an enumeration) is in the set 
	 * of allowed values in the Meta model.
	 * 
	 * @return true if enumerationValue string in the set of allowed values, and false in other case.
	 */
	public Boolean isValid(IContext context, String enumerationValue);	
	
}

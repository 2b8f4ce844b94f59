/*
 * Declares a member whose value is one object identifier, reporting its reference type and
 * offering a deserialization setter.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

/**
 * Interface for parent-side reference property of a business object instance. 
 * 
 */
public interface DravivoObjectReference extends IDravivoObjectMember<IDravivoIdentifier> {

	public String referenceType();
	
	/**
	 * Boxed Boolean return, so unboxing a null result would throw.
	 */
	public Boolean isBoth();
	
	public void setValueFromDeserialization(IContext context, IDravivoIdentifier value);
	
}

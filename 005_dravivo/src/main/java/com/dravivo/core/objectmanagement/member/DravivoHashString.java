/*
 * Declares a string member stored as a hash, with methods to set the hash, verify candidate values
 * and check emptiness.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

/**
 * Interface for hashed string property of a business object instance.
 * 
 */
public interface DravivoHashString extends IDravivoObjectMember<String> {

	/**
	 * Unlike setHash, takes no context.
	 */
	public void setInitialHash(String password);
	
	public void setHash(IContext context, String hash);
	
	public boolean verifyValue(IContext context, String value);
	
	public String getUnhashedValue(IContext context);

	public boolean isEmpty();
	
}

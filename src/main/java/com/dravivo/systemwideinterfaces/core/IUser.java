/*
 * User as seen by the runtime, with name, role names, Boolean status flags, backing object and
 * language.
 */
package com.dravivo.systemwideinterfaces.core;

import java.util.Set;

public interface IUser {

	public String getName();
	
	public Set<String> getUserRoleNames();
	
	public Boolean isAnonymous();
	
	public Boolean isWebserviceUser();
	
	public Boolean isBlocked();
	
	public Boolean isActive();

	public IDravivoObject getDravivoObject();
	
	public ILanguage getLanguage();
}

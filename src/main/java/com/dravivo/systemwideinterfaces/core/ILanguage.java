/*
 * Language with a code, its backing object and its text direction.
 */
package com.dravivo.systemwideinterfaces.core;

public interface ILanguage {

	public String getCode();
	public IDravivoObject getDravivoObject();
	
	public boolean isRightToLeft();
}

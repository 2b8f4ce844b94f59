package com.dravivo.core.actionmanagement;

import com.dravivo.systemwideinterfaces.core.UserAction;

/**
 * Adds and removes user action classes by type.
 */
public interface IActionRegistry
{
	
	/**
	 * register action
	 * @param actionClass
	 */
	public void registerUserAction(Class<? extends UserAction<?>> actionClass);
	
	/**
	 * deregister action
	 * @param actionClass
	 */
	public void deregisterUserAction(Class<? extends UserAction<?>> actionClass);

}

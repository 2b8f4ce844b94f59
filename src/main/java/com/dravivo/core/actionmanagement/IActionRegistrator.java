/*
 * Declares one method that takes a user action class to register.
 */
package com.dravivo.core.actionmanagement;

import com.dravivo.systemwideinterfaces.core.UserAction;

public interface IActionRegistrator {

	void registerUserAction(Class<? extends UserAction<?>> userActionClass);
}

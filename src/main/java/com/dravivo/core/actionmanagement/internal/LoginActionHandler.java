/*
 * Runs the login for LoginAction, returning the session, and reports the user name.
 */
package com.dravivo.core.actionmanagement.internal;

import com.dravivo.systemwideinterfaces.core.ISession;

public interface LoginActionHandler {
	ISession executeAction() throws Exception;

	String getUserName();
}

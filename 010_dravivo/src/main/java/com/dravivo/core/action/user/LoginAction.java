/*
 * Authenticates a client login and opens a session for the user. The constructor pulls the session
 * manager, user name, password and current session id out of a parameter map. executeAction loads
 * the user under a system context and throws AuthenticationRuntimeException at the first account
 * check that fails. Only then does it check the password and ask the session manager to initialize
 * the session. A wrong password outside development mode raises the user's stored failed-login
 * count, and from the third failure on it also blocks the user.
 */
package com.dravivo.core.action.user;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.session.SessionManager;
import com.dravivo.core.session.User;
import com.dravivo.systemwideinterfaces.core.AuthenticationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ISession;
import com.dravivo.systemwideinterfaces.core.UserAction;

import java.util.Map;

import org.json.JSONObject;

public class LoginAction extends UserAction<ISession> {

	private final SessionManager sessionManager;
	private final String userName;
	private final String password;
	private final String currentSessionId;

	public static final String SESSION_MANAGER_PARAM = "sessionManager";
	public static final String USER_NAME_PARAM = "userName";
	public static final String PASSWORD_PARAM = "password";
	public static final String CURRENT_SESSION_ID_PARAM = "currentSessionId";
	public static final String CURRENT_REQUEST = "request";

	public LoginAction(IContext context, Map<String, ? extends Object>  params) {
		super(context);
		// Each value is cast from the map as is. A missing key leaves the field null, and a value
		// of the wrong type throws ClassCastException right here in the constructor.
		sessionManager = (SessionManager) params.get(SESSION_MANAGER_PARAM);
		userName = (String) params.get(USER_NAME_PARAM);
		password = (String) params.get(PASSWORD_PARAM);
		currentSessionId = (String) params.get(CURRENT_SESSION_ID_PARAM);
		// The metadata records the user name but never the password.
		metaInfo = new JSONObject().put("type", "LoginAction").put("user", userName);
	}

	@Override
	public ISession executeAction() throws Exception {
		ICore core = getComponent().core();
		IContext systemContext = core.createSystemContext();
		User user = core.getUser(systemContext, userName);
		// The checks run in a fixed order, so the message names only the first one that fails. For
		// example, a user who is both inactive and blocked is reported as not active.
		if (user == null)
			throw new AuthenticationRuntimeException("Login FAILED: unknown user '" + userName + "'.");
		if (user.isWebserviceUser())
			throw new AuthenticationRuntimeException("Login FAILED: client login attempt for web service user '" + userName + "'.");
		if (user.isAnonymous())
			throw new AuthenticationRuntimeException("Login FAILED: client login attempt for guest user '" + userName + "'.");
		if (!user.isActive())
			throw new AuthenticationRuntimeException("Login FAILED: user '" + userName + "' is not active.");
		if (user.isBlocked())
			throw new AuthenticationRuntimeException("Login FAILED: user '" + userName + "' is blocked.");
		if (user.getUserRoleNames().isEmpty())
			throw new AuthenticationRuntimeException("Login FAILED: user '" + userName + "' does not have any user roles.");
		// The password is checked only after every account check has passed, so rejected accounts
		// never have their failed-login count raised.
		if (!core.authenticate(systemContext, user, password))
			throw new AuthenticationRuntimeException(handleFailedAuthentication(user));
		return sessionManager.intializeSession(user, currentSessionId);
	}

	private String handleFailedAuthentication(User user) throws CoreException {
		if (!getComponent().core().isInDevelopment()) {
			// Example: a stored count of 1 becomes 2 and produces "(2 failed logins)". A stored
			// count of 2 becomes 3 and blocks the user.
			int noOfAttempts = user.getFailedLogins() + 1 ;
			user.setFailedLogins(noOfAttempts);
			
			if (noOfAttempts >= 3) {
				user.setBlocked(true);
			}
			// The count and the block flag are committed before the message is built. Blocked
			// users were already rejected at the earlier check, so isBlocked below is true only
			// when the line above has just set it.
			user.commit();
			
			if (user.isBlocked()) {
				// The cluster manager interval is divided by 60,000, treating it as milliseconds,
				// and integer division drops any remainder. For example, 300000 gives 5 minutes
				// and 90000 gives 1.
				return "Login FAILED: invalid password for user '" + user.getName() + "', user failed to login for the third time and therefore is blocked now for approximately "+ (getComponent().configuration().getClusterManagerActionInterval() / (60 * 1000)) +" minutes.";
			}
			return "Login FAILED: invalid password for user '" + user.getName() + "' (" + noOfAttempts + " failed " + (noOfAttempts == 1 ? "login)" : "logins)") + ".";
		}
		// In development mode the count is left alone and no one is blocked.
		return "Login FAILED: invalid password for user '" + user.getName() + "'.";
	}

	public String getUserName() {
		return userName;
	}
}

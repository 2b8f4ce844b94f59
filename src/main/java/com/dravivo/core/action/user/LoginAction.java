/*
 * Logs a user in. A temporary system session looks up the user by name, runs the account checks
 * and then verifies the password. On success the session manager sets up the session for the user,
 * reusing the given current session id. A wrong password raises the failed-login counter and may
 * block the account. The system session is closed on every path, and an error from closing never
 * hides the first failure.
 */
package com.dravivo.core.action.user;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.session.SessionFactory;
import com.dravivo.core.session.SessionManager;
import com.dravivo.core.session.SystemSession;
import com.dravivo.core.session.User;
import com.dravivo.systemwideinterfaces.core.AuthenticationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ISession;
import com.dravivo.systemwideinterfaces.core.UserAction;

import java.util.Map;

import org.json.JSONObject;

public class LoginAction
        extends UserAction<ISession> {

    private final SessionManager sessionManager;
    private final java.lang.String userName;
    private final java.lang.String password;
    private final java.lang.String currentSessionId;
    public static final java.lang.String SESSION_MANAGER_PARAM = "sessionManager";
    public static final java.lang.String USER_NAME_PARAM = "userName";
    public static final java.lang.String PASSWORD_PARAM = "password";
    public static final java.lang.String CURRENT_SESSION_ID_PARAM = "currentSessionId";
    public static final java.lang.String CURRENT_REQUEST = "request";

    /**
     * Reads the manager, name, password and session id from the map by the constants below. A
     * missing key leaves the field null, and a value of the wrong type fails the cast here with
     * ClassCastException.
     */
    public LoginAction(IContext context, Map<java.lang.String, ? extends Object> attributes) {
        super(context);
        this.sessionManager = (SessionManager)attributes.get(SESSION_MANAGER_PARAM);
        this.userName = (java.lang.String)attributes.get(USER_NAME_PARAM);
        this.password = (java.lang.String)attributes.get(PASSWORD_PARAM);
        this.currentSessionId = (java.lang.String)attributes.get(CURRENT_SESSION_ID_PARAM);
        // The meta-info records the user name but not the password.
        this.metaInfo = new JSONObject().put("type", "LoginAction").put("user", this.userName);
    }

    public ISession executeAction()
            throws Exception {
        ICore core = this.getComponent().core();
        SystemSession system = SessionFactory.createSystemSession(this.getComponent());
        java.lang.Throwable failure = null;
        try {
            // Lookups and authentication run under the system session's context, not the caller's,
            // since no user session exists yet.
            IContext context = system.createContext();
            User user = core.getUser(context, this.userName);
            // The checks run in this order and the first one that fails throws, so the password is
            // only tried, and failed logins only counted, for a known, active, unblocked client
            // user with at least one role.
            if (user == null) {
                throw new AuthenticationRuntimeException("Login FAILED: unknown user '" + this.userName + "'.");
            }
            if (user.isWebserviceUser()) {
                throw new AuthenticationRuntimeException("Login FAILED: client login attempt for web service user '" + this.userName + "'.");
            }
            if (user.isAnonymous()) {
                throw new AuthenticationRuntimeException("Login FAILED: client login attempt for guest user '" + this.userName + "'.");
            }
            if (!user.isActive()) {
                throw new AuthenticationRuntimeException("Login FAILED: user '" + this.userName + "' is not active.");
            }
            if (user.isBlocked()) {
                throw new AuthenticationRuntimeException("Login FAILED: user '" + this.userName + "' is blocked.");
            }
            if (user.getUserRoleNames().isEmpty()) {
                throw new AuthenticationRuntimeException("Login FAILED: user '" + this.userName + "' does not have any user roles.");
            }
            // The failure message is built by handleFailedAuthentication, which also updates and
            // commits the counter before the exception is thrown.
            if (!core.authenticate(context, user, this.password)) {
                throw new AuthenticationRuntimeException(this.handleFailedAuthentication(user));
            }
            return this.sessionManager.initializeSession(user, this.currentSessionId);
        }
        catch (java.lang.Throwable t) {
            // The failure is remembered so the finally block can attach any close error to it as
            // suppressed, instead of letting the close error replace it.
            failure = t;
            throw t;
        }
        finally {
            if (system != null) {
                if (failure != null) {
                    try {
                        system.close();
                    }
                    catch (java.lang.Throwable t) {
                        failure.addSuppressed(t);
                    }
                } else {
                    // With no earlier failure, an exception from close propagates as the method's
                    // own failure.
                    system.close();
                }
            }
        }
    }

    private java.lang.String handleFailedAuthentication(User user)
            throws CoreException {
        // Example: a user with 2 earlier fails reaches 3 here and is blocked. With 0 earlier fails
        // the message reads "(1 failed login)".
        int fails = user.getFailedLogins().intValue() + 1;
        user.setFailedLogins(fails);
        if (fails >= 3) {
            user.setBlocked(true);
        }
        // The counter and block flag are saved before the exception is thrown, so they stay in
        // place even though the login fails.
        user.commit();
        if (user.isBlocked()) {
            // The minutes come from integer division of the interval in milliseconds. Example:
            // 300000 ms shows as 5 minutes, and 90000 ms shows as 1.
            return "Login FAILED: invalid password for user '" + user.getName() + "', user failed to login for the third time and therefore is blocked now for approximately " + this.getComponent().configuration().getClusterManagerActionInterval() / 60000L + " minutes.";
        }
        return "Login FAILED: invalid password for user '" + user.getName() + "' (" + fails + " failed " + (fails == 1 ? "login)" : "logins)") + ".";
    }

    public java.lang.String getUserName() {
        return this.userName;
    }
}

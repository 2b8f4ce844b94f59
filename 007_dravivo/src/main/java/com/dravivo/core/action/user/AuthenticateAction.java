/*
 * Wraps a password check as a user action whose result says whether the password matches the given
 * user. The metadata records the action type and the user name, but not the password.
 */
package com.dravivo.core.action.user;

import com.dravivo.core.session.User;
import com.dravivo.ExtendedContext;
import com.dravivo.systemwideinterfaces.core.IUser;
import com.dravivo.systemwideinterfaces.core.UserAction;

import org.json.JSONObject;

public class AuthenticateAction extends UserAction<Boolean> {
    protected final IUser user;
    protected final String password;

    public AuthenticateAction(ExtendedContext context, IUser user, String password) {
        super(context);
        this.user = user;
        this.password = password;
        this.metaInfo = new JSONObject().put("type", "AuthenticateAction").put("user", user.getName());
    }

    @Override
    public Boolean executeAction() throws Exception {
        // user must be a User instance, or the cast throws ClassCastException.
        return ((User) user).verifyPassword(password);
    }

    public IUser getUser() {
        return user;
    }
}

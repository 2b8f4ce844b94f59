/*
 * Checks a password against a user and returns the boolean result of the user's verifyPassword.
 */
package com.dravivo.core.action.user;

import com.dravivo.core.action.Context;
import com.dravivo.core.session.User;
import com.dravivo.systemwideinterfaces.core.IUser;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

public class AuthenticateAction extends UserAction<Boolean> {
    protected final IUser user;
    protected final String password;

    public AuthenticateAction(Context context, IUser user, String password) {
        super(context);
        this.user = user;
        this.password = password;
        // Only the user name goes into the meta info; the password is not recorded.
        this.setMetaInfo(new JSONObject().put("type", "AuthenticateAction").put("user", user.getName()));
    }

    @Override
    public Boolean executeAction() throws Exception {
        // The cast requires the concrete User class, so any other IUser implementation throws
        // ClassCastException.
        return ((User) user).verifyPassword(password);
    }

    public IUser getUser() {
        return user;
    }
}

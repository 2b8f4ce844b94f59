/*
 * Admin action that sets a new password for an existing user account. It refuses to run before the
 * runtime reaches STARTING_HAS_CONNECTIONBUS and checks the password with User.isSecure. It then
 * loads the user through a system context of the main component and commits the new password. Most
 * failures map to AdminException with the error codes declared here.
 */
package com.dravivo.core.action.admin;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.session.User;
import com.dravivo.core.CoreException;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.systemwideinterfaces.core.IContext;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAdminUserAction extends RuntimeAdminAction {
    public static final int ERR_INVALID_STATE = 2;
    public static final int ERR_FAILED = 3;
    public static final int ERR_NEW_PASSWORD_REFUSED = 4;
    private final LocalComponent component;

    public UpdateAdminUserAction(LocalComponent component, MxRuntime runtime) {
        super(runtime);
        this.component = component;
        setName("update_admin_user");
        setDescription("Update the password of an administrative user account");
    }

    @Override
    public JSONObject call(JSONObject argument) throws AdminException, JSONException {
        // Compares enum ordinals, so it relies on declaration order; every state declared before
        // STARTING_HAS_CONNECTIONBUS is rejected with code 2.
        if (runtime.getStatus().ordinal() < IMxRuntime.RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
            throw new AdminException("Invalid runtime state. Try starting first.", ERR_INVALID_STATE);
        }

        // getString throws JSONException when username or password is missing.
        String name = argument.getString("username");
        String password = argument.getString("password");
        LocalComponent mainComponent = component.runtime().getMainComponent();
        // A non-null result is the refusal reason, passed on as the error message with code 4.
        String isSecure = User.isSecure(mainComponent, name, password);
        if (isSecure != null) {
            throw new AdminException(isSecure, ERR_NEW_PASSWORD_REFUSED);
        }

        IContext context = mainComponent.createSystemContext();
        User user = null;
        try {
            user = new User(component, context, name);
        } catch (CoreException e) {
            component.core().getLogger("Core").error("Looking up the userobject failed", e);
            // Unlike the other failures, this one keeps the cause but carries no error code.
            throw new AdminException("Looking up the userobject failed", e);
        }
        // A successful constructor does not prove the account exists; a null underlying object
        // means no such user.
        if (user.getDravivoObject() == null) {
            throw new AdminException("The specified user does not exist.", ERR_FAILED);
        }

        user.setPassword(password);
        try {
            user.commit();
        } catch (CoreException e) {
            component.core().getLogger("Core").error("Committing the user object failed.", e);
            throw new AdminException("Committing the user object failed.", ERR_FAILED);
        }

        return new JSONObject();
    }
}

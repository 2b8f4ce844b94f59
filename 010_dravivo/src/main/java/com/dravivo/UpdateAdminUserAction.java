/*
 * Admin action "update_admin_user" that sets a new password for a named user. It checks the
 * runtime has reached a late enough state, rejects insecure passwords, looks the user up in a
 * system context, then sets and commits the password. Each failure becomes an AdminException, and
 * the codes below tell the kinds apart.
 */
package com.dravivo;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.session.User;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.systemwideinterfaces.core.IContext;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAdminUserAction extends BaseAdminAction {
    /**
     * Numeric codes passed along with AdminException so callers can distinguish the kinds of
     * failure.
     */
    public static final int ERROR_INVALID_STATE = 2;
    public static final int ERROR_USER_NOT_FOUND = 3;
    public static final int ERROR_INSECURE_PASSWORD = 4;

    private final LocalComponent component;

    public UpdateAdminUserAction(LocalComponent component, MxRuntime runtime) {
        super(runtime);
        this.component = component;
        this.setName("update_admin_user");
        this.setDescription("Update the password of an administrative user account");
    }

    @Override
    public JSONObject run(JSONObject params) throws AdminException, JSONException {
        // This comparison relies on the enum's declaration order: any state declared before
        // STARTING_HAS_CONNECTIONBUS is rejected.
        if (runtime.getStatus().ordinal() < IMxRuntime.RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal())
            throw new AdminException("Invalid runtime state. Try starting first.", ERROR_INVALID_STATE);

        String username = params.getString("username");
        String password = params.getString("password");
        LocalComponent mainComponent = component.runtime().getMainComponent();
        // isSecure returns null when the password passes; otherwise it returns a message, which
        // becomes the error text.
        String passwordNotSecure = User.isSecure(mainComponent, username, password);
        if (passwordNotSecure != null)
            throw new AdminException(passwordNotSecure, ERROR_INSECURE_PASSWORD);
        IContext context = mainComponent.createSystemContext();
        User u = null;
        try {
            // The lookup uses this action's own component, while the security check and the
            // context come from the main component.
            u = User.getUser(component, context, username);
        } catch (CoreException e) {
            component.core().getLogger("Core").error("Looking up the userobject failed", e);
            throw new AdminException("Looking up the userobject failed", e);
        }
        if (u == null)
            throw new AdminException("The specified user does not exist.", ERROR_USER_NOT_FOUND);
        u.setPassword(password);
        try {
            u.commit();
        } catch (CoreException e) {
            component.core().getLogger("Core").error("Committing the user object failed.", e);
            // The log records the commit failure with its cause. The reply carries code
            // ERROR_USER_NOT_FOUND.
            throw new AdminException("Committing the user object failed.", ERROR_USER_NOT_FOUND);
        }
        return new JSONObject();
    }
}

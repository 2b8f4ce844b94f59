/*
 * Changes the password of an existing user, under the admin action name "update_admin_user". It
 * requires at least the STARTING_HAS_CONNECTIONBUS state and always checks password strength. It
 * then looks the user up by name in a system context, sets the new password and commits it. Each
 * failure becomes an AdminException.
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

public class SessionAdminAction extends RuntimeAdminAction {
    /**
     * Codes passed to AdminException: 2 for an unsuitable runtime state, 3 for a failed operation,
     * 4 for a rejected password.
     */
    public static final int INVALID_STATE_CODE = 2;
    public static final int OPERATION_FAILED_CODE = 3;
    public static final int VALIDATION_FAILED_CODE = 4;
    private final LocalComponent localComponent;

    public SessionAdminAction(LocalComponent lc, MxRuntime runtime) {
        super(runtime);
        this.localComponent = lc;
        this.setName("update_admin_user");
        this.setDescription("Update the password of an administrative user account");
    }

    @Override
    public JSONObject executeAction(JSONObject params) throws AdminException, JSONException {
        IMxRuntime.RuntimeState _status = this.runtime.getStatus();
        // The check relies on the declaration order of RuntimeState, so any earlier state fails
        // with code 2.
        if (_status.ordinal() < IMxRuntime.RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
            throw new AdminException("Invalid runtime state. Try starting first.", 2);
        } else {
            // Both parameters are mandatory, because getString throws JSONException when either is
            // missing.
            String adminUsername = params.getString("username");
            String password = params.getString("password");
            LocalComponent mainComponent = this.localComponent.runtime().getMainComponent();
            // The strength check runs whether or not the runtime is in development mode. A
            // non-null message is the rejection reason and is returned with code 4.
            String errormessage = User.isSecure(mainComponent, adminUsername, password);
            if (errormessage != null) {
                throw new AdminException(errormessage, 4);
            } else {
                // The system context comes from the main component and is used for both the lookup
                // and the commit.
                IContext context = mainComponent.createSystemContext();

                User user;
                try {
                    user = new User(this.localComponent, context, adminUsername);
                } catch (CoreException e) {
                    this.localComponent.core().getLogger("Core").error("Looking up the userobject failed", e);
                    // A lookup failure passes on the underlying exception as its cause instead of
                    // a numeric code.
                    throw new AdminException("Looking up the userobject failed", e);
                }

                // An unknown name yields a User without an object. That case is reported as code 3
                // and no account is created.
                if (user.getDravivoObject() == null) {
                    throw new AdminException("The specified user does not exist.", 3);
                } else {
                    user.setPassword(password);

                    try {
                        // A commit failure is logged in full, but the caller only receives the
                        // fixed message with code 3.
                        user.commit();
                    } catch (CoreException e) {
                        this.localComponent.core().getLogger("Core").error("Committing the user object failed.", e);
                        throw new AdminException("Committing the user object failed.", 3);
                    }

                    return new JSONObject();
                }
            }
        }
    }
}

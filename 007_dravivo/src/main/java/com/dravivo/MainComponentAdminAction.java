/*
 * Creates or reuses the administrative user account, gives it the configured admin user role, then
 * stores its password. executeAction checks the runtime state and resolves the user name from the
 * parameters or configuration. Outside development mode it also checks password strength. It then
 * looks up or creates the user object, attaches the role if missing, and sets and commits the
 * password. Every failure is reported as an AdminException carrying one of the numeric codes
 * declared on the class.
 */
package com.dravivo;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.objectmanagement.member.HashInfo;
import com.dravivo.core.session.User;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainComponentAdminAction extends RuntimeAdminAction {
    /**
     * Codes passed to AdminException: 2 for an unsuitable runtime state, 3 for a failed operation,
     * 4 for a rejected password. executeAction uses literals that match these values.
     */
    public static final int INVALID_STATE_CODE = 2;
    public static final int OPERATION_FAILED_CODE = 3;
    public static final int VALIDATION_FAILED_CODE = 4;
    private final LocalComponent localComponent;
    /**
     * When null, executeAction looks up or creates the user on its first call and keeps it for
     * later calls on the same instance. The protected constructor can preset it.
     */
    private User user;

    public MainComponentAdminAction(LocalComponent lc, MxRuntime runtime) {
        // No user is preset, so it is resolved on the first execution.
        this(lc, runtime, (User)null);
    }

    protected MainComponentAdminAction(LocalComponent lc, MxRuntime runtime, User user) {
        super(runtime);
        this.localComponent = lc;
        this.setName("create_admin_user");
        this.setDescription("Create the administrative user account in a new database");
        this.user = user;
    }

    @Override
    public JSONObject executeAction(JSONObject params) throws AdminException, JSONException {
        IMxRuntime.RuntimeState _status = this.runtime.getStatus();
        // The ordinal comparison relies on the declaration order of RuntimeState: every state
        // declared before STARTING_HAS_CONNECTIONBUS is rejected with code 2.
        if (_status.ordinal() < IMxRuntime.RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
            throw new AdminException("Invalid runtime state. Try starting first.", 2);
        } else {
            IContext context = this.runtime.getMainComponent().core().createSystemContext();
            // An explicit "username" parameter overrides the configured admin user name.
            String adminUsername = params.has("username") ? params.getString("username") : this.runtime.getConfiguration().getAdminUserName();
            String adminUserRoleName = this.runtime.getConfiguration().getAdminUserRoleName();
            // getString throws JSONException when "password" is missing, so a password is
            // mandatory.
            String password = params.getString("password");
            boolean is_devel = this.localComponent.runtime().getConfiguration().isInDevelopment();
            // Password strength is only enforced outside development mode
            if (!is_devel) {
                // isSecure returns null for an acceptable password. Otherwise its message is
                // passed back to the caller with code 4.
                String errormessage = User.isSecure(this.localComponent.runtime().getMainComponent(), adminUsername, password);
                if (errormessage != null) {
                    throw new AdminException(errormessage, 4);
                }
            }

            if (this.user == null) {
                try {
                    // An existing user object with this name is reused, and a new one is created
                    // only when none is found.
                    IDravivoObject userObject = User.getUserObject(this.localComponent, context, adminUsername);
                    if (userObject == null) {
                        userObject = User.createUser(this.localComponent, context, adminUsername);
                    }

                    this.user = new User(this.localComponent, context, userObject);
                } catch (CoreException e) {
                    this.localComponent.core().getLogger("Core").error("Creating the userobject failed", e);
                    throw new AdminException("Creating the userobject failed", 3);
                }
            }

            try {
                // The query selects System.UserRole objects whose Name equals the configured role
                // name. Exactly one match is required, so zero or several matches both count as a
                // missing role with code 2.
                List<IDravivoObject> userroles = this.localComponent.core().retrieveXPathQueryEscaped(context, "//%s[%s='%s']", "System.UserRole", "Name", adminUserRoleName);
                if (userroles.size() != 1) {
                    throw new AdminException("Admin user role does not exist, try starting the runtime first.", 2);
                }

                List<?> userroleIds = (List<?>)this.user.getDravivoObject().getValue(context, "System.UserRoles");
                // The role is added only when the user's role id list lacks it, so repeated runs
                // do not add it twice. Adding it requires the RUNNING state, while an earlier
                // started state is enough when the role is already present.
                if (!userroleIds.contains(((IDravivoObject)userroles.get(0)).getId())) {
                    if (_status.ordinal() < IMxRuntime.RuntimeState.RUNNING.ordinal()) {
                        throw new AdminException("Invalid runtime state. Try starting first.", 2);
                    }

                    this.user.addUserRole(adminUserRoleName);
                }
            } catch (CoreException e) {
                this.localComponent.core().getLogger("Core").error("Adding the administrative user role to the new user failed", e);
                throw new AdminException("Adding the administrative user role to the new user failed", 3);
            }

            // In development mode the password is hashed here with the component configuration and
            // the user is committed without events. Otherwise setPassword is used and a commit
            // failure becomes code 3.
            if (is_devel) {
                this.user.setHashedPassword(HashInfo.getInstanceByUnhashedValue(this.localComponent.configuration(), password).hashedValue);
                this.user.commitWithoutEvents();
            } else {
                this.user.setPassword(password);

                try {
                    this.user.commit();
                } catch (CoreException e) {
                    this.localComponent.core().getLogger("Core").error("Committing the user object failed.", e);
                    throw new AdminException("Committing the user object failed.", 3);
                }
            }

            return new JSONObject();
        }
    }
}

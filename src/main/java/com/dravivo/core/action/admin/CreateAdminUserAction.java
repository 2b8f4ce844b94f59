/*
 * Admin action "create_admin_user" that makes sure a user holding the configured admin role exists
 * and sets its password. It needs the runtime at STARTING_HAS_CONNECTIONBUS or later, and works in
 * a system context of the main component. The user name comes from the "username" parameter or
 * else the configured admin name, and the password from the required "password" parameter. Outside
 * development the password must pass the security check. The user is then found, created, or taken
 * from the constructor, the role is added if missing, and the user is committed. Every failure
 * becomes an AdminException with one of the codes below, and success returns an empty JSON object.
 */
package com.dravivo.core.action.admin;

import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.objectmanagement.member.HashInfo;
import com.dravivo.core.session.User;
import com.dravivo.core.CoreException;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class CreateAdminUserAction extends RuntimeAdminAction {

    /**
     * Error codes carried by the AdminException thrown from call.
     */
    public static final int ERR_INVALID_STATE = 2;
    public static final int ERR_FAILED = 3;
    public static final int ERR_NEW_PASSWORD_REFUSED = 4;

    private final LocalComponent component;
    /**
     * Null unless given through the protected constructor. When set, the lookup and creation of
     * the user object are skipped.
     */
    private User user;

    public CreateAdminUserAction(LocalComponent theComponent, MxRuntime runtime) {
        this(theComponent, runtime, null);
    }

    protected CreateAdminUserAction(LocalComponent theComponent, MxRuntime runtime, User user) {
        super(runtime);

        this.component = theComponent;
        this.setName("create_admin_user");
        this.setDescription("Create the administrative user account in a new database");
        this.user = user;
    }

    @Override
    public JSONObject call(JSONObject parameters) throws AdminException, JSONException {
        IMxRuntime.RuntimeState currentState = runtime.getStatus();
        // The check compares enum ordinals, so it relies on the declaration order of RuntimeState:
        // any state declared at or after this one passes.
        int requiredState = IMxRuntime.RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal();
        if (currentState.ordinal() < requiredState) {
            throw new AdminException("Invalid runtime state. Try starting first.", ERR_INVALID_STATE);
        }

        Context systemContext = (Context) runtime.getMainComponent().core().createSystemContext();
        String userName = (parameters.has("username")?
            parameters.getString("username") :
            runtime.getConfiguration().getAdminUserName()
        );
        String roleName = runtime.getConfiguration().getAdminUserRoleName();
        // With org.json, getString throws a JSONException when "password" is missing. The user
        // name instead falls back to configuration.
        String password = parameters.getString("password");

        boolean isDevelopment = this.component.runtime().getConfiguration().isInDevelopment();

        // The security check runs only outside development. A non-null reason means the password
        // is refused and becomes the exception message.
        if (!isDevelopment) {
            String reason = User.isSecure(this.component.runtime().getMainComponent(), userName, password);
            if (reason != null) {
                throw new AdminException(reason, ERR_NEW_PASSWORD_REFUSED);
            }
        }

        User user = this.user;
        if (user == null) {
            try {
                IDravivoObject userObject = User.getUserObject(component, systemContext, userName);
                if (userObject == null) {
                    // An existing user with this name is reused. Only when none is found is a new
                    // user object created.
                    userObject = User.createUser(component, systemContext, userName);
                }
                user = new User(component, systemContext, userObject);
            } catch (CoreException ce) {
                this.component.core().getLogger("Core").error("Creating the userobject failed", ce);
                throw new AdminException("Creating the userobject failed", ERR_FAILED);
            }
        }

        try {
            // The role name is passed as a separate argument rather than written into the query,
            // so it is escaped. Zero roles and several roles are both treated as the role being
            // absent.
            List<IDravivoObject> roles = this.component.core().retrieveXPathQueryEscaped(
                systemContext, "//%s[%s='%s']",
                "System.UserRole", "Name", roleName
            );
            if (roles.size() != 1) {
                throw new AdminException("Admin user role does not exist, try starting the runtime first.", ERR_INVALID_STATE);
            }
            List<?> currentRoles = (List<?>) user.getDravivoObject().getValue(systemContext, "System.UserRoles");
            // The role object's id is looked up in the user's System.UserRoles value, so only a
            // user lacking the role reaches the stricter state check.
            if (!currentRoles.contains(roles.get(0).getId())) {
                /* make sure the runtime is running, instead of merely starting up */
                requiredState = IMxRuntime.RuntimeState.RUNNING.ordinal();
                if (currentState.ordinal() < requiredState) {
                    throw new AdminException("Invalid runtime state. Try starting first.", ERR_INVALID_STATE);
                }
                user.addUserRole(roleName);
            }
        } catch (CoreException ce) {
            this.component.core().getLogger("Core").error("Adding the administrative user role to the new user failed", ce);
            throw new AdminException("Adding the administrative user role to the new user failed", ERR_FAILED);
        }

        // In development the hash is computed here and the user is committed without events.
        // Otherwise setPassword is used and the commit runs with events, and a CoreException from
        // that commit is mapped to ERR_FAILED.
        if (isDevelopment) {
            user.setHashedPassword(
                HashInfo.getInstanceByUnhashedValue(this.component.configuration(), password).hashedValue
            );
            user.commitWithoutEvents();
        } else {
            user.setPassword(password);
            try {
                user.commit();
            } catch (CoreException ce) {
                this.component.core().getLogger("Core").error("Committing the user object failed.", ce);
                throw new AdminException("Committing the user object failed.", ERR_FAILED);
            }
        }
        return new JSONObject();
    }

}

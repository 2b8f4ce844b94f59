/*
 * Handles the admin command that creates or updates the administrative user. It checks the runtime
 * state, validates the password, loads the user through User.getUser, makes sure the configured
 * admin role is attached, then sets the password and commits. Every failure becomes an
 * AdminException whose code tells the caller why it failed: the runtime state, an insecure
 * password or a core operation.
 */
package com.dravivo;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.session.User;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAdminUserAction extends BaseAdminAction {

	/**
	 * These are the error codes carried by AdminException, so callers can tell a runtime that must
	 * be started first (2) from a core failure (3) and a rejected password (4).
	 */
	public static final int CODE_INVALID_STATE = 2;
	public static final int CODE_FAILED = 3;
	public static final int CODE_INSECURE_PASSWORD = 4;
	private final LocalComponent component;

	public CreateAdminUserAction(LocalComponent component, MxRuntime runtime) {
		super(runtime);
		this.component = component;
		setName("create_admin_user");
		setDescription("Create the administrative user account in a new database");
	}

	@Override
	public JSONObject run(JSONObject params) throws AdminException, JSONException {
		final IMxRuntime.RuntimeState status = runtime.getStatus();
		// This relies on the declaration order of RuntimeState, so the check accepts
		// STARTING_HAS_CONNECTIONBUS and every state declared after it.
		if (status.ordinal() < IMxRuntime.RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
			throw new AdminException("Invalid runtime state. Try starting first.", CODE_INVALID_STATE);
		}

		final IContext context = runtime.getMainComponent().core().createSystemContext();

		// The username param overrides the configured admin name, but the password param is
		// required: org.json's getString throws JSONException when it is absent.
		final String name = params.has("username") ? params.getString("username") : runtime.getConfiguration().getAdminUserName();
		final String adminUserRole = runtime.getConfiguration().getAdminUserRoleName();
		final String password = params.getString("password");

		// A non-null result is the reason the password was rejected, so an insecure password stops
		// the action before the user is loaded.
		final String reason = User.isSecure(component.runtime().getMainComponent(), name, password);
		if (reason != null) {
			throw new AdminException(reason, CODE_INSECURE_PASSWORD);
		}

		User user = null;
		try {
			user = User.getUser(component, context, name, true);
		} catch (final CoreException ce) {
			component.core().getLogger("Core").error("Creating the userobject failed", ce);
			throw new AdminException("Creating the userobject failed", CODE_FAILED);
		}
		try {
			// This looks up the role by its Name, and both zero and several matches are treated as
			// the role not existing.
			final List<IDravivoObject> objs = component.core().retrieveXPathQueryEscaped(context, "//%s[%s='%s']", "System.UserRole",
					"Name", adminUserRole);
			if (objs.size() != 1) {
				throw new AdminException("Admin user role does not exist, try starting the runtime first.", CODE_INVALID_STATE);
			}
			final List<?> roleIds = (List<?>) user.getDravivoObject().getValue(context, "System.UserRoles");
			// The role is added only when it is missing, so running the action twice does not add
			// it again. Adding it needs the fully RUNNING state, while an existing assignment lets
			// an earlier state pass.
			if (!roleIds.contains(objs.get(0).getId())) {
				if (status.ordinal() < IMxRuntime.RuntimeState.RUNNING.ordinal()) {
					throw new AdminException("Invalid runtime state. Try starting first.", CODE_INVALID_STATE);
				}
				user.addUserRole(adminUserRole);
			}
		} catch (final CoreException ce) {
			component.core().getLogger("Core").error("Adding the administrative user role to the new user failed", ce);
			throw new AdminException("Adding the administrative user role to the new user failed", CODE_FAILED);
		}

		// The password is set only after the role checks pass. Commit then writes the user, and an
		// empty JSON object signals success.
		user.setPassword(password);
		try {
			user.commit();
		} catch (final CoreException ce) {
			component.core().getLogger("Core").error("Committing the user object failed.", ce);
			throw new AdminException("Committing the user object failed.", CODE_FAILED);
		}
		return new JSONObject();
	}
}

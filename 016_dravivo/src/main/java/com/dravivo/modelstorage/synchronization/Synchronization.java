/*
 * Brings the persisted system objects in line with the project model, in a fixed order, under one
 * system context. It replaces stored languages and user roles to match the model, runs demo-user
 * and time-zone synchronization, and finally gives the default time zone to non-anonymous users
 * that have none. Only a demo-user failure is caught and logged; every other exception stops the
 * remaining steps. Each phase logs its elapsed time in milliseconds.
 */
package com.dravivo.modelstorage.synchronization;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.security.ModelUserRole;
import com.dravivo.model.texts.ModelLanguage;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scala.collection.JavaConversions;
import scala.collection.immutable.List;

public class Synchronization {
	/**
	 * Divides System.nanoTime differences into milliseconds with integer division, so 2,500,000 ns
	 * is logged as 2 ms.
	 */
	private static final int NANO_TO_MILLI_RATIO = 1000000;

	private final ILogNode logger;
	private final ICore core;
	private final LocalComponent component;
	private final ProjectModelStore projectStore;

	public Synchronization(LocalComponent component) {
		this.component = component;
		projectStore = component.projectStore();
		core = component.core();
		logger = core.getLogger("ModelStore");
	}
	
	/**
	 * Languages and roles are handled before demo users, and time zones are synchronized before
	 * users without a time zone are assigned the default one.
	 */
	public void synchronizeObjectInstances() throws Exception {
		IContext defaultContext = component.createSystemContext();

		long start = System.nanoTime();
		logger.debug("Start synchronizing object instances...");
		synchronizeLanguages(defaultContext);
		synchronizeUserRoles(defaultContext);

		// synchronize demo users
		List demoUsers = JavaConversions.asScalaBuffer(projectStore.getSecurity().getDemoUsers())
				.toList();
		// The catch only logs the failure, so a demo-user problem does not stop time-zone
		// synchronization or the user update.
		try {
			new DemoUserSynchronization(component.configuration().isInDevelopment(), projectStore.getSecurity()
					.enableDemoUsers(), component).synchronize(demoUsers);
		} catch (Exception e) {
			logger.warn("Failed to synchronize demo users", e);
		}

		new TimeZoneSynchronization(core).synchronizeTimeZones(defaultContext);
		// This runs after time-zone synchronization, so the System.TimeZone objects for the JVM's
		// region IDs have been created or updated before the default is looked up.
		synchronizeUsersWithoutTimeZones(defaultContext);

		long finish = System.nanoTime();
		logger.debug("Synchronizing object instances done. (" + (finish - start) / NANO_TO_MILLI_RATIO + "ms)");
	}

	/**
	 * Looks up the default time zone object and links it to every matching user, committing them
	 * together; if there is no default, no user is changed.
	 */
	private void synchronizeUsersWithoutTimeZones(IContext defaultContext) throws CoreException {
		IDravivoObject timezone = TimeZoneUtil.getDefaultTimeZoneObject(defaultContext, component);
		if (timezone != null) {
			// Selects users that have no System.User_TimeZone association and whose IsAnonymous is
			// false, so anonymous users keep an empty time zone.
			String xPath = "//System.User[not(System.User_TimeZone/System.TimeZone)][IsAnonymous='false']";
			java.util.List<IDravivoObject> usersWithoutTimeZone = core.retrieveXPathQuery(defaultContext, xPath);
			for (IDravivoObject user : usersWithoutTimeZone) {
				user.setValue(defaultContext, "System.User_TimeZone", timezone.getId());
			}
			core.commitWithoutEvents(defaultContext, usersWithoutTimeZone);
		}
	}

	
	/**
	 * Deletes stored languages whose Code is not a model language key, and creates the missing
	 * ones. With model {en_US, nl_NL} and stored {en_US, de_DE}, de_DE is deleted and nl_NL is
	 * created. A kept language's Description is not updated.
	 */
	private void synchronizeLanguages(IContext defaultContext) throws CoreException {
		logger.debug("\tSynchronizing languages...");
		long start = System.nanoTime();
		java.util.List<IDravivoObject> languages = core.retrieveXPathQuery(defaultContext, "//" + "System.Language");
		Map<String, ModelLanguage> newLanguages = new HashMap<String, ModelLanguage>(projectStore.getLanguages());

		java.util.List<IDravivoObject> existingLanguages = Lists.newArrayList();
		java.util.List<IDravivoObject> toDeleteLanguages = Lists.newArrayList();
		java.util.List<IDravivoObject> toCommitLanguages = Lists.newArrayList();

		for (IDravivoObject dravivoObject : languages) {
			String code = (String) dravivoObject.getValue(defaultContext, "Code");
			// Codes left in newLanguages after this loop are exactly the model languages with no
			// stored object.
			if (!newLanguages.containsKey(code))
				toDeleteLanguages.add(dravivoObject);
			else {
				newLanguages.remove(code);
				existingLanguages.add(dravivoObject);
			}
		}
		core.delete(defaultContext, toDeleteLanguages);

		for (Map.Entry<String, ModelLanguage> entry : newLanguages.entrySet()) {
			IDravivoObject dravivoObject = core.instantiate(defaultContext, "System.Language");
			dravivoObject.setValue(defaultContext, "Code", entry.getKey());
			dravivoObject.setValue(defaultContext, "Description", entry.getValue().getDescription());
			toCommitLanguages.add(dravivoObject);
			existingLanguages.add(dravivoObject);
		}
		core.commit(defaultContext, toCommitLanguages);
		long finish = System.nanoTime();
		logger.debug("Synchronized languages: " + (finish - start) / NANO_TO_MILLI_RATIO + "ms");
	}

	/**
	 * Removes duplicate stored roles by Name, renames roles whose model name changed, creates
	 * missing roles, updates or deletes the rest, links grantable roles, and commits in one call.
	 * A stored role with a null Name throws and aborts the whole synchronization.
	 */
	private void synchronizeUserRoles(IContext defaultContext) throws CoreException {
		logger.debug("\tSynchronizing user roles...");
		long start = System.nanoTime();
		java.util.List<IDravivoObject> existingUserRoles = core.retrieveXPathQuery(defaultContext, "//System.UserRole");
		Map<String, IDravivoObject> userRoles = new HashMap<String, IDravivoObject>();

		for (IDravivoObject roleObject : existingUserRoles) {
			String roleName = (String) roleObject.getValue(defaultContext, "Name");
			if (roleName == null) {
				throw new DravivoRuntimeException("User role name should not be null");
			}
			// The first object seen with a given name is kept and any later one is deleted at
			// once, so duplicates never reach the rename or update steps.
			if (!userRoles.containsKey(roleName)) {
				userRoles.put(roleName, roleObject);
			} else {
				core.delete(defaultContext, roleObject);
			}
		}
		long removeDup = System.nanoTime();
		logger.debug("\t- remove duplicate userRoles: " + (removeDup - start) / NANO_TO_MILLI_RATIO + "ms");

		// rename roles whose model name has changed, matched by model GUID
		renameUserRoles(defaultContext, userRoles);
		long rename = System.nanoTime();
		logger.debug("\t- rename userRoles: " + (rename - removeDup) / NANO_TO_MILLI_RATIO + "ms");

		// Computed after the rename, so a renamed role is found under its new name. For example,
		// stored "Admin" whose GUID maps to model role "Administrator" is renamed rather than
		// duplicated by a new object while the old one is deleted.
		Set<String> roleNames = new HashSet<String>();
		for (String roleName : projectStore.getUserRoles().keySet()) {
			if (!userRoles.containsKey(roleName)) {
				roleNames.add(roleName);
			}
		}

		Map<String, IDravivoObject> objectsByName = createUserRoles(defaultContext, roleNames);
		long create = System.nanoTime();
		logger.debug("\t- create new userRoles: " + (create - rename) / NANO_TO_MILLI_RATIO + "ms");

		// update existing roles, and remove removed roles
		for (Map.Entry<String, IDravivoObject> e : userRoles.entrySet()) {
			String currentName = e.getKey();
			// Stored roles still absent from the model after renaming are deleted. Kept roles get
			// the model description and join the new ones in objectsByName, which then has an
			// entry for every model role name.
			if (projectStore.getUserRoles().containsKey(currentName)) {
				ModelUserRole role = projectStore.getUserRoles().get(currentName);
				IDravivoObject roleObject = e.getValue();
				roleObject.setValue(defaultContext, "Description", role.getDescription());
				objectsByName.put(currentName, roleObject);
			} else
				core.delete(defaultContext, userRoles.get(currentName));
		}

		// connect manageable roles
		setGrantableRoles(defaultContext, objectsByName);
		long grantableRole = System.nanoTime();
		logger.debug("\t- set grantable roles: " + (grantableRole - create) / NANO_TO_MILLI_RATIO + "ms");

		// commit
		java.util.List<IDravivoObject> objectsToCommit = Lists.newArrayList(objectsByName.values());
		core.commit(defaultContext, objectsToCommit);
		long commit = System.nanoTime();
		logger.debug("\t- commit synchronized userRoles: " + (commit - grantableRole) / NANO_TO_MILLI_RATIO + "ms");
	}

	/**
	 * Indexes model roles by GUID string so stored roles can be matched through their ModelGUID
	 * even when their Name changed.
	 */
	private void renameUserRoles(IContext defaultContext, Map<String, IDravivoObject> userRoles) {
		Map<String, ModelUserRole> rolesById = Maps.newHashMap();
		for (ModelUserRole role : projectStore.getUserRoles().values())
			rolesById.put(role.getGuid().toString(), role);

		if (userRoles.size() > 0) {
			renameUserRolesWithGuids(defaultContext, userRoles, rolesById);
		}
	}

	private void renameUserRolesWithGuids(IContext defaultContext, Map<String, IDravivoObject> userRoles,
								  		  Map<String, ModelUserRole> rolesById) {
		// The values are copied because the loop re-keys entries in userRoles, which would
		// otherwise change the map while it is being iterated.
		ArrayList<IDravivoObject> roles = Lists.newArrayList(userRoles.values());
		for (IDravivoObject userRoleObject : roles) {
			String modelGuid = (String) userRoleObject.getValue(defaultContext, "ModelGUID");
			ModelUserRole userRole = rolesById.get(modelGuid);
			if (userRole != null) {
				String oldName = (String) userRoleObject.getValue(defaultContext, "Name");
				// Only a differing name causes a re-key. For example, oldName "Admin" with model
				// name "Administrator" moves the entry from "Admin" to "Administrator".
				if (!userRole.getName().equals(oldName)) {
					userRoleObject.setValue(defaultContext, "Name", userRole.getName());
					userRoles.remove(oldName);
					userRoles.put(userRole.getName(), userRoleObject);
				}
			}
		}
	}

	/**
	 * Instantiates one System.UserRole per name, copying GUID, name and description from the
	 * model. Each name must be a model role key, which the caller ensures, or userRole is null
	 * here.
	 */
	private Map<String, IDravivoObject> createUserRoles(IContext defaultContext, Set<String> userRoleNames) {
		Map<String, IDravivoObject> objectsByName = new HashMap<String, IDravivoObject>();
		for (String roleName : userRoleNames) {
			ModelUserRole userRole = projectStore.getUserRoles().get(roleName);
			IDravivoObject newUserRoleObject = core.instantiate(defaultContext, "System.UserRole");
			newUserRoleObject.setValue(defaultContext, "ModelGUID", userRole.getGuid().toString());
			newUserRoleObject.setValue(defaultContext, "Name", userRole.getName());
			newUserRoleObject.setValue(defaultContext, "Description", userRole.getDescription());
			objectsByName.put(userRole.getName(), newUserRoleObject);
		}
		return objectsByName;
	}

	/**
	 * For each model role, sets System.grantableRoles to the ids of its manageable roles. Each
	 * model role name must be in objectsByName, and a manageable role missing there is logged and
	 * left out.
	 */
	private void setGrantableRoles(IContext defaultContext, Map<String, IDravivoObject> objectsByName) {
		for (ModelUserRole userRole : projectStore.getUserRoles().values()) {
			java.util.List<Object> grantableObjectIds = new ArrayList<Object>();
			IDravivoObject roleObject = objectsByName.get(userRole.getName());

			for (String manageableRoleName : userRole.getManageableRoles()) {
				IDravivoObject manageableRoleObject = objectsByName.get(manageableRoleName);
				if (manageableRoleObject != null) {
					grantableObjectIds.add(manageableRoleObject.getId());
				} else {
					logger.warn("Grantable role '" + manageableRoleName + "' does not exist");
				}
			}

			roleObject.setValue(defaultContext, "System.grantableRoles", grantableObjectIds);
		}
	}

	/**
	 * Returns the single System.UserRole with that exact Name. Both zero matches and several
	 * matches throw DravivoRuntimeException. The name is passed to fill the [Name='%s']
	 * placeholder instead of being concatenated into the query.
	 */
	public IDravivoObject getUserRole(IContext defaultContext, String userRole) throws CoreException {
		StringBuilder xPath = new StringBuilder();
		xPath.append("//").append("System.UserRole").append("[Name='%s']");
		String escapedXPath = xPath.toString();
		java.util.List<IDravivoObject> roles = core.retrieveXPathQueryEscaped(defaultContext, escapedXPath, userRole);
		if (roles.size() != 1)
			throw new DravivoRuntimeException("Userrole " + userRole + " not found");
		return roles.get(0);
	}

}

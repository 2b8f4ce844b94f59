/*
 * Brings database records in line with the project model store: languages, user roles, time zones
 * and the admin user, all through one system context created in synchronize. Each step reads
 * existing records by XPath, deletes those the model no longer has, creates missing ones and
 * updates the rest before committing. The order matters, because the admin user's role is looked
 * up by name after the roles are committed.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.member.DravivoHashString;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.security.ModelProjectSecurity;
import com.dravivo.model.security.ModelUserRole;
import com.dravivo.model.texts.ModelLanguage;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Synchronizes the ModelStore with the DataStore including adding admin user and user roles.
 */
public class ModelStoreSynchronizer {
	/**
	 * When true, a missing admin user is created and an existing admin's password hash is reset;
	 * when false, only an existing admin's roles are updated.
	 */
	private final boolean createAdminUser;
	private final ILogNode logger;
	private final ICore core;
	private final LocalComponent component;
	private final ModelProjectSecurity security;
	private final ProjectModelStore modelStore;

	public ModelStoreSynchronizer(boolean createAdminUser, final LocalComponent component) {
		this.component = component;
		this.createAdminUser = createAdminUser;
		this.modelStore = component.projectStore();
		this.core = component.core();
		this.logger = core.getLogger("ModelStore");
		this.security = component.projectStore().getSecurity();
	}

	/**
	 * Each debug time is nanoTime elapsed divided by 1,000,000, truncated to whole milliseconds,
	 * so 2,500,000 ns logs as 2ms.
	 */
	public void synchronize() throws Exception {
		IContext context = component.createSystemContext();
		long time = System.nanoTime();
		logger.debug("Start synchronizing object instances...");
		synchronizeLanguages(context);
		// Roles must be committed before synchronizeAdminUser runs, since it needs exactly one
		// role with the admin role name.
		synchronizeUserRoles(context);
		// Time zone records are created or updated first; the next call then gives users without a
		// time zone the default one.
		new TimeZoneSynchronizer(core).synchronizeTimeZones(context);
		synchronizeTimeZones(context);
		synchronizeAdminUser(context, createAdminUser);
		logger.debug(
				"Synchronizing object instances done. (" + (System.nanoTime() - time) / 1000000 + "ms)");
	}

	/**
	 * Does nothing without a default time zone object; otherwise each non-anonymous user lacking a
	 * time zone gets it, committed together without events.
	 */
	private void synchronizeTimeZones(IContext context)
			throws CoreException {
		IDravivoObject defaultTimezoneObject = TimeZoneUtil.getDefaultTimeZoneObject(context, this.component);
		if (defaultTimezoneObject != null) {
			List<IDravivoObject> users = core.retrieveXPathQuery(context, "//System.User[not(System.User_TimeZone/System.TimeZone)][IsAnonymous='false']");
			for (IDravivoObject user : users) {
				user.setValue(context, "System.User_TimeZone", defaultTimezoneObject.getId());
			}
			core.commitWithoutEvents(context, users);
		}
	}

	private void synchronizeLanguages(IContext context) throws CoreException {
		logger.debug("\tSynchronizing languages...");
		long time = System.nanoTime();
		List<IDravivoObject> languages = core.retrieveXPathQuery(context, "//System.Language");
		// Copied so that removing matched codes leaves the store's own map untouched and leaves
		// only the languages still needing a record.
		Map<String, ModelLanguage> modelLanguages = new HashMap<String, ModelLanguage>(
				modelStore.getLanguages());
		List<IDravivoObject> synchronizedLanguages = Lists.newArrayList();
		List<IDravivoObject> languagesToDelete = Lists.newArrayList();
		List<IDravivoObject> languagesToCommit = Lists.newArrayList();

		for (IDravivoObject instance : languages) {
			String code = (String) instance.getValue(context, "Code");
			// A code absent from the model, or a second record whose code was already matched, is
			// deleted. Example: records en_US and nl_NL against model en_US and de_DE delete
			// nl_NL, keep en_US and create de_DE.
			if (!modelLanguages.containsKey(code))
				languagesToDelete.add(instance);
			else {
				modelLanguages.remove(code);
				synchronizedLanguages.add(instance);
			}
		}

		core.delete(context, languagesToDelete);

		for (Map.Entry<String, ModelLanguage> language : modelLanguages.entrySet()) {
			String languageCode = language.getKey();
			ModelLanguage modelLanguage = language.getValue();
			IDravivoObject userResult = core.instantiate(context, "System.Language");
			userResult.setValue(context, "Code", languageCode);
			userResult.setValue(context, "Description", modelLanguage.getDescription());
			languagesToCommit.add(userResult);
			synchronizedLanguages.add(userResult);
		}
		core.commit(context, languagesToCommit);
		component.sessionManager().initializeLanguages(synchronizedLanguages);
		logger.debug("Synchronized languages: " + (System.nanoTime() - time) / 1000000 + "ms");
	}

	private void synchronizeUserRoles(IContext context) throws CoreException {
		logger.debug("\tSynchronizing user roles...");
		long time = System.nanoTime();

		// Remove duplicate user roles
		List<IDravivoObject> userRoles = core.retrieveXPathQuery(context, "//System.UserRole");
		// Role name to record for the roles kept; after renaming, it is keyed by the current model
		// name.
		Map<String, IDravivoObject> userRolesMap = new HashMap<String, IDravivoObject>();

		for (IDravivoObject userRole : userRoles) {
			String ruName = (String) userRole.getValue(context, "Name");
			// A role without a name aborts the whole synchronization with a runtime exception.
			if (ruName == null)
				throw new DravivoRuntimeException("User role name should not be null");
			// The first record with a name is kept and every later one with the same name is
			// deleted immediately.
			if (!userRolesMap.containsKey(ruName))
				userRolesMap.put(ruName, userRole);
			else
				core.delete(context, userRole);
		}
		logger.debug("\t- remove duplicate userRoles: " + (System.nanoTime() - time) / 1000000 + "ms");
		time = System.nanoTime();

		// Update user roles which are renamed in the model store
		renameUserRoles(context, userRolesMap);
		logger.debug("\t- rename userRoles: " + (System.nanoTime() - time) / 1000000 + "ms");
		time = System.nanoTime();

		// Add any new user roles from the model store to the database
		Set<String> userRolesToCreate = new HashSet<String>();
		// Roles are matched by name after renaming, so a role renamed in the model keeps its
		// record instead of getting a new one.
		for (String modelUserRoleName : modelStore.getUserRoles().keySet())
			if (!userRolesMap.containsKey(modelUserRoleName))
				userRolesToCreate.add(modelUserRoleName);
		// The new records are not committed yet; the returned map later collects the kept roles
		// too and is committed once.
		Map<String, IDravivoObject> allUserRoles = createUserRoles(context, userRolesToCreate);
		logger.debug("\t- create new userRoles: " + (System.nanoTime() - time) / 1000000 + "ms");
		time = System.nanoTime();

		// Update the descriptions of existing user roles that are still in the model store
		// User roles that are no longer in the model store get removed
		for (Map.Entry<String, IDravivoObject> userRole : userRolesMap.entrySet()) {
			String userRoleName = userRole.getKey();
			// A kept role absent from the model is deleted and left out of allUserRoles, so it is
			// neither committed nor granted.
			if (!modelStore.getUserRoles().containsKey(userRoleName))
				core.delete(context, userRolesMap.get(userRoleName));
			else {
				ModelUserRole role = modelStore.getUserRoles().get(userRoleName);
				IDravivoObject userRoleObject = userRole.getValue();

				userRoleObject.setValue(context, "Description", role.getDescription());
				allUserRoles.put(userRoleName, userRoleObject);
			}
		}

		// Runs only after kept and new roles are both in allUserRoles, because grantable roles may
		// refer to either.
		setGrantableRoles(context, allUserRoles);
		logger.debug("\t- set grantable roles: " + (System.nanoTime() - time) / 1000000 + "ms");
		time = System.nanoTime();

		List<IDravivoObject> userRolesToUpdate = Lists.newArrayList(allUserRoles.values());
		core.commit(context, userRolesToUpdate);

		component.sessionManager().initializeUserRoles(userRolesToUpdate);
		logger.debug("\t- commit synchronized userRoles: " + (System.nanoTime() - time) / 1000000 + "ms");
	}

	/**
	 * Matches database roles to model roles by the GUID string in ModelGUID, so a role renamed in
	 * the model is renamed in place.
	 */
	private void renameUserRoles(IContext context, final Map<String, IDravivoObject> userRolesMap) {
		Map<String, ModelUserRole> userRoleUUIDs = Maps.newHashMap();
		for (ModelUserRole userRole : modelStore.getUserRoles().values())
			userRoleUUIDs.put(userRole.getGUID().toString(), userRole);

		if (userRolesMap.size() > 0)
			renameMatchingUserRoles(context, userRolesMap, userRoleUUIDs);
	}

	private void renameMatchingUserRoles(IContext context, final Map<String, IDravivoObject> userRolesMap,
			Map<String, ModelUserRole> userRoleUUIDs) {
		// Iterates over a copy of the values because the loop re-keys entries in userRolesMap.
		for (IDravivoObject userRole : Lists.newArrayList(userRolesMap.values())) {
			ModelUserRole role = userRoleUUIDs.get((String) userRole.getValue(context, "ModelGUID"));
			if (role != null) {
				String oldName = (String) userRole.getValue(context, "Name");
				if (!role.getName().equals(oldName)) {
					userRole.setValue(context, "Name", role.getName());
					// Re-keys the record so later name lookups find it: a record named Manager
					// carrying model role Supervisor's GUID moves to key Supervisor.
					userRolesMap.remove(oldName);
					userRolesMap.put(role.getName(), userRole);
				}
			}
		}
	}

	private Map<String, IDravivoObject> createUserRoles(IContext context,
			final Set<String> userRolesToCreate) {
		Map<String, IDravivoObject> roles = new HashMap<String, IDravivoObject>();

		for (String modelUserRoleName : userRolesToCreate) {
			ModelUserRole modelUserRole = modelStore.getUserRoles().get(modelUserRoleName);
			IDravivoObject userRole = core.instantiate(context, "System.UserRole");
			userRole.setValue(context, "ModelGUID", modelUserRole.getGUID().toString());
			userRole.setValue(context, "Name", modelUserRole.getName());
			userRole.setValue(context, "Description", modelUserRole.getDescription());
			roles.put(modelUserRole.getName(), userRole);
		}

		return roles;
	}

	/**
	 * Sets each model role's System.grantableRoles to the ids of its manageable roles; names
	 * without a record are logged as warnings and skipped.
	 */
	private void setGrantableRoles(IContext context, Map<String, IDravivoObject> allUserRoles) {
		for (ModelUserRole modelUserRole : modelStore.getUserRoles().values()) {
			List<IDravivoIdentifier> manageableRoleIds = new ArrayList<IDravivoIdentifier>();
			IDravivoObject userRole = allUserRoles.get(modelUserRole.getName());
			for (String manageableRole : modelUserRole.getManageableRoles()) {
				IDravivoObject grantableRole = allUserRoles.get(manageableRole);
				if (grantableRole != null)
					manageableRoleIds.add(grantableRole.getId());
				else
					logger.warn(
							"Grantable role '" + manageableRole + "' does not exist");
			}

			userRole.setValue(context, "System.grantableRoles", manageableRoleIds);
		}
	}

	/**
	 * With createAdminUser set, a missing admin is created with the configured hash as its initial
	 * hash, or an existing admin's hash is overwritten. Any admin found or created then gets the
	 * admin role and is committed without events.
	 */
	private void synchronizeAdminUser(IContext context, boolean createAdminUser) throws CoreException {
		logger.debug("\tSynchronizing admin user...");
		String adminPasswordHash = security.getAdminPasswordHash();

		// Null also when several users share the name, since findUserByName returns a user only
		// for a single match.
		IDravivoObject adminUser = findUserByName(context, security.getAdminUserName());
		if (adminUser == null && createAdminUser) {
			adminUser = core.instantiate(context, "System.User");
			adminUser.setValue(context, "Name", security.getAdminUserName());
			DravivoHashString password = (DravivoHashString) adminUser.getMember(context, "Password");
			// An empty configured hash is stored as an empty initial hash, and a warning says the
			// account is disabled.
			if (adminPasswordHash.isEmpty()) {
				password.setInitialHash("");
				logger.warn(
						"No admin password was configured, disabling MxAdmin account");
			} else {
				password.setInitialHash(adminPasswordHash);
			}
		} else if (adminUser != null && createAdminUser) {
			DravivoHashString password = (DravivoHashString) adminUser.getMember(context, "Password");
			password.setHash(context, adminPasswordHash);
		}

		if (adminUser != null) {
			// Sets the role list to just the admin role; throws a runtime exception unless exactly
			// one role has that name.
			adminUser.setValue(context, "System.UserRoles", getAdminUserRoleIds(context, security));
			core.commitWithoutEvents(context, adminUser);
		}
	}

	private IDravivoObject findUserByName(IContext context, String userName) throws CoreException {
		List<IDravivoObject> users = core.retrieveXPathQueryEscaped(context, "//%s[%s='%s']",
				"System.User", "Name", userName);
		return users.size() == 1 ? users.get(0) : null;
	}

	private List<IDravivoIdentifier> getAdminUserRoleIds(IContext context,
			ModelProjectSecurity security) throws CoreException {
		return Lists.newArrayList(findUserRoleByName(context, security.getAdminUserRole()).getId());
	}

	/**
	 * Builds //System.UserRole[Name='%s'] and lets the escaped query insert the name; zero or
	 * several matches throw a DravivoRuntimeException.
	 */
	public IDravivoObject findUserRoleByName(IContext context, String userRoleName)
			throws CoreException {
		StringBuilder xpath = new StringBuilder();
		xpath.append("//").append("System.UserRole").append("[Name='%s']");

		List<IDravivoObject> userRoles = core.retrieveXPathQueryEscaped(context, xpath.toString(),
				userRoleName);
		if (userRoles.size() != 1)
			throw new DravivoRuntimeException("Userrole " + userRoleName + " not found");
		return userRoles.get(0);
	}

}

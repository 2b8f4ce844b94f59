/*
 * Brings the database's language, user role and user time zone records into line with the project
 * model held by the component's project store. synchronizeObjectInstances is the only public entry
 * to these steps and runs them in a fixed order under one system context: languages, then user
 * roles, then time zones, then users without a time zone. Each step retrieves the stored objects
 * by XPath, compares them with the model, deletes, creates or updates objects, and commits them.
 * The language and user role steps then pass the resulting objects to the session manager.
 * getUserRole is a separate lookup of one stored role by its name.
 */
package com.dravivo.modelstorage.synchronization;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Synchronization {

	/**
	 * Nanoseconds per millisecond, used only for log timings; the integer division truncates, so
	 * 2,500,000 ns logs as 2ms.
	 */
	private static final int NANO_TO_MILLI_RATIO = 1000000;
	private final ILogNode logger;
	private final ICore core;
	private final LocalComponent component;
	private final ProjectModelStore projectStore;

	public Synchronization(LocalComponent component) {
		this.component = component;
		this.projectStore = component.projectStore();
		this.core = component.core();
		this.logger = core.getLogger("ModelStore");
	}

	public void synchronizeObjectInstances() throws Exception {
		// Sync everything in one go. As a side effect initialize the
		// local representation of the user roles and languages
		IContext context = component.createSystemContext();

		long start = System.nanoTime();
		logger.debug("Start synchronizing object instances...");
		synchronizeLanguages(context);
		synchronizeUserRoles(context);
		new TimeZoneSynchronization(core).synchronizeTimeZones(context);
		// Runs after time zone synchronization, because this step reads the default time zone
		// object and writes its id onto users.
		synchronizeUsersWithoutTimeZones(context);
		logger.debug("Synchronizing object instances done. ("
				+ (System.nanoTime() - start) / NANO_TO_MILLI_RATIO + "ms)");
	}

	@SuppressWarnings("unchecked")
	private void synchronizeUsersWithoutTimeZones(IContext context)
			throws CoreException {
		IDravivoObject defaultTimeZoneObject = TimeZoneUtil.getDefaultTimeZoneObject(context, component);
		// Without a default time zone object there is nothing to assign, so users are left
		// untouched and nothing is committed.
		if (defaultTimeZoneObject == null) {
			return;
		}
		// Matches non-anonymous users whose User_TimeZone association leads to no time zone.
		String xpath = "//System.User[not(System.User_TimeZone/System.TimeZone)][IsAnonymous='false']";
		List<IDravivoObject> users = (List<IDravivoObject>) core
				.retrieveXPathQuery(context, xpath);
		for (IDravivoObject user : users) {
			user.setValue(context, "System.User_TimeZone",
					defaultTimeZoneObject.getId());
		}
		core.commitWithoutEvents(context, users);
	}

	@SuppressWarnings("unchecked")
	private void synchronizeLanguages(IContext context) throws CoreException {
		logger.debug("\tSynchronizing languages...");
		long start = System.nanoTime();
		List<IDravivoObject> languageObjects = (List<IDravivoObject>) core
				.retrieveXPathQuery(context, "//System.Language");

		// Works on a copy, so removing matched codes below leaves the project store's own map
		// intact.
		Map<String, ModelLanguage> languages = new HashMap<String, ModelLanguage>(
				projectStore.getLanguages());

		List<IDravivoObject> updatedLanguages = Lists.newArrayList();
		List<IDravivoObject> deletedLanguages = Lists.newArrayList();
		List<IDravivoObject> newLanguages = Lists.newArrayList();

		// Example: model {en_US, nl_NL} and stored {en_US, de_DE} gives de_DE deleted, en_US kept
		// and nl_NL created. A code stored twice loses its key on the first match, so the second
		// copy lands in deletedLanguages.
		for (IDravivoObject object : languageObjects) {
			String language = (String) object.getValue(context, "Code");
			if (!languages.containsKey(language)) {
				deletedLanguages.add(object);
			} else {
				languages.remove(language);
				// Kept languages are not recommitted, and their Description is not refreshed from
				// the model.
				updatedLanguages.add(object);
			}
		}
		core.delete(context, deletedLanguages);

		// languages which are left in map are new languages
		for (Map.Entry<String, ModelLanguage> entry : languages.entrySet()) {
			String language = entry.getKey();
			ModelLanguage modelLanguage = entry.getValue();

			IDravivoObject obj = core.instantiate(context, "System.Language");
			obj.setValue(context, "Code", language);
			obj.setValue(context, "Description", modelLanguage.getDescription());

			newLanguages.add(obj);
			// New objects also go into updatedLanguages, so the session manager receives both kept
			// and created languages.
			updatedLanguages.add(obj);
		}
		core.commit(context, newLanguages);

		component.sessionManager().initializeLanguages(updatedLanguages);
		logger.debug("Synchronized languages: "
				+ (System.nanoTime() - start) / NANO_TO_MILLI_RATIO + "ms");
	}

	@SuppressWarnings("unchecked")
	private void synchronizeUserRoles(IContext context) throws CoreException {
		logger.debug("\tSynchronizing user roles...");

		// Retrieve all UserRole objects and create a map based on their names.
		long start = System.nanoTime();
		List<IDravivoObject> userRoleObjects = (List<IDravivoObject>) core
				.retrieveXPathQuery(context, "//System.UserRole");
		Map<String, IDravivoObject> userRoles = new HashMap<String, IDravivoObject>();
		for (IDravivoObject userRole : userRoleObjects) {
			String name = (String) userRole.getValue(context, "Name");
			// A stored role without a name aborts the whole synchronization with a runtime
			// exception.
			if (name == null) {
				throw new DravivoRuntimeException(
						"User role name should not be null");
			}
			// The first object per name in query order is kept, and each later one with that name
			// is deleted at once.
			if (!userRoles.containsKey(name)) {
				userRoles.put(name, userRole);
			} else {
				// When there are multiple object in the database with the same
				// name remove them.
				core.delete(context, userRole);
			}
		}
		logger.debug("\t- remove duplicate userRoles: "+ (System.nanoTime() - start) / NANO_TO_MILLI_RATIO + "ms");
		start = System.nanoTime();
		// Renaming runs before the create check below, which compares model role keys against the
		// names in userRoles as they stand after renaming.
		renameUserRoles(context, userRoles);
		logger.debug("\t- rename userRoles: "+ (System.nanoTime() - start) / NANO_TO_MILLI_RATIO + "ms");
		start = System.nanoTime();

		// Collect the names of all user roles that are not in the database yet
		Set<String> userRolesToCreate = new HashSet<String>();

		for (String userRoleName : projectStore.getUserRoles().keySet()) {
			if (!userRoles.containsKey(userRoleName)) {
				userRolesToCreate.add(userRoleName);
			}
		}


		// Create any user roles that are new
		Map<String, IDravivoObject> allUserRoles = createUserRoles(context,
				userRolesToCreate);
		logger.debug("\t- create new userRoles: "+ (System.nanoTime() - start) / NANO_TO_MILLI_RATIO + "ms");
		start = System.nanoTime();

		// Covers stored roles only; each one kept joins allUserRoles next to the freshly created
		// ones, so both end up in the single commit below.
		for (Map.Entry<String, IDravivoObject> entry : userRoles.entrySet()) {
			String name = entry.getKey();

			if (projectStore.getUserRoles().containsKey(name)) {
				// Update the description if the user role is already in the map
				ModelUserRole modelUserRole = projectStore.getUserRoles().get(name);

				IDravivoObject userRole = entry.getValue();

				userRole.setValue(context, "Description",
						modelUserRole.getDescription());
				// Update the dictionary
				allUserRoles.put(name, userRole);
			} else {
				// The user role no longer exists in the model, delete it.
				core.delete(context, userRoles.get(name));
			}
		}

		// Set grantableRoles between all roles
		setGrantableRoles(context, allUserRoles);
		logger.debug("\t- set grantable roles: "+ (System.nanoTime() - start) / NANO_TO_MILLI_RATIO + "ms");
		start = System.nanoTime();
		// Commit the synchronized user roles
		List<IDravivoObject> userRolesSynchronized = Lists
				.newArrayList(allUserRoles.values());
		// Created and updated roles are committed together here, because createUserRoles only
		// instantiates them.
		core.commit(context, userRolesSynchronized);
		// Set all the synchronized user roles local so we can access them
		// directly with the name
		component.sessionManager()
				.initializeUserRoles(userRolesSynchronized);
		logger.debug("\t- commit synchronized userRoles: "+ (System.nanoTime() - start) / NANO_TO_MILLI_RATIO + "ms");
	}

	private void renameUserRoles(IContext context,
			Map<String, IDravivoObject> userRoles) {

		Map<String, ModelUserRole> userRolesByGuid = Maps.newHashMap();
		// Keys the model roles by the string form of their GUID, so they can be matched against
		// each stored role's ModelGUID.
		for (ModelUserRole userRole : projectStore.getUserRoles().values()) {
			userRolesByGuid.put(userRole.getGUID().toString(), userRole);
		}
		if (userRoles.size() > 0) {
			renameUserRolesWithGuids(context, userRoles, userRolesByGuid);
		}
	}

	private void renameUserRolesWithGuids(IContext context,
			Map<String, IDravivoObject> userRoles,
			Map<String, ModelUserRole> userRolesByGuid) {
		// Iterates over a copy of the values, because the loop removes and puts keys in userRoles,
		// which would break iteration over the live map.
		for (IDravivoObject dravivoUserRole : Lists.newArrayList(userRoles.values())) {
			ModelUserRole modelUserRole = userRolesByGuid.get((String) dravivoUserRole.getValue(context, "ModelGUID"));
			if (modelUserRole != null) {
				// Just update the user roles if they are not already up to date
				String currentName = (String) dravivoUserRole.getValue(context, "Name");
				// Example: a stored role named Admin whose ModelGUID matches a model role now
				// named Administrator gets Name set to Administrator and is rekeyed from Admin to
				// Administrator.
				if (!modelUserRole.getName().equals(currentName)) {
					// set the new name in the dravivoUserRole
					dravivoUserRole.setValue(context, "Name", modelUserRole.getName());
					
					//We need to update the map so we know 
					//where to find the old objects later
					userRoles.remove(currentName);
					userRoles.put(modelUserRole.getName(), dravivoUserRole);
				}
			}
		}
	}

	private Map<String, IDravivoObject> createUserRoles(IContext context,
			Set<String> userRolesToCreate) {
		Map<String, IDravivoObject> result = new HashMap<String, IDravivoObject>();
		
		for (String toCreate : userRolesToCreate) {
			ModelUserRole userRole = projectStore.getUserRoles().get(toCreate);

			IDravivoObject mxUserRole = core.instantiate(context, "System.UserRole");

			mxUserRole.setValue(context, "ModelGUID", userRole.getGUID()
					.toString());
			mxUserRole.setValue(context, "Name", userRole.getName());
			mxUserRole.setValue(context, "Description",
					userRole.getDescription());
			// Keys the result by the model role's own name; the objects are not committed here.
			result.put(userRole.getName(), mxUserRole);
		}
		return result;
	}

	private void setGrantableRoles(IContext context,
			Map<String, IDravivoObject> userRoles) {
		for (ModelUserRole modelUserRole : projectStore.getUserRoles().values()) {
			List<Object> grantableRoles = new ArrayList<Object>();
			// Expects every model role to have an object in userRoles under its name, as the
			// create and update steps above provide.
			IDravivoObject dravivoUserRole = userRoles.get(modelUserRole.getName());

			// Manageable role names with no matching object are logged and skipped, so the list
			// holds only ids that resolve.
			for (String mxIdentifier : modelUserRole.getManageableRoles()) {
				IDravivoObject grantableRole = userRoles.get(mxIdentifier);
				if (grantableRole != null) {
					grantableRoles.add(grantableRole.getId());
				} else {
					logger.warn("Grantable role '" + mxIdentifier + "' does not exist");
				}
			}
			// Replaces the whole grantableRoles reference set with the collected ids, so roles
			// that are no longer manageable drop out.
			dravivoUserRole.setValue(context, "System.grantableRoles", grantableRoles);
		}
	}

	public IDravivoObject getUserRole(IContext context, String userRoleName)
			throws CoreException {

		StringBuilder builder = new StringBuilder();
		// The escaped query call below fills the %s placeholder with userRoleName.
		builder.append("//").append("System.UserRole").append("[Name='%s']");

		@SuppressWarnings("unchecked")
		List<IDravivoObject> result = (List<IDravivoObject>) core
				.retrieveXPathQueryEscaped(context, builder.toString(),
						userRoleName);

		// Zero matches and more than one match both end in the same not-found exception.
		if (result.size() == 1) {
			return result.get(0);
		} else {
			throw new DravivoRuntimeException("Userrole " + userRoleName
					+ " not found");
		}
	}
}

package com.dravivo;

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
 * System object instances synchronizer. Synchronizes the system objects in the database the application is
 * connected to with the model.
 */
public class ModelStoreSynchronizer {

	/**
	 * 1,000,000 nanoseconds make one millisecond, used to turn nanoTime spans into log timings.
	 */
	private static final int NANOS_PER_MILLI = 1000000;

	private final ILogNode logger;
	private final ICore core;
	private final LocalComponent component;
	private final ProjectModelStore projectStore;

	/**
	 * Constructor.
	 */
	public ModelStoreSynchronizer(LocalComponent component) {
		this.component = component;
		projectStore = component.projectStore();
		core = component.core();
		logger = core.getLogger("ModelStore");
	}

	/**
	 * Synchronizes the system objects with the model.
	 * 
	 * @throws Exception
	 */
	public void synchronize() throws Exception {

		IContext context = component.createSystemContext();

		long fullStart = System.nanoTime();

		logger.debug("Start synchronizing object instances...");

		// Languages and user roles are synchronized before time zones.
		synchronizeLanguages(context);
		synchronizeUserRoles(context);

		// Sync timezones
		TimeZoneSynchronizer timeZoneSynchronizer = new TimeZoneSynchronizer(core);
		// Time zone objects must exist before synchronizeTimeZones looks up the default to assign.
		timeZoneSynchronizer.synchronize(context);

		synchronizeTimeZones(context);

		logger.debug("Synchronizing object instances done. (" + (System.nanoTime() - fullStart) / NANOS_PER_MILLI + "ms)");
	}

	/**
	 * Assigns the default time zone to all non-anonymous users that have no time zone.
	 */
	private void synchronizeTimeZones(IContext context) throws CoreException {
		IDravivoObject defaultTimeZone = TimeZoneUtil.getDefaultTimeZoneObject(context, component);

		// With no default time zone, users are left unchanged.
		if (defaultTimeZone != null){
			List<IDravivoObject> usersWithoutTimezone =
					core.retrieveXPathQuery(context, "//System.User[not(System.User_TimeZone/System.TimeZone)][IsAnonymous='false']");
			
			for (IDravivoObject user : usersWithoutTimezone) {
				user.setValue(context, "System.User_TimeZone", defaultTimeZone.getId());
			}

			// Commits without events, so commit handlers do not run for this bulk update.
			core.commitWithoutEvents(context, usersWithoutTimezone);
		}
	}

	/**
	 * Synchronizes all languages.
	 * 
	 * @param context
	 * @throws CoreException
	 */
	private void synchronizeLanguages(IContext context) throws CoreException {
		logger.debug("\tSynchronizing languages...");
		long start = System.nanoTime();

		List<IDravivoObject> objects = core.retrieveXPathQuery(context, "//System.Language");
		// Copied so that removing matched codes leaves only the languages that still need
		// creating.
		Map<String, ModelLanguage> currentLanguages = new HashMap<String, ModelLanguage>(projectStore.getLanguages());
		List<IDravivoObject> commitedLanguages = Lists.newArrayList();
		List<IDravivoObject> deleteableLanguages = Lists.newArrayList();
		List<IDravivoObject> createdLanguages = Lists.newArrayList();

		for (IDravivoObject languageObject : objects) {
			String languageCode = (String) languageObject.getValue(context, "Code");
			if (!currentLanguages.containsKey(languageCode)) {
				deleteableLanguages.add(languageObject);
			}
			else {
				currentLanguages.remove(languageCode);
				commitedLanguages.add(languageObject);
			}
		}
		// Deletes database languages whose code is no longer in the model.
		core.delete(context, deleteableLanguages);

		for (Map.Entry<String, ModelLanguage> entry : currentLanguages.entrySet()) {
			String code = entry.getKey();
			ModelLanguage language = entry.getValue();
			IDravivoObject languageObject = core.instantiate(context, "System.Language");
			languageObject.setValue(context, "Code", code);
			languageObject.setValue(context, "Description", language.getDescription());
			createdLanguages.add(languageObject);
			commitedLanguages.add(languageObject);
		}

		core.commit(context, createdLanguages);
		// Passes both the kept and the newly created languages to the session manager.
		component.sessionManager().initializeLanguages(commitedLanguages);
		logger.debug("Synchronized languages: " + (System.nanoTime() - start) / NANOS_PER_MILLI + "ms");
	}

	/**
	 * Synchronizes all user roles.
	 * 
	 * @param context
	 * @throws CoreException
	 */
	private void synchronizeUserRoles(IContext context) throws CoreException {
		logger.debug("\tSynchronizing user roles...");
		long start = System.nanoTime();

		// retrieve all user roles object from database
		List<IDravivoObject> rawUserRoles = core.retrieveXPathQuery(context, "//System.UserRole");
		Map<String, IDravivoObject> userRoles = new HashMap<String, IDravivoObject>();

		// remove duplicate userroles
		for (IDravivoObject userRole : rawUserRoles) {

			// Role names serve as keys, so a null name aborts the synchronization.
			String name = (String) userRole.getValue(context, "Name");
			if (name == null)
				throw new DravivoRuntimeException("User role name should not be null");

			// The first role with a given name is kept and later duplicates are deleted
			// immediately.
			if (!userRoles.containsKey(name))
				userRoles.put(name, userRole);
			else
				core.delete(context, userRole);
		}
		logger.debug("\t- remove duplicate userRoles: " + (System.nanoTime() - start) / NANOS_PER_MILLI + "ms");
		start = System.nanoTime();

		// change the names of the user roles if a user role is renamed
		this.renameUserRoles(context, userRoles);
		logger.debug("\t- rename userRoles: " + (System.nanoTime() - start) / NANOS_PER_MILLI + "ms");
		start = System.nanoTime();

		// create all missing userroles (add locally)
		Set<String> newUserRoles = new HashSet<String>();
		for (String name : projectStore.getUserRoles().keySet()) {
			if (!userRoles.containsKey(name))
				newUserRoles.add(name);
		}
		Map<String, IDravivoObject> syncedUserRoles = this.createUserRoles(context, newUserRoles);
		logger.debug("\t- create new userRoles: " + (System.nanoTime() - start) / NANOS_PER_MILLI + "ms");
		start = System.nanoTime();

		// updated the descriptions of the existing roles, delete the roles no longer in the model
		for (Map.Entry<String, IDravivoObject> entry : userRoles.entrySet()) {

			String name = entry.getKey();
			if (projectStore.getUserRoles().containsKey(name)) {
				ModelUserRole xpathUserRole = projectStore.getUserRoles().get(name);
				IDravivoObject userRole = entry.getValue();
				userRole.setValue(context, "Description", xpathUserRole.getDescription());
				syncedUserRoles.put(name, userRole);
			}
			else {
				// Deleted immediately and not added to syncedUserRoles, so it is neither committed
				// nor cached.
				core.delete(context, userRoles.get(name));
			}
		}

		// Now we set the grantable roles.
		this.setGrantableRoles(context, syncedUserRoles);
		logger.debug("\t- set grantable roles: " + (System.nanoTime() - start) / NANOS_PER_MILLI + "ms");
		start = System.nanoTime();

		// commit all the synchronized userRoles
		List<IDravivoObject> cacheableUserRoles = Lists.newArrayList(syncedUserRoles.values());
		core.commit(context, cacheableUserRoles);
		component.sessionManager().initializeUserRoles(cacheableUserRoles);

		logger.debug("\t- commit synchronized userRoles: " + (System.nanoTime() - start) / NANOS_PER_MILLI + "ms");
	}

	/**
	 * Renames a userrole if a user roles name is changed in the model. This is linked via the model GUID that has been
	 * added to the user roles.
	 * 
	 * @param context
	 * @param userRoles
	 */
	private void renameUserRoles(IContext context, Map<String, IDravivoObject> userRoles) {

		// a map of user roles with the model GUID being the key
		Map<String, ModelUserRole> moduleGuidUserRoles = Maps.newHashMap();
		for (ModelUserRole userRole : projectStore.getUserRoles().values()) {
			moduleGuidUserRoles.put(userRole.getGUID().toString(), userRole);
		}

		// rename if rename was done
		if (userRoles.size() > 0) {
			this.renameMatchingUserRoles(context, userRoles, moduleGuidUserRoles);
		}
	}

	/**
	 * Renames the userroles.
	 * 
	 * @param context
	 * @param userRoles
	 * @param moduleGuidUserRoles
	 */
	private void renameMatchingUserRoles(IContext context, Map<String, IDravivoObject> userRoles, Map<String, ModelUserRole> moduleGuidUserRoles) {
		// Iterates over a copy because the map is re-keyed inside the loop.
		for (IDravivoObject userRole : Lists.newArrayList(userRoles.values())) {

			String guid = (String) userRole.getValue(context, "ModelGUID");
			ModelUserRole xpathRole = moduleGuidUserRoles.get(guid);
			if (xpathRole != null) {
				String name = (String) userRole.getValue(context, "Name");
				if (!xpathRole.getName().equals(name)) {
					userRole.setValue(context, "Name", xpathRole.getName());
					// Re-keys the role under its new model name so the later steps match it to the
					// model.
					userRoles.remove(name);
					userRoles.put(xpathRole.getName(), userRole);
				}
			}
		}
	}

	/**
	 * Creates the user roles that do not yet exist in the database.
	 * 
	 * @param context
	 * @param newUserRoles
	 * @return
	 */
	private Map<String, IDravivoObject> createUserRoles(IContext context, Set<String> newUserRoles) {
		Map<String, IDravivoObject> userRoles = new HashMap<String, IDravivoObject>();
		for (String name : newUserRoles) {

			ModelUserRole xpathUserRole = projectStore.getUserRoles().get(name);
			IDravivoObject userRole = core.instantiate(context, "System.UserRole");
			userRole.setValue(context, "ModelGUID", xpathUserRole.getGUID().toString());
			userRole.setValue(context, "Name", xpathUserRole.getName());
			userRole.setValue(context, "Description", xpathUserRole.getDescription());
			// Keyed by the model role's name; this is expected to equal the set entry that looked
			// it up.
			userRoles.put(xpathUserRole.getName(), userRole);
		}

		return userRoles;
	}

	/**
	 * Sets the grantable user roles.
	 * 
	 * @param context
	 * @param userRoles
	 */
	private void setGrantableRoles(IContext context, Map<String, IDravivoObject> userRoles) {
		for (ModelUserRole xpathUserRole : projectStore.getUserRoles().values()) {
			List<IDravivoIdentifier> manageableUserroles = new ArrayList<IDravivoIdentifier>();
			// Every model role has an entry here after creation and update, so this lookup is
			// expected to be non-null.
			IDravivoObject userRole = userRoles.get(xpathUserRole.getName());
			for (String manageableRoleName : xpathUserRole.getManageableRoles()) {
				IDravivoObject manageableRole = userRoles.get(manageableRoleName);
				if (manageableRole != null) {
					manageableUserroles.add(manageableRole.getId());
				}
				else {
					// A missing grantable role is logged and skipped, not treated as an error.
					logger.warn("Grantable role '" + manageableRoleName + "' does not exist");
				}
			}
			userRole.setValue(context, "System.grantableRoles", manageableUserroles);
		}
	}

	/**
	 * Retrieves user role if there is only 1.
	 * 
	 * @param context
	 * @param roleName
	 * @return
	 * @throws CoreException
	 */
	public IDravivoObject retrieveUserRole(IContext context, String roleName) throws CoreException {
		// The %s placeholder is filled with roleName through the escaped query call.
		StringBuilder xPath = new StringBuilder();
		xPath.append("//").append("System.UserRole");
		xPath.append("[Name='%s']");

		List<IDravivoObject> userRoles = core.retrieveXPathQueryEscaped(context, xPath.toString(), roleName);
		// Zero matches or more than one both throw the same "not found" error.
		if (userRoles.size() != 1)
			throw new DravivoRuntimeException("Userrole " + roleName + " not found");
		return userRoles.get(0);
	}
}

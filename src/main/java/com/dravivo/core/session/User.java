/*
 * Wraps a stored System.User object with the context it is read and written through, exposing its
 * name, password, status flags, login data, language, time zone and roles as attributes; setter
 * changes reach storage only through commit or commitWithoutEvents. Role names and grantable role
 * names are loaded lazily into two cached sets and rebuilt when a role is added. Static helpers
 * find a user by name, instantiate a new user object, create a committed anonymous guest user, and
 * judge a candidate password.
 */
package com.dravivo.core.session;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.member.DravivoHashString;
import com.dravivo.core.objectmanagement.member.PasswordStrengthVerifier;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IUser;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class User implements IUser
{
	private final IDravivoObject userObject;
	private final IContext context;
	/**
	 * Both role sets stay null until first read and are then filled together by
	 * initializeUserRolesAndGrantableRoles.
	 */
	private Set<String> userRoleNames;
	private Set<String> grantableRoleNames;

	private final LocalComponent component;

	public User(LocalComponent component, IContext context, IDravivoObject userObject) {
		this.component = component;
		this.userObject = userObject;
		this.context = context;
	}

	/**
	 * If no user has that name getUserObject returns null and the wrapper holds a null object.
	 */
	public User(LocalComponent component, IContext context, String username) throws CoreException {
		this(component, context, getUserObject(component, context, username));
	}

	/**
	 * Runs an escaped XPath query on System.User by Name; two or more matches throw
	 * DravivoRuntimeException, none returns null, exactly one returns that object.
	 */
	public static IDravivoObject getUserObject(LocalComponent component, IContext context, String username)
			throws CoreException {
		List<IDravivoObject> result = component.core().retrieveXPathQueryEscaped(context, "//%s[%s='%s']",
				"System.User", "Name", username);
		int size = result.size();
		if (size > 1) {
			throw new DravivoRuntimeException(
					"UserManager: Incorrect number (" + size + ") of user objects found for username '" + username
							+ "'");
		} else {
			return size == 0 ? null : result.get(0);
		}
	}

	/**
	 * Builds an anonymous user named with a random UUID inside a fresh system session, giving it a
	 * fixed password, zero failed logins, the current login time, the default language if none is
	 * set, and the configured guest role, all stored by the one commit at the end.
	 */
	public static User createGuestUser(LocalComponent component) throws CoreException {
		SystemSession session = SessionFactory.createSystemSession(component);
		Throwable primaryException = null;

		User result;
		try {
			IContext ctx = session.createContext();
			User user = new User(component, ctx, createUser(component, ctx, "Anonymous_" + UUID.randomUUID().toString()));
			user.setIsAnonymousUser(true);
			user.setPassword("1c4nh4sn0p4ssw0rd!");
			user.setFailedLogins(0);
			user.updateLastLogin();
			user.fixLanguage();
			user.addUserRole(component.configuration().getGuestUserRoleName());
			user.commit();
			result = user;
		} catch (Throwable e) {
			primaryException = e;
			throw e;
		} finally {
			if (session != null) {
				// If the body already threw, a failure on close is attached as a suppressed
				// exception so the first error is the one that propagates.
				if (primaryException != null) {
					try {
						session.close();
					} catch (Throwable closeException) {
						primaryException.addSuppressed(closeException);
					}
				} else {
					session.close();
				}
			}

		}

		return result;
	}

	/**
	 * The new object is only instantiated and named; nothing is committed here.
	 */
	public static IDravivoObject createUser(LocalComponent component, IContext context, String username) {
		IDravivoObject result = component.core().instantiate(context, "System.User");
		result.setValue(context, "Name", username);
		return result;
	}

	@Override
	public Set<String> getUserRoleNames() {
		if (userRoleNames == null) {
			initializeUserRolesAndGrantableRoles();
		}
		return userRoleNames;
	}

	public Set<String> getGrantableRoleNames() {
		if (grantableRoleNames == null) {
			initializeUserRolesAndGrantableRoles();
		}
		return grantableRoleNames;
	}

	/**
	 * Replaces both sets with new ones each time, so calling it again after a role change rebuilds
	 * them from scratch. Role names are read with the user's own context, while grantable role
	 * lists and their names are read through a sudo clone.
	 */
	private void initializeUserRolesAndGrantableRoles() {
		Map<IDravivoIdentifier, IDravivoObject> userRolesOfThisUser = retrieveAllUserRolesOfThisUser();

		IContext sudoCtx = context.createSudoClone();

		userRoleNames = Sets.newHashSet();
		grantableRoleNames = Sets.newHashSet();
		for (IDravivoObject userRole : userRolesOfThisUser.values()) {
			userRoleNames.add((String) userRole.getValue(this.context, "Name"));
			List<IDravivoIdentifier> grantableRoles = (List) userRole.getValue(sudoCtx,
					"System.grantableRoles");
			if (grantableRoles != null) {
				Iterator<IDravivoIdentifier> iterator = grantableRoles.iterator();

				while (iterator.hasNext()) {
					IDravivoIdentifier grantableRoleId = iterator.next();
					// Each grantable role id is resolved through the session manager before its
					// name is read.
					IDravivoObject grantableRole = component.sessionManager().getUserRole(grantableRoleId);
					grantableRoleNames.add((String) grantableRole.getValue(sudoCtx, "Name"));
				}
			}
		}
	}

	/**
	 * Reads role ids through a sudo clone, treats a null list as no roles, and resolves each id
	 * via the session manager; a repeated id maps to one entry.
	 */
	private Map<IDravivoIdentifier, IDravivoObject> retrieveAllUserRolesOfThisUser() {
		Map<IDravivoIdentifier, IDravivoObject> userRoles = Maps.newHashMap();
		IContext sudoCtx = this.context.createSudoClone();
		List<IDravivoIdentifier> ids = (List) this.userObject.getValue(sudoCtx, "System.UserRoles");
		if (ids == null) {
			ids = Lists.newArrayList();
		}

		Iterator<IDravivoIdentifier> iterator = ids.iterator();

		while (iterator.hasNext()) {
			IDravivoIdentifier id = iterator.next();
			userRoles.put(id, component.sessionManager().getUserRole(id));
		}

		return userRoles;
	}

	/**
	 * Both hash setters go through the Password member cast to DravivoHashString, unlike
	 * setPassword, which hands the value to setValue.
	 */
	public void setHashedPassword(String password) {
		((DravivoHashString) this.userObject.getMember(this.context, "Password"))
				.setHash(this.context, password);
	}

	public void setInitialHash(String hash) {
		((DravivoHashString) this.userObject.getMember(this.context, "Password"))
				.setInitialHash(hash);
	}

	public void setPassword(String password) {
		this.userObject.setValue(this.context, "Password", password);
	}

	public boolean verifyPassword(String password) {
		return ((DravivoHashString) this.userObject.getMember(this.context, "Password"))
				.verifyValue(this.context, password);
	}

	/**
	 * Expects System.UserRoles to hold a list; an id already present is ignored, otherwise the
	 * list is written back and the cached role sets are rebuilt so the new role shows at once.
	 */
	public void addUserRole(IDravivoIdentifier userRoleId) {
		List<IDravivoIdentifier> currentRoles = (List) this.userObject.getValue(this.context, "System.UserRoles");
		if (!currentRoles.contains(userRoleId)) {
			currentRoles.add(userRoleId);
			this.userObject.setValue(this.context, "System.UserRoles", currentRoles);
			this.initializeUserRolesAndGrantableRoles();
		}
	}

	/**
	 * The role name must match exactly one System.UserRole; zero or several matches throw
	 * DravivoRuntimeException.
	 */
	public void addUserRole(String roleName) throws CoreException {
		StringBuilder xpath = (new StringBuilder()).append("//").append("System.UserRole").append("[")
				.append("Name").append("='%s']");
		List<IDravivoObject> result = this.component.core().retrieveXPathQueryEscaped(this.context, xpath.toString(),
				roleName);
		if (result.size() != 1) {
			throw new DravivoRuntimeException("Userrole " + roleName + " not found");
		} else {
			this.addUserRole(result.get(0).getId());
		}
	}

	@Override
	public String getName() {
		return (String) this.userObject.getValue(this.context, "Name");
	}

	/**
	 * Only fills the language when none is set, and leaves it empty if no default language exists.
	 */
	public void fixLanguage() {
		if (this.userObject.getValue(this.context, "System.User_Language") == null) {
			Language defaultLanguage = this.component.runtime().getI18NModule().getDefaultLanguage(component);
			if (defaultLanguage != null) {
				this.userObject.setValue(this.context, "System.User_Language",
						defaultLanguage.getDravivoObject().getId());
			}

		}
	}

	public void setActive(boolean active) {
		this.userObject.setValue(this.context, "Active", active);
	}

	/**
	 * Flags are returned boxed, so an unset attribute comes back as null.
	 */
	@Override
	public Boolean isActive() {
		return (Boolean) this.userObject.getValue(this.context, "Active");
	}

	public void setBlocked(boolean blocked) {
		this.userObject.setValue(this.context, "Blocked", blocked);
	}

	@Override
	public Boolean isBlocked() {
		return (Boolean) this.userObject.getValue(this.context, "Blocked");
	}

	public void setFailedLogins(int failedLogins) {
		this.userObject.setValue(this.context, "FailedLogins", failedLogins);
	}

	public Integer getFailedLogins() {
		return (Integer) this.userObject.getValue(this.context, "FailedLogins");
	}

	@Override
	public Boolean isWebserviceUser() {
		return (Boolean) this.userObject.getValue(this.context, "WebServiceUser");
	}

	public void updateLastLogin() {
		this.userObject.setValue(this.context, "LastLogin", new Date());
	}

	@Override
	public IDravivoObject getDravivoObject() {
		return this.userObject;
	}

	/**
	 * commit declares CoreException, while commitWithoutEvents declares none.
	 */
	public void commit() throws CoreException {
		this.component.core().commit(this.context, this.userObject);
	}

	public void commitWithoutEvents() {
		this.component.core().commitWithoutEvents(this.context, this.userObject);
	}

	@Override
	public Language getLanguage() {
		IDravivoIdentifier languageId = (IDravivoIdentifier) this.userObject.getValue(this.context,
				"System.User_Language");
		return this.component.sessionManager().getLanguage(languageId);
	}

	@Override
	public Boolean isAnonymous() {
		return (Boolean) this.userObject.getValue(this.context, "IsAnonymous");
	}

	public void setIsAnonymousUser(boolean isAnonymous) {
		this.userObject.setValue(this.context, "IsAnonymous", isAnonymous);
	}

	/**
	 * Returns the message of the first rule that fails, checking length, then whether the password
	 * is purely alphanumeric, then similarity to the username, and finally the strength verifier.
	 */
	public static String isSecure(LocalComponent component, String userName, String password) {
		if (password.length() < 8) {
			return "Minimum password length is 8 characters";
		} else if (password.matches("^[A-Za-z0-9]+$")) {
			return "Password is not safe, also use non-alphanumeric characters.";
		} else {
			String userEntered = userName.toLowerCase(Locale.ENGLISH);
			String lowerCasePassword = password.toLowerCase(Locale.ENGLISH);
			int shorterLength = Math.min(userName.length(), password.length());

			// Too similar means a Levenshtein distance at or below 70 percent of the shorter
			// length, rounded down, to the username or its reverse; for user alice and password
			// alice!23 the threshold is 5*7/10=3 and the distance is 3, so it is rejected.
			int thresholdLevenshtein = (shorterLength * 7) / 10;

			// Match for similarity, also check reverse.
			if ((!(StringUtils.getLevenshteinDistance(userEntered, lowerCasePassword) > thresholdLevenshtein)) ||
					(!((StringUtils.getLevenshteinDistance(StringUtils.reverse(userEntered), lowerCasePassword)) > thresholdLevenshtein))) {
				return "Password is too similar to the username, try again.";
			} else {
				// A new system context is created for every call.
				return PasswordStrengthVerifier.getVerifiedPasswordErrorMessage(component, password, component.core().createSystemContext());
			}
		}
	}

	/**
	 * Returns null when no time zone is set, otherwise retrieves the object by its id.
	 */
	public IDravivoObject getTimeZoneObject() throws CoreException {
		IDravivoIdentifier firstTimeZoneMemberId = (IDravivoIdentifier) this.userObject.getValue(this.context, "System.User_TimeZone");
		return firstTimeZoneMemberId != null ? this.component.core().retrieveId(this.context, firstTimeZoneMemberId) : null;
	}

	public IDravivoIdentifier getId() {
		return this.userObject.getId();
	}
}

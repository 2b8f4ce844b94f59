/*
 * Holds the runtime's license state as one process-wide instance: a trial flag, a test-mode flag
 * and a map of license details keyed by the constants below. initializeLicense hands this instance
 * to a LicenseVerifier. The state it reads changes only through the public setters,
 * addLicenseInfoEntry and clearLicenseInformation. While the runtime is unverified it counts as a
 * trial: checkRuntimeDuration exits the process after a random time window, and
 * checkUserLimitations caps sessions. Once verified, the per-type user limits are checked against
 * counts from the core. The license key and a generated installation id are kept in Java user
 * preferences and accessed through privileged actions.
 */
package com.dravivo.core.util.license;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.component.ICore;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.core.session.User;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class LicenseUtil {
	private static final String LICENSE_PREFERENCES_NODE = "/com/dravivo/core";

	/**
	 * Start of the trial window; clearLicenseInformation restarts it, and checkRuntimeDuration
	 * moves it 30 seconds forward when the window runs out.
	 */
	private long beginTime = System.currentTimeMillis();

	public enum Mode {TESTING, ACCEPTANCE, PRODUCTION}
	
	public enum UserLimitationType {NAMED, CONCURRENT, CONCURRENT_ANONYMOUS}
	
	public enum UserAmountType {SPECIFIED, UNLIMITED}
	
	public enum LicenseType {SUBSCRIPTION, PERPETUAL}
	
	// for developer edition: 2 - 3 hours
	private static final long DEVELOPER_EDITION_TIME = (long) (Math.random() * 2 * 3600 * 1000) + 2 * 3600 * 1000;

	/**
	 * Keys into licenseInformation; the getters below cast each stored value to a fixed type, so
	 * values must be stored with those types.
	 */
	public static final String COMPANY = "Company";
	public static final String LIMITATION_TYPE = "LimitationType";
	public static final String AMOUNT_TYPE = "AmountType";
	public static final String NUMBER_OF_ALLOWED_USERS = "NumberOfAllowedUsers";
	public static final String LICENSE_TYPE = "LicenseType";
	public static final String SEPARATE_ANONYMOUS_USERS = "SeparateAnonymousUsers";
	public static final String EXPIRATION_DATE = "ExpirationDate";
	public static final String LICENSE_MODE = "RuntimeMode";
	public static final String USER_LIMITATIONS = "UserLimitations";
	public static final String COMPONENTS = "Components";
	public static final String MOBILE = "Mobile";

	/**
	 * Only the first call to getInstance decides which core is kept; the core argument of later
	 * calls is ignored.
	 */
	private static LicenseUtil instance;
	private final ICore core;
	private final ILogNode logger;
	
	/**
	 * Starts true, so the runtime runs as a trial until setVerified(true) is called.
	 */
	private boolean isDeveloperEdition = true;
	private boolean inLicenseTestMode = false;

	private HashMap<String, Object> licenseInformation = Maps.newHashMap();

	private LicenseUtil(ICore core) {
		this.core = core;
		this.logger = core.getLogger("Core");
	}

	public static synchronized LicenseUtil getInstance(ICore core) {
		if (instance == null) {
			instance = new LicenseUtil(core);
		}
		return instance;
	}

	/**
	 * Any exception from verification is logged and rethrown as an AdminException with code 10. If
	 * verification succeeds but leaves the trial flag set, only a warning is logged.
	 */
	public void initializeLicense() throws AdminException {

		try {
			LicenseVerifier verifier = new LicenseVerifier(this);
			verifier.verifyAndRefreshLicenseInformation(logger);
		} catch (Exception e) {
			logger.error("Reading the license key failed.", e);
			throw new AdminException("Reading the license key failed.", 10, e);
		}

		if (isDeveloperEdition) {
			logger.warn("The runtime has been started using a trial license, the framework will be terminated when the maximum time is exceeded!");
		}
	}

	/**
	 * The id is created and stored on first use, so later calls hash the same value.
	 */
	private static String getOrGenerateLicenseID() throws LicenseVerificationException {
		String ID = getLicenseId();
		if (ID == null) {
			ID = UUID.randomUUID().toString();
			setLicenseId(ID);
		}
		return ID;
	}

	/**
	 * A SHA-1 digest is 20 bytes, which Base64 turns into 28 characters.
	 */
	private static String hashLicenseID(String licenseUUID) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest hasher = MessageDigest.getInstance("SHA-1");
		return new String(Base64.encodeBase64(hasher.digest(licenseUUID.getBytes("UTF-8"))));
	}

	/**
	 * The check returns at once for a verified license; it only has an effect if it is called
	 * repeatedly. When the window is over, moving beginTime forward makes calls in the next 30
	 * seconds pass the check again.
	 */
	public void checkRuntimeDuration() {
		if (!isDeveloperEdition)
			return;
		if (System.currentTimeMillis() - beginTime >= DEVELOPER_EDITION_TIME) {
				beginTime += 30000;
				logger.info("Maximum run time exceeded, framework is now terminating");
				try {
					MxRuntimeImpl.getInstance().shutdown();
				} finally {
					// The exit is in finally, so the process stops even if shutdown throws.
					System.exit(0);
				}
		}
	}

	public void checkSession(User session) {
		//administrator can always login
		String admin = core.getConfiguration().getAdminUserName();
		if (session.getName().equals(admin)) {
			return;
		}
		checkUserLimitations(session.isAnonymous(), false);
	}

	public void checkUserLimitations(boolean isAnonymous, boolean isNewNamedUser) {
		checkUserLimitations(isAnonymous, isNewNamedUser, 1);
	}

	public void checkUserLimitations(boolean isAnonymous, boolean isNewNamedUser, int numberOfUsers) {
		// A count of zero or less checks nothing.
		if (numberOfUsers <= 0)
			return;

		// If we are in a trial license we only allow a handful of sessions
		if (isDeveloperEdition && core.getNumberConcurrentSessions() >= 6) {
			throw new LicenseRuntimeException("Maximum number of sessions exceeded! (You are currently using a trial license)");
		}

		// The user limitations are checked for an actual license, or for a developer edition in license test mode
		if (isDeveloperEdition && !inLicenseTestMode) {
			return;
		} 
		else {
			
			// USER_LIMITATIONS must be present, and SEPARATE_ANONYMOUS_USERS must be stored as a
			// Boolean, because it is unboxed below.
			if (!licenseInformation.containsKey(USER_LIMITATIONS))
				throw new DravivoRuntimeException("Invalid license data");

			boolean separateAnonymousUsers = (Boolean) licenseInformation.get(SEPARATE_ANONYMOUS_USERS);
			// The checks stop at the first limitation that is exceeded.
			for (UserLimitation limitation : (List<UserLimitation>) licenseInformation.get(USER_LIMITATIONS)) {
				
				// If the limitation amount type is unlimited, we can always add new users
				if (limitation.getAmountType() != UserAmountType.SPECIFIED)
					continue;
	
				UserLimitationType limitationType = limitation.getUserLimitationType();
				if (isAnonymous) {
					if (separateAnonymousUsers) {
						if (limitationType != UserLimitationType.CONCURRENT_ANONYMOUS)
							continue;
					}
					else {
						// If separate anonymous users are disabled, anonymous users count for both concurrent limitations
						if (limitationType != UserLimitationType.CONCURRENT_ANONYMOUS	&& limitationType != UserLimitationType.CONCURRENT)
							continue;
					}
				} else {
					// If a regular named user was added or modified we ignore all anonymous user limitations
					if (limitationType == UserLimitationType.CONCURRENT_ANONYMOUS)
						continue;
				}
	
				// For a newly added named user only the named user limitations are checked
				if (limitationType != UserLimitationType.NAMED && isNewNamedUser)
					continue;
	
				// We check if the new user exceeds the license's limitations
				Integer allowedNumberOfUsers = limitation.getAllowedNumberOfUsers();
				// Example: with anonymous users not kept separate, a CONCURRENT limit of 10, 7
				// named and 3 anonymous users, adding 1 gives 7 + 3 + 1 = 11, which is over 10, so
				// it throws. A NAMED check with no new named user adds nothing, so 10 users at a
				// limit of 10 still pass.
				long currentNumberOfUsers = getNumberOfUsers(limitationType);
	
				// In case separate anonymous users are disabled concurrent named users include concurrent anonymous users
				if (!separateAnonymousUsers && limitationType ==  UserLimitationType.CONCURRENT)
					currentNumberOfUsers = currentNumberOfUsers + getNumberOfUsers(UserLimitationType.CONCURRENT_ANONYMOUS);
				
				// The new users are counted, except for named user limitations when no new named user is added
				if (limitationType !=  UserLimitationType.NAMED || isNewNamedUser)
					currentNumberOfUsers = currentNumberOfUsers + numberOfUsers;
				
				// The test is strictly greater than, so reaching the limit exactly is allowed.
				if (currentNumberOfUsers > allowedNumberOfUsers)
					throw new LicenseRuntimeException("Maximum number of users was exceeded, this license allows " + allowedNumberOfUsers + 
							" users for limitation type '" + limitationType + "'");
			}
		}
	}

	/**
	 * The CONCURRENT type counts named users only and CONCURRENT_ANONYMOUS counts anonymous users
	 * only; the boolean argument chooses between the two.
	 */
	private long getNumberOfUsers(UserLimitationType limitationType) {
		if (limitationType == UserLimitationType.NAMED)
			return core.getNamedUserCount();
		else if (limitationType ==  UserLimitationType.CONCURRENT)	
			return core.getConcurrentUserCount(false);
		else if (limitationType == UserLimitationType.CONCURRENT_ANONYMOUS)
			return core.getConcurrentUserCount(true);
		else
			throw new DravivoRuntimeException("Unknown user limitation type '" + limitationType + "'");
	}

	/**
	 * A repeated key replaces the earlier value.
	 */
	public void addLicenseInfoEntry(String key, Object value) {
		licenseInformation.put(key, value);
	}

	public void setVerified(boolean flag) {
		// Setting the flag back to unverified does not restart the trial clock;
		// clearLicenseInformation does that.
		this.isDeveloperEdition = !flag;
	}
	
	public void setInLicenseTestMode(boolean flag){
		this.inLicenseTestMode = flag ;
	}

	public static String getHashedLicenseID() throws LicenseVerificationException {
		try {
			return hashLicenseID(getOrGenerateLicenseID());
		} catch (UnsupportedEncodingException e) {
			throw new LicenseVerificationException("Couldn't get license ID", e);
		} catch (NoSuchAlgorithmException e) {
			throw new LicenseVerificationException("Couldn't get license ID", e);
		}
	}

	@SuppressWarnings("unchecked")
	public List<UserLimitation> getUserLimitations() {
		// Returns the stored list itself, or a new empty list when no limitations are recorded.
		if (licenseInformation.containsKey(USER_LIMITATIONS)) {
			return (List<UserLimitation>) licenseInformation.get(USER_LIMITATIONS);
		} else {
			return Lists.newArrayList();
		}
	}

	public LicenseType getLicenseType() {
		// Returns null when no license type has been recorded; the same holds for the two getters
		// below.
		return (LicenseType) licenseInformation.get(LICENSE_TYPE);
	}

	public java.util.Date getExpirationDate() {
		return (Date) licenseInformation.get(EXPIRATION_DATE);
	}

	public Mode getLicenseMode() {
		return (Mode) licenseInformation.get(LICENSE_MODE);
	}

	public boolean isDeveloperEdition() {
		return isDeveloperEdition;
	}

	public void clearLicenseInformation() {
		// The clock is restarted only when going from licensed back to trial, so a trial that is
		// already running keeps its deadline.
		if (!isDeveloperEdition) {
			beginTime = System.currentTimeMillis();
		}
		isDeveloperEdition = true;
		inLicenseTestMode = false;
		licenseInformation = Maps.newHashMap();
	}
	
	//////////////////////////////// Access to preferences through AccessController ///////////////////////////////////////
	
	private static String getLicenseId() {
		// Returns null when no id has been stored yet.
		return AccessController.doPrivileged(getGetValueFromPreferencesAction("id"));
	}
	
	private static void setLicenseId(String ID) throws LicenseVerificationException {
		try {
			AccessController.doPrivileged(getSetValueInPreferencesAction("id", ID));
		} catch (PrivilegedActionException e) {
			throw new LicenseVerificationException(
					"Error handling license key", e.getException());
		}
	}
	
	public static String getLicenseKey() {
		return AccessController.doPrivileged(getGetValueFromPreferencesAction("license_key"));
	}
	
	/**
	 * Verifies the given license key and stores it in the preferences.
	 * 
	 * @throws AdminException if the license key is not valid.
	 */
	public void verifyAndSetLicenseKey(String LicenseKey) throws AdminException {

		try {
			// A blank key skips verification and is stored as it is; a non-blank key is stored
			// only after it verifies.
			if (!StringUtils.isBlank(LicenseKey)
					&& !LicenseVerifier.verify(logger, LicenseKey)) {
				throw new LicenseVerificationException("License key is not valid for this server.");
			}
			setLicenseKey(LicenseKey);
		} catch (LicenseVerificationException e) {
			throw new AdminException("Error handling license key", e);
		}
	}

	public static void setLicenseKey(String key) throws AdminException {
		try {
			AccessController.doPrivileged(getSetValueInPreferencesAction("license_key", key));
		} catch (PrivilegedActionException e) {
			throw new AdminException("Error handling license key");
		}
	}
	
	private static PrivilegedAction<String> getGetValueFromPreferencesAction(final String key) {
		return new PrivilegedAction<String>() {

			@Override
			public String run() {
				// Every key lives in the user-root node at LICENSE_PREFERENCES_NODE; a missing key
				// reads as null.
				return Preferences.userRoot().node(LICENSE_PREFERENCES_NODE)
						.get(key, null);
			}
		};
	}
	
	private static PrivilegedExceptionAction<Object> getSetValueInPreferencesAction(final String key, final String value) {
		return new PrivilegedExceptionAction<Object>() {

			@Override
			public Object run() throws BackingStoreException {
				Preferences prefenences = Preferences.userRoot().node(LICENSE_PREFERENCES_NODE);
				prefenences.put(key, value);
				// flush writes the change to the backing store at once; a BackingStoreException
				// reaches callers wrapped in PrivilegedActionException.
				prefenences.flush();
				return null;
			}
		};
	}
}

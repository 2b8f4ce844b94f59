/*
 * Keeps the runtime's license state in one shared instance and enforces it. LicenseVerifier fills
 * the information map through addLicenseInfoEntry and setVerified, and initializeLicense must run
 * before the checks can rely on that data. Until a license is verified the runtime counts as a
 * trial: checkRuntimeDuration ends the process after a random two to four hours, and
 * checkUserLimitations caps sessions at six. The license id and key are kept in Java user
 * Preferences, which are read and written through privileged actions.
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

	/**
	 * Preferences path under Preferences.userRoot() that holds both the "id" and "license_key"
	 * entries.
	 */
	private static final String LICENSE_PREFERENCES_NODE = "/com/dravivo/core";
	/**
	 * Start of the trial clock read by checkRuntimeDuration; clearLicenseInformation restarts it.
	 */
	private long beginTime = System.currentTimeMillis();
	/**
	 * Random part from 0 up to 2 hours plus a fixed 2 hours, so the trial limit falls between
	 * 7,200,000 and 14,400,000 ms. It is fixed once when the class loads.
	 */
	private static final long DEVELOPER_EDITION_TIME = (long) (Math.random() * 2 * 60 * 60 * 1000) + 2 * 60 * 60 * 1000L;

	/**
	 * Keys of licenseInformation; callers of addLicenseInfoEntry use them and the getters below
	 * read them back.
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
	
	private static LicenseUtil instance;
	private final ICore core;
	private final ILogNode logger;

	public enum Mode {
		TESTING,
		ACCEPTANCE,
		PRODUCTION
	}
	
	public enum UserLimitationType {
		NAMED,
		CONCURRENT,
		CONCURRENT_ANONYMOUS
	}

	public enum UserAmountType {
		SPECIFIED,
		UNLIMITED
	}

	public enum LicenseType {
		SUBSCRIPTION,
		PERPETUAL
	}

	/**
	 * Starts true, so every check treats the runtime as a trial until setVerified(true) is called.
	 */
	private boolean isDeveloperEdition = true;
	private boolean inLicenseTestMode = false;
	/**
	 * Replaced rather than cleared in clearLicenseInformation; values are stored untyped and cast
	 * when read.
	 */
	private HashMap<String, Object> licenseInformation = Maps.newHashMap();

	private LicenseUtil(ICore core) {
		this.core = core;
		logger = core.getLogger("Core");
	}

	/**
	 * The core argument only matters on the first call. Later calls return the existing instance
	 * even when given a different core.
	 */
	public static synchronized LicenseUtil getInstance(ICore core) {
		if (instance == null)
			instance = new LicenseUtil(core);
		return instance;
	}

	/**
	 * This method reads in the license key and verifies it.
	 */
	public void initializeLicense() throws AdminException
	{
		try
		{
			// Any failure here is logged and rethrown as AdminException with code 10, so startup
			// sees one exception type.
			new LicenseVerifier(this).verifyAndRefreshLicenseInformation(logger);
		}
		catch (Exception e)
		{
			logger.error("Reading the license key failed.", e);
			throw new AdminException("Reading the license key failed.", 10, e);
		}
		
		if (isDeveloperEdition)
			logger.warn("The runtime has been started using a trial license, the framework will be terminated when the maximum time is exceeded!");
	}

	/**
	 * Return the licenseId of this server, generating and storing a new one if none exists
	 */
	private static String getOrGenerateLicenseID() throws LicenseVerificationException {
		// The id is created once and stored, so later calls return the same UUID across restarts
		// for the same Preferences user.
		String licenseId = getLicenseId();

		if (licenseId == null) {
			licenseId = UUID.randomUUID().toString();
			setLicenseId(licenseId);
		}

		return licenseId;
	}

	private static String hashLicenseID(String licenseId)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// SHA-1 gives 20 bytes, which Base64 turns into a 28-character string ending in one '='
		// pad.
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] sha1hash = md.digest(licenseId.getBytes("UTF-8"));

		return new String(Base64.encodeBase64(sha1hash));
	}

	/**
	 * Terminate the runtime when the maximum run time of a trial license is exceeded
	 */
	public void checkRuntimeDuration() {
		if (!isDeveloperEdition)
			return;

		// The check runs only when this method is called, so the shutdown happens at the first
		// call after the limit and not at the limit itself.
		if (System.currentTimeMillis() - beginTime >= DEVELOPER_EDITION_TIME) {
			beginTime += 30000;
			logger.info("Maximum run time exceeded, framework is now terminating");
			try {
				MxRuntimeImpl.getInstance().shutdown();
			}
			finally {
				// In finally so the JVM exits even if shutdown throws.
				System.exit(0);
			}
		}
	}

	/**
	 * Check the user limitations for the session of a non-admin user
	 */
	public void checkSession(User user) {
		String adminUserName = core.getConfiguration().getAdminUserName();
		// The configured admin user is never counted against the license.
		if (!user.getName().equals(adminUserName))
			checkUserLimitations(user.isAnonymous(), false);
	}
	
	public void checkUserLimitations(boolean isAnonymous, boolean addingNamedUser) {
		// The trial session cap applies even in license test mode. It is checked before the
		// license data, so a trial needs no limitations in the map.
		if (isDeveloperEdition && core.getNumberConcurrentSessions() >= 6) {
			throw new LicenseRuntimeException("Maximum number of sessions exceeded! (You are currently using a trial license)");
		}
		// Outside test mode a trial skips every user limitation.
		if (isDeveloperEdition && !inLicenseTestMode) {
			return;
		}
		if (!licenseInformation.containsKey(USER_LIMITATIONS)) {
			throw new DravivoRuntimeException("Invalid license data");
		}
		// The map must also hold SEPARATE_ANONYMOUS_USERS whenever it holds USER_LIMITATIONS,
		// because this cast unboxes the value.
		final boolean separateAnonymousUsers = (boolean) licenseInformation.get(SEPARATE_ANONYMOUS_USERS);
		
		@SuppressWarnings("unchecked")
		final List<UserLimitation> userLimitations = (List<UserLimitation>) licenseInformation.get(USER_LIMITATIONS);
		// Each limitation with a SPECIFIED amount is checked on its own, and the first one
		// exceeded throws. An anonymous user is checked only against CONCURRENT_ANONYMOUS, or
		// against CONCURRENT too when anonymous users are not separated. A non-anonymous user
		// skips CONCURRENT_ANONYMOUS. When a named user is being added, only NAMED is checked.
		for (UserLimitation userLimitation : userLimitations) {
			if (userLimitation.getAmountType() != UserAmountType.SPECIFIED) {
				continue;
			}
			final UserLimitationType userLimitationType = userLimitation.getUserLimitationType();
			if (isAnonymous) {
				if (separateAnonymousUsers) {
					if (userLimitationType != UserLimitationType.CONCURRENT_ANONYMOUS) {
						continue;
					}
				} else if (userLimitationType != UserLimitationType.CONCURRENT_ANONYMOUS
						&& userLimitationType != UserLimitationType.CONCURRENT) {
					continue;
				}
			}
			if (userLimitationType == UserLimitationType.CONCURRENT_ANONYMOUS && !isAnonymous) {
				continue;
			}
			if ((userLimitationType != UserLimitationType.NAMED) && addingNamedUser) {
				continue;
			}

			final Integer maxNumberOfUsers = userLimitation.getAllowedNumberOfUsers();
			long numberOfUsers = getNumberOfUsers(userLimitationType);
			
			// Without separation, anonymous sessions count toward CONCURRENT. Example: a limit of
			// 10 with 6 named and 3 anonymous sessions, plus the new session, gives 10, which
			// passes; the next session makes 11 and throws.
			if (!separateAnonymousUsers && userLimitationType == UserLimitationType.CONCURRENT) {
				numberOfUsers += getNumberOfUsers(UserLimitationType.CONCURRENT_ANONYMOUS);
			}
			
			if (userLimitationType != UserLimitationType.NAMED || addingNamedUser) {
				/*
				 * The NAMED count only grows when a named user is being added.
				 */
				numberOfUsers++;
			}
			
			// The limit is inclusive: the count may reach the maximum but not pass it.
			if (numberOfUsers > maxNumberOfUsers) {
				throw new LicenseRuntimeException("Maximum number of users was exceeded, this license allows " + maxNumberOfUsers + " users for limitation type '" + userLimitationType + "'");
			}
		}
	}

	/**
	 * NAMED reads the named user count; the two concurrent types read the concurrent count, with
	 * true selecting anonymous users.
	 */
	private long getNumberOfUsers(final UserLimitationType userLimitationType) {
		if (userLimitationType == UserLimitationType.NAMED) {
			return core.getNamedUserCount();
		} else if (userLimitationType == UserLimitationType.CONCURRENT) {
			return core.getConcurrentUserCount(false);
		} else if (userLimitationType == UserLimitationType.CONCURRENT_ANONYMOUS) {
			return core.getConcurrentUserCount(true);
		} else {
			throw new DravivoRuntimeException("Unknown user limitation type '" + userLimitationType + "'");
		}
	}

	public void addLicenseInfoEntry(String name, Object value)
	{
		licenseInformation.put(name, value);
	}

	/**
	 * The license has been verified
	 */
	public void setVerified(boolean valid)
	{
		// A failed verification puts the runtime back on the trial limits but does not restart the
		// trial clock.
		isDeveloperEdition = !valid;
	}
	
	/**
	 * In license test mode the user limitations are checked, also for the developer edition.
	 */
	public void setInLicenseTestMode(boolean testMode) {
		inLicenseTestMode = testMode;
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

	public List<UserLimitation> getUserLimitations() {
		// Returns a new empty list when no limitations are loaded, so callers never get null.
		return (licenseInformation.containsKey(USER_LIMITATIONS)) ? (List<UserLimitation>) licenseInformation.get(USER_LIMITATIONS) : Lists.<UserLimitation>newArrayList();
	}
	
	public LicenseType getLicenseType() {
		// These getters return null until the verifier has added the matching key.
		return (LicenseType) licenseInformation.get(LICENSE_TYPE);
	}
	
	public Date getExpirationDate() {
		return (Date) licenseInformation.get(EXPIRATION_DATE);
	}
	
	public Mode getLicenseMode() {
		return (Mode) licenseInformation.get(LICENSE_MODE);
	}
	
	public boolean isDeveloperEdition() {
		return isDeveloperEdition;
	}
	
	/**
	 * Reset license information to the developer edition
	 */
	public void clearLicenseInformation() {
		// The clock restarts only when a verified license is dropped, so an ongoing trial keeps
		// its elapsed time.
		if(!isDeveloperEdition)
			beginTime = System.currentTimeMillis();
		isDeveloperEdition = true;
		inLicenseTestMode = false;
		licenseInformation = Maps.newHashMap();
	}
	
	// Preferences are accessed through privileged actions
	
	private static String getLicenseId() {
		// Returns null when no id has been stored yet; getOrGenerateLicenseID relies on this to
		// create one.
		return AccessController.doPrivileged(getGetValueFromPreferencesAction("id"));
	}

	private static void setLicenseId(final String licenseId) throws LicenseVerificationException {
		try {
			AccessController.doPrivileged(getSetValueInPreferencesAction("id", licenseId));
		}
		catch (PrivilegedActionException e) {
			throw new LicenseVerificationException("Error handling license key", e.getException());
		}
	}
	
	public static String getLicenseKey() {
		return AccessController.doPrivileged(getGetValueFromPreferencesAction("license_key"));
	}

	public void verifyAndSetLicenseKey(final String licenseKey)
			throws AdminException {
		try {
			// A blank key skips verification and is stored as given. A non-blank key must pass
			// LicenseVerifier.verify first.
			if (!StringUtils.isBlank(licenseKey)) {
				boolean verified = LicenseVerifier.verify(logger, licenseKey);
				if (!verified) {
					throw new LicenseVerificationException("License key is not valid for this server.");
				}
			}
			setLicenseKey(licenseKey);
		} catch (LicenseVerificationException e) {
			throw new AdminException("Error handling license key", e);
		}
	}

	public static void setLicenseKey(final String licenseKey)
			throws AdminException {
		try {
			AccessController.doPrivileged(getSetValueInPreferencesAction("license_key", licenseKey));
		}
		catch (PrivilegedActionException e) {
			throw new AdminException("Error handling license key");
		}
	}

	private static PrivilegedAction<String> getGetValueFromPreferencesAction(final String property) {
		return new PrivilegedAction<String>() {
			@Override
			public String run() {
				// Null is the default when the property is missing.
				return Preferences.userRoot().node(LICENSE_PREFERENCES_NODE).get(property, null);
			}
		};
	}
	
	private static PrivilegedExceptionAction<Object> getSetValueInPreferencesAction(final String property, final String value) {
		return new PrivilegedExceptionAction<Object>() {
			@Override
			public Object run() throws BackingStoreException {
				Preferences connectorPrefs = Preferences.userRoot().node(LICENSE_PREFERENCES_NODE);
				connectorPrefs.put(property, value);
				// Flushing writes the value to the backing store right away. A
				// BackingStoreException reaches callers wrapped in PrivilegedActionException.
				connectorPrefs.flush();
				return null;
			}
		};
	}
}

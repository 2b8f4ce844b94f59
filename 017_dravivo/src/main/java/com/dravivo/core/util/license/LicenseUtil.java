/*
 * Tracks and enforces the runtime's license state through one process-wide instance that starts in
 * trial mode. initializeLicense hands the instance to LicenseVerifier, and addLicenseInfoEntry and
 * setVerified are the entry points that store license data and leave trial mode. Session checks
 * compare user counts from ICore with each specified user limitation. A trial is capped at six
 * concurrent sessions, and checkRuntimeDuration ends the process after a randomized run time. The
 * license key and a generated installation id are kept in the user preferences tree through
 * privileged actions, and the id is handed out only as a SHA-1 hash.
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
	 * Reference point for the trial run time. clearLicenseInformation resets it when it drops a
	 * verified license, and checkRuntimeDuration moves it forward.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * Computed once per class load, so each process gets its own limit: for example, Math.random()
	 * returning 0.25 gives 7200000 + 1800000 = 9000000 ms, which is 2.5 hours.
	 */
	private static final long maxRunTime = 7200000L + (long) (7200.0D * 1000.0D * Math.random()); // 2 hours plus up to 2 more hours

	public static enum Mode {
		TESTING, ACCEPTANCE, PRODUCTION;
	}

	public static enum UserLimitationType {
		NAMED, CONCURRENT, CONCURRENT_ANONYMOUS;
	}

	public static enum UserAmountType {
		SPECIFIED, UNLIMITED;
	}

	public static enum LicenseType {
		SUBSCRIPTION, PERPETUAL;
	}

	/**
	 * Keys into licenseInfo. This class reads only SEPARATE_ANONYMOUS_USERS, USER_LIMITATIONS,
	 * LICENSE_TYPE, EXPIRATION_DATE and LICENSE_MODE.
	 */
	public final static String COMPANY = "Company";
	public final static String LIMITATION_TYPE = "LimitationType";
	public final static String AMOUNT_TYPE = "AmountType";
	public final static String NUMBER_OF_ALLOWED_USERS = "NumberOfAllowedUsers";
	public final static String LICENSE_TYPE = "LicenseType";
	public final static String SEPARATE_ANONYMOUS_USERS = "SeparateAnonymousUsers";
	public final static String EXPIRATION_DATE = "ExpirationDate";
	public final static String LICENSE_MODE = "RuntimeMode";
	public final static String USER_LIMITATIONS = "UserLimitations";
	public final static String COMPONENTS = "Components";
	public final static String MOBILE = "Mobile";

	/**
	 * True means trial mode, and it stays true until setVerified(true) is called.
	 */
	private boolean developerEdition = true;
	/**
	 * When set, the full user-limitation check runs even in trial mode, after the trial session
	 * cap.
	 */
	private boolean testMode = false;

	private HashMap<String, Object> licenseInfo = Maps.newHashMap();

	private static LicenseUtil instance = null;
	private final ICore core;

	private final ILogNode logger;

	private LicenseUtil(ICore core) {
		this.core = core;
		logger = core.getLogger("Core");
	}

	/**
	 * Only the first caller's core is kept, and the argument is ignored on every later call.
	 */
	public static synchronized LicenseUtil getInstance(ICore core) {
		if (instance == null)
			instance = new LicenseUtil(core);
		return instance;
	}

	public void initializeLicense() throws AdminException {

		try {
			// Any exception from verification is wrapped in an AdminException with code 10, so the
			// trial warning below is logged only after verification succeeded but left trial mode
			// on.
			new LicenseVerifier(this).verifyAndRefreshLicenseInformation(logger);
		} catch (Exception e) {
			logger.error("Reading the license key failed.", e);
			throw new AdminException("Reading the license key failed.", 10, e);
		}

		if (developerEdition) {
			logger.warn("The runtime has been started using a trial license, the framework will be terminated when the maximum time is exceeded!");
		}
	}

	/**
	 * Creates the id lazily and persists it on first use, so later calls read the same stored UUID
	 * back.
	 */
	private static String getOrCreateLicenseId() throws LicenseVerificationException {
		String id = readStoredLicenseId();
		if (id == null) {
			// generate new id
			id = UUID.randomUUID().toString();
			storeLicenseId(id);
		}
		return id;
	}

	private static String hashWithSha1(final String args) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		final MessageDigest alg = java.security.MessageDigest.getInstance("SHA-1");
		byte[] digest = alg.digest(args.getBytes("UTF-8"));
		// A SHA-1 digest is 20 bytes, so the Base64 result is always 28 characters.
		return new String(Base64.encodeBase64(digest));
	}

	public void checkRuntimeDuration() {
		if (!developerEdition) {
			return;
		}

		if (System.currentTimeMillis() - startTime >= maxRunTime) {
			// Moving the start forward makes checks in the next 30 seconds see the limit as not
			// yet reached while shutdown runs.
			startTime = startTime + 30000L; // grace period of 30 seconds

			logger.info("Maximum run time exceeded, framework is now terminating");

			try {
				MxRuntimeImpl.getInstance().shutdown();
			} finally {
				// Placed in finally so the process exits even when shutdown throws.
				System.exit(0);
			}

		}
	}

	/**
	 * The configured admin user is exempt, and other sessions are checked without a named role.
	 */
	public void checkSession(User user) {
		String adminUserName = this.core.getConfiguration().getAdminUserName();
		if (!user.getName().equals(adminUserName)) {
			checkUserLimitations(user.isAnonymous(), false);
		}
	}

	public void checkUserLimitations(boolean sessionIsAnonymous, boolean userHasNamedRole) {
		// The count is taken before the new session is added, so with six sessions open the
		// seventh is rejected.
		if (developerEdition && core.getNumberConcurrentSessions() >= 6) {
			throw new LicenseRuntimeException("Maximum number of sessions exceeded! (You are currently using a trial license)");
		} else if (!developerEdition || testMode) { // check proper license
			if (!licenseInfo.containsKey(USER_LIMITATIONS)) {
				throw new DravivoRuntimeException("Invalid license data");
			}
			// The entry must be a Boolean whenever USER_LIMITATIONS is present, because a missing
			// value fails when it is unboxed.
			boolean separateAnonymousUsers = (Boolean) licenseInfo.get(SEPARATE_ANONYMOUS_USERS);
			for (UserLimitation limitation : (List<UserLimitation>) licenseInfo.get(USER_LIMITATIONS)) {
				if (limitation.getAmountType() != UserAmountType.SPECIFIED) {
					continue; // unlimited is not exceeded
				}

				UserLimitationType userLimitationType = limitation.getUserLimitationType();
				// An anonymous session counts only against CONCURRENT_ANONYMOUS when anonymous
				// users are separate, and against CONCURRENT or CONCURRENT_ANONYMOUS otherwise, so
				// NAMED never applies to it.
				if (sessionIsAnonymous
						&& ((separateAnonymousUsers && userLimitationType != UserLimitationType.CONCURRENT_ANONYMOUS) || (!separateAnonymousUsers
								&& userLimitationType != UserLimitationType.CONCURRENT_ANONYMOUS
								&& userLimitationType != UserLimitationType.CONCURRENT)))
					continue;
				if (userLimitationType == UserLimitationType.CONCURRENT_ANONYMOUS && !sessionIsAnonymous)
					continue;
				// Users with a named role are counted only against NAMED limitations.
				if (userLimitationType != UserLimitationType.NAMED && userHasNamedRole)
					continue;

				Integer allowedUsers = limitation.getAllowedNumberOfUsers();
				long current = getUserCount(userLimitationType);
				// When anonymous users are not separate, they share the CONCURRENT pool.
				if (!separateAnonymousUsers && userLimitationType == UserLimitationType.CONCURRENT) {
					current += getUserCount(UserLimitationType.CONCURRENT_ANONYMOUS);
				}
				// Example: a CONCURRENT limit of 10, with 7 concurrent and 3 anonymous users not
				// separated, gives 10 + 1 = 11, which is more than 10, so this throws.
				if (userLimitationType != UserLimitationType.NAMED || userHasNamedRole) {
					current++; // add the current user if it isn't accounted for already
				}
				if (current > allowedUsers) {
					throw new LicenseRuntimeException("Maximum number of users was exceeded, this license allows " + allowedUsers
							+ " users for limitation type '" + userLimitationType + "'");
				}
			}
		}
	}

	/**
	 * The boolean passed to getConcurrentUserCount selects anonymous (true) or non-anonymous
	 * (false) users.
	 */
	private long getUserCount(UserLimitationType type) {
		if (type == UserLimitationType.NAMED) {
			return this.core.getNamedUserCount();
		} else if (type == UserLimitationType.CONCURRENT) {
			return this.core.getConcurrentUserCount(false);
		} else if (type == UserLimitationType.CONCURRENT_ANONYMOUS) {
			return this.core.getConcurrentUserCount(true);
		} else {
			throw new DravivoRuntimeException("Unknown user limitation type '" + type + "'");
		}
	}

	public void addLicenseInfoEntry(String key, Object value) {
		licenseInfo.put(key, value);
	}

	public void setVerified(boolean verified) {
		this.developerEdition =  !verified;
	}

	public void setInLicenseTestMode(boolean inLicenseTestMode) {
		testMode = inLicenseTestMode;
	}

	public static String getHashedLicenseID() throws LicenseVerificationException {
		try {
			return hashWithSha1(getOrCreateLicenseId());
		} catch (UnsupportedEncodingException e) {
			throw new LicenseVerificationException("Couldn't get license ID", e);
		} catch (NoSuchAlgorithmException e) {
			throw new LicenseVerificationException("Couldn't get license ID", e);
		}
	}

	/**
	 * Returns the stored list itself when present, or a new empty list that is not kept.
	 */
	public List<UserLimitation> getUserLimitations() {
		if (licenseInfo.containsKey(LicenseUtil.USER_LIMITATIONS)) {
			return (List<UserLimitation>) licenseInfo.get(LicenseUtil.USER_LIMITATIONS);
		} else {
			return Lists.newArrayList();
		}
	}

	/**
	 * These getters return null when no entry was added.
	 */
	public LicenseType getLicenseType() {
		return (LicenseType) licenseInfo.get(LICENSE_TYPE);
	}

	public Date getExpirationDate() {
		return (Date) licenseInfo.get(EXPIRATION_DATE);
	}

	public Mode getLicenseMode() {
		return (Mode) licenseInfo.get(LICENSE_MODE);
	}

	public boolean isDeveloperEdition() {
		return developerEdition;
	}

	/**
	 * Restarts the trial clock only when leaving a verified state, so a trial that is already
	 * running keeps its original start.
	 */
	public void clearLicenseInformation() {
		if (!developerEdition) {
			startTime = System.currentTimeMillis();
		}
		developerEdition = true;
		testMode = false;
		licenseInfo = Maps.newHashMap();
	}

	private static String readStoredLicenseId() {
		// Returns null when no id has been stored yet.
		return AccessController.doPrivileged(readPreferenceAction("id"));
	}

	@SuppressWarnings("unchecked")
	private static void storeLicenseId(String id) throws LicenseVerificationException {
		try {
			AccessController.doPrivileged(writePreferenceAction("id", id));
		} catch (PrivilegedActionException e) {
			throw new LicenseVerificationException("Error handling license key", e.getException());
		}
	}

	public static String getLicenseKey() {
		return AccessController.doPrivileged(readPreferenceAction("license_key"));
	}

	/**
	 * Blank keys skip verification and are written as they are.
	 */
	public void verifyAndSetLicenseKey(String licenseKey) throws AdminException {
		try {
			if (!StringUtils.isBlank(licenseKey)) {
				if (!LicenseVerifier.verify(logger, licenseKey)) {
					throw new LicenseVerificationException("License key is not valid for this server.");
				}					
			}
			setLicenseKey(licenseKey);
		} catch (LicenseVerificationException e) {
			throw new AdminException("Error handling license key", e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void setLicenseKey(String key) throws AdminException {
		try {
			AccessController.doPrivileged(writePreferenceAction("license_key", key));
		} catch (PrivilegedActionException e) {
			throw new AdminException("Error handling license key");
		}
	}
	
	
	/**
	 * Node shared by the license id and license key entries.
	 */
	private final static String PREFERENCES_NODE_PATH = "/com/dravivo/core";

	private static PrivilegedAction<String> readPreferenceAction(final String key) {
		return new PrivilegedAction<String>() {

			@Override
			public String run() {
				return getPreference();
			}

			public String getPreference() {
				// Reads the current user's preference tree, with null as the default for an absent
				// key.
				return Preferences.userRoot().node(PREFERENCES_NODE_PATH).get(key, null);
			}
		};
	}

	private static PrivilegedExceptionAction<Object> writePreferenceAction(final String key, final String value) {
		return new PrivilegedExceptionAction<Object>() {

			@Override
			public Object run() throws BackingStoreException {
				Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE_PATH);
				prefs.put(key, value);
				// flush writes to the backing store, and a BackingStoreException reaches callers
				// wrapped in a PrivilegedActionException, which storeLicenseId and setLicenseKey
				// convert.
				prefs.flush();
				return null;
			}
		};
	}
}

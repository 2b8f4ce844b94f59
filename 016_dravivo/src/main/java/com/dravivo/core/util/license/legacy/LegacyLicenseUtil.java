/*
 * Keeps the runtime's legacy license state in a single shared instance: the current
 * LicenseConfiguration, which starts unlicensed, and a LicenseStore holding the license key and a
 * generated license ID. The store is an in-memory map or the user Preferences node, chosen by
 * configuration. initializeLicense reads the stored key and hands it to a LicenseVerifier, which
 * receives this instance. verifyAndSetLicenseKey saves a new key only if it is blank or passes
 * verification. checkRuntimeDuration, when called, shuts the runtime down once a trial
 * configuration has been running past a random limit measured from beginTime.
 */
package com.dravivo.core.util.license.legacy;

import com.dravivo.core.component.InternalCore;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.conf.MxRuntimeConfiguration;
import com.dravivo.core.util.license.LicenseConfiguration;
import com.dravivo.core.util.license.LicenseEnums;
import com.dravivo.core.util.license.LicenseVerificationException;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;

import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class LegacyLicenseUtil {

	private static final String LICENSE_PREFERENCES_NODE = "/com/dravivo/core";
	/**
	 * Start of the trial clock; set at construction and reset only by clearLicenseInformation.
	 */
	private long beginTime = System.currentTimeMillis();
	// Random run time between two and four hours
	private final static long DEVELOPER_EDITION_TIME = (long) (Math.random() * 7200.0 * 1000.0) + 7200000L;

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
	public static final String LICENSE_ID = "LicenseID";

	/**
	 * Created lazily by getInstance and then shared.
	 */
	private static LegacyLicenseUtil instance;

	private final MxRuntime runtime;

	private final ILogNode logger;
	private final LicenseStore licenseStore;
	/**
	 * Volatile so that a configuration replaced by configureLicenseMode or clearLicenseInformation
	 * is seen by threads reading it, such as the one calling checkRuntimeDuration.
	 */
	private volatile LicenseConfiguration licenseConfiguration;
	
	LegacyLicenseUtil(InternalCore core, MxRuntime runtime, MxRuntimeConfiguration config) {
		this.licenseConfiguration = LicenseConfiguration.UNLICENSED();
		this.runtime = runtime;
		this.logger = core.getLogger("Core");
		// With the transient store, the key and ID are lost when the process ends; the persistent
		// store keeps them across restarts.
		this.licenseStore = config.usePersistentLicenseStore() ? new PersistentLicenseStore()
				: new TransientLicenseStore();
	}

	/**
	 * Synchronized so that concurrent first calls build one instance; later calls ignore their
	 * arguments and return the existing instance.
	 */
	public static synchronized LegacyLicenseUtil getInstance(InternalCore core, final MxRuntime runtime,
			MxRuntimeConfiguration config) {
		if (instance == null) {
			instance = new LegacyLicenseUtil(core, runtime, config);
		}
		return instance;
	}

	public void initializeLicense() throws AdminException {
		initializeLegacyLicense();
	}
	
	private void initializeLegacyLicense() throws AdminException {
		// Any failure from reading or verifying the key becomes an AdminException with code 10, so
		// startup sees a single error type.
		try {
			new LicenseVerifier(this).verifyAndRefreshLicenseInformation(logger, getLicenseKey());
		} catch (Exception e) {
			final String message = "Reading the license key failed.";
			logger.error(message, e);
			throw new AdminException(message, 10, e);
		}

		// when no/invalid was found, show warning
		if (licenseConfiguration.isDeveloperEdition()) {
			logger.warn(
					"The runtime has been started using a trial license, the framework will be terminated when the maximum time is exceeded!");
		}
	}

	/**
	 * The ID is generated once and saved, so later calls return the same value until the store is
	 * lost.
	 */
	private String getOrGenerateLicenseID() throws LicenseVerificationException {
		String licenseId = getLicenseId();
		if (licenseId == null) {
			licenseId = UUID.randomUUID().toString();
			setLicenseId(licenseId);
		}
		return licenseId;
	}

	/**
	 * @return the current license configuration
	 */
	public LicenseConfiguration getLicenseConfiguration() {
		return licenseConfiguration;
	}

	/**
	 * Configures the current license mode. <strong>The validity of the
	 * configuration is assumed!</strong>
	 */
	public void configureLicenseMode(LicenseConfiguration licenseConfiguration) {
		this.licenseConfiguration = licenseConfiguration;
	}

	/**
	 * When the server uses the developer edition, it only runs for a limited amount
	 * of time. After that, it automatically shuts down.
	 */
	public void checkRuntimeDuration() {
		final LicenseConfiguration currentLicenseConfiguration = getLicenseConfiguration();

		// The limit applies only to a trial configuration while the runtime reports RUNNING.
		if (currentLicenseConfiguration.isDeveloperEdition()
				&& IMxRuntime.RuntimeState.RUNNING == runtime.getStatus()) {
			// Example: if Math.random() gave 0.25, the limit is 1800000 + 7200000 = 9000000 ms, so
			// termination happens 2.5 hours after beginTime.
			if (System.currentTimeMillis() - beginTime >= DEVELOPER_EDITION_TIME) {
				beginTime = beginTime + 30000L;
				logger.info("Maximum run time exceeded, framework is now terminating");
				// The finally block makes the process exit even if shutdown throws.
				try {
					runtime.shutdown();
				} finally {
					System.exit(0);
				}
			}
		}
	}

	/**
	 * Hashes the UTF-8 bytes with SHA-1 and Base64-encodes the 20-byte digest, which gives a
	 * 28-character string.
	 */
	static String hashLicenseID(String licenseId) throws NoSuchAlgorithmException {
		final MessageDigest md = MessageDigest.getInstance("SHA-1");
		final byte[] digest = md.digest(licenseId.getBytes(StandardCharsets.UTF_8));
		return new String(Base64.encodeBase64(digest));
	}

	/**
	 * Generates and stores an ID on first use, then returns its hash rather than the raw ID.
	 */
	public String getHashedLicenseID() throws LicenseVerificationException {
		try {
			return hashLicenseID(getOrGenerateLicenseID());
		} catch (NoSuchAlgorithmException e) {
			throw new LicenseVerificationException("Couldn't get license ID", e);
		}
	}

	public void clearLicenseInformation() {
		// The trial clock is reset only when leaving a non-trial configuration, so clearing during
		// a trial does not grant a fresh run time.
		if (!licenseConfiguration.isDeveloperEdition()) {
			beginTime = System.currentTimeMillis();
		}
		licenseConfiguration = LicenseConfiguration.UNLICENSED();
	}

	private String getLicenseId() {
		return licenseStore.read("id");
	}

	private void setLicenseId(String licenseId) throws LicenseVerificationException {
		try {
			licenseStore.save("id", licenseId);
		} catch (AdminException e) {
			throw new LicenseVerificationException("Error handling license key", e);
		}
	}

	public String getLicenseKey() {
		return licenseStore.read("license_key");
	}

	public LicenseEnums.LicenseType getLicenseType() {
		return licenseConfiguration.license().LicenseType();
	}

	public Date getExpirationDate() {
		return licenseConfiguration.getExpirationDateAsJava();
	}

	public LicenseEnums.Mode getLicenseMode() {
		return licenseConfiguration.license().RuntimeMode();
	}

	public void verifyAndSetLicenseKey(String licenseKey) throws AdminException {
		try {
			LicenseVerifier verifier = new LicenseVerifier(this);
			// A blank key skips the verifier and is stored as given; a non-blank key is stored
			// only if verify returns true.
			if (StringUtils.isBlank(licenseKey) || verifier.verify(logger, licenseKey)) {
				setLicenseKey(licenseKey);
			} else {
				throw new LicenseVerificationException("License key is not valid for this server.");
			}
		} catch (LicenseVerificationException e) {
			throw new AdminException("Error handling license key", e);
		}
	}

	private void setLicenseKey(String licenseKey) throws AdminException {
		licenseStore.save("license_key", licenseKey);
	}
	
	/**
	 * Holds string values under the keys "id" and "license_key"; read returns null when a key is
	 * absent.
	 */
	interface LicenseStore {
		void save(String key, String value) throws AdminException;
		String read(String key);
	}
	
	static class TransientLicenseStore implements LicenseStore {
		/**
		 * Holds values in memory only, for the life of this object.
		 */
		private Map<String, String> map = new HashMap<>();
		
		@Override
		public void save(String key, String value) {
			map.put(key, value);
		}
		
		@Override
		public String read(String key) {
			return map.get(key);
		}
	}
	
	/**
	 * Values live in the user Preferences node /com/dravivo/core and are flushed on every save. The
	 * privileged blocks let this work under a security manager.
	 */
	static class PersistentLicenseStore implements LicenseStore {
		@Override
		public void save(String key, String value) throws AdminException {
			try {
				// Flushing right after put writes the value to the backing store on every save.
				AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
					final Preferences preferences = Preferences.userRoot().node(LICENSE_PREFERENCES_NODE);
					preferences.put(key, value);
					preferences.flush();
					return null;
				});
			} catch (PrivilegedActionException e) {
				// Any failure in the privileged block, including the flush, surfaces as this
				// AdminException.
				throw new AdminException("Error handling license key");
			}
		}
		
		@Override
		public String read(String key) {
			// Returns null when the node has no entry for the key, which getOrGenerateLicenseID
			// treats as a missing ID.
			return AccessController.doPrivileged((PrivilegedAction<String>) () -> {
				return Preferences.userRoot().node(LICENSE_PREFERENCES_NODE).get(key, null);
			});
		}
	}
}

/*
 * Holds the runtime's license state and enforces it. A single shared instance keeps the current
 * LicenseConfiguration; configureLicenseMode replaces it and clearLicenseInformation resets it to
 * unlicensed. At startup initializeLicense either verifies the stored key once or, when a license
 * server URL is set, checks through LicenseCallHome immediately and then once a day shortly after
 * midnight. Session checks compare live user counts from the core with the configured limitations
 * and throw LicenseRuntimeException when a limit would be passed. The key and an installation ID
 * live in a LicenseStore, chosen at construction as either an in-memory map or a user Preferences
 * node.
 */
package com.dravivo.core.util.license;

import com.dravivo.core.action.ActionFactory;
import com.dravivo.core.action.Context;
import com.dravivo.core.component.InternalCore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.MxRuntimeConfiguration;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.core.impl.ScalaInterop;
import com.dravivo.core.session.User;
import com.dravivo.core.util.license.callhome.LicenseCallHome;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

import scala.Option;
import scala.compat.java8.OptionConverters;

public class LicenseUtil {
    /**
     * Path under the user Preferences root where the persistent store keeps the "id" and
     * "license_key" entries.
     */
    private static final String LICENSE_PREFERENCES_NODE = "/com/dravivo/core";

    /**
     * Start of the trial clock that checkRuntimeDuration measures against. It is pushed forward
     * once the limit is reached, and it is reset by clearLicenseInformation unless the current
     * configuration is a developer edition.
     */
    private long beginTime = System.currentTimeMillis();
    // Between two and four hours, in milliseconds
    private static final long DEVELOPER_EDITION_TIME = (long)(Math.random() * 7200 * 1000) + 7200 * 1000;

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

    public static enum Mode {
        TESTING, ACCEPTANCE, PRODUCTION
    }
    /**
     * checkUserLimitations uses this type to decide which limitations apply to a session, and
     * getNumberOfUsers maps each value to a count from the core.
     */
    public static enum UserLimitationType {
        NAMED, CONCURRENT, CONCURRENT_ANONYMOUS
    }
    public static enum UserAmountType {
        SPECIFIED, UNLIMITED
    }
    public static enum LicenseType {
        SUBSCRIPTION, PERPETUAL
    }

    /**
     * Created lazily by the synchronized getInstance, so the arguments of the first call decide
     * the component and configuration for the whole process.
     */
    private static LicenseUtil instance = null;
    /**
     * Volatile, so a configuration swapped in by the verifier or the daily call-home task is seen
     * by session threads without locking. It starts unlicensed until a check installs something
     * else.
     */
    private volatile LicenseConfiguration licenseConfiguration = LicenseConfiguration.unlicensed();

    private final LocalComponent component;
    private final InternalCore core;
    private final ILogNode logger;
    private final MxRuntimeConfiguration runtimeConfiguration;
    private final LicenseStore licenseStore;

    LicenseUtil(LocalComponent component, MxRuntimeConfiguration runtimeConfiguration) {
        this.component = component;
        this.core = component.core();
        this.runtimeConfiguration = runtimeConfiguration;
        this.logger = core.getLogger("Core");
        // The store choice is fixed for this instance's lifetime; the transient map forgets the
        // key and ID when the process ends.
        this.licenseStore = runtimeConfiguration.usePersistentLicenseStore() ? new PersistentLicenseStore() : new TransientLicenseStore();
    }

    public static synchronized LicenseUtil getInstance(LocalComponent component, MxRuntimeConfiguration configuration) {
        if (instance == null) {
            instance = new LicenseUtil(component, configuration);
        }
        return instance;
    }

    /**
     * The mere presence of a license server URL selects the model. Failures on either path reach
     * the caller as AdminException with code 10.
     */
    public void initializeLicense() throws AdminException {
        if (useCallHomeLicenseModel()) {
            initializeCallHomeLicense();
        } else {
            initializeLegacyLicense();
        }
    }

    private boolean useCallHomeLicenseModel() {
        return runtimeConfiguration.licenseServerURL() != null;
    }

    private void initializeLegacyLicense() throws AdminException {

        try {
            // The verifier gets this instance and the stored key. The trial warning below reads
            // whatever configuration is in place after it returns.
            LicenseVerifier licenseVerifier = new LicenseVerifier(this);
            // Verify that the system has a valid license
            licenseVerifier.verifyAndRefreshLicenseInformation(logger, getLicenseKey());
        } catch (Exception e) {
            logger.error("Reading the license key failed.", e);
            // Every exception, including unchecked ones, is wrapped, so startup sees one failure
            // type.
            throw new AdminException("Reading the license key failed.", 10, e);
        }

        if (licenseConfiguration.isDeveloperEdition()) {
            logger.warn("The runtime has been started using a trial license, the framework will be terminated when the maximum time is exceeded!");
        }

    }

    /**
     * Order matters here: the startup mode is configured from the stored key first (Option.apply
     * turns a null key into None), then an immediate check runs, then the repeating check is
     * scheduled. The delay is in minutes to match TimeUnit.MINUTES, and 1440 minutes is a 24-hour
     * period. The scheduled check passes a no-op retry callback, so only the startup check
     * retries.
     */
    private void initializeCallHomeLicense() throws AdminException {
        try {
            LicenseCallHome.configureStartUpMode(logger, this, Option.apply(getLicenseKey()));
            checkLicenseOnStart();

            long delayTillNextSchedule = determineDelayTillNextScheduleMoment();
            core.scheduleAtFixedRate(
                ActionFactory.createAction(core.createSystemContext(), (Consumer<IContext>) context ->
                    LicenseCallHome.verifyLicense((Context) context, runtimeConfiguration, logger, this,
                        ScalaInterop.asFunction1(this::storeLicenseType), ScalaInterop.asNoopFunction0()
                    )
                ), delayTillNextSchedule, 1440, TimeUnit.MINUTES);

        } catch (Exception e) {
            logger.error("Initializing the call-home license failed.", e);
            throw new AdminException("Reading the license key failed.", 10, e);
        }
    }

    /**
     * The first callback saves the mode string returned by the call-home as the license key. The
     * second callback is what LicenseCallHome is given to retry with.
     */
    private void checkLicenseOnStart() {
        LicenseCallHome.verifyLicense(core.createSystemContext(), runtimeConfiguration, logger, this,
                ScalaInterop.asFunction1(this::storeLicenseType), ScalaInterop.asFunction0(this::rescheduleCheckLicense)
        );
    }

    /**
     * Schedules a single retry after callHomeRetryInterval seconds. Each retry runs
     * checkLicenseOnStart again, so retries chain for as long as the callee keeps invoking this
     * callback.
     */
    private void rescheduleCheckLicense() {
        core.schedule(ActionFactory
                        .createAction(core.createSystemContext(),
                                (Runnable)this::checkLicenseOnStart),
                runtimeConfiguration.callHomeRetryInterval(), TimeUnit.SECONDS);
    }

    /**
     * None becomes null and is saved as the key. A store AdminException is rethrown unchecked
     * because a Scala function callback cannot throw a checked exception.
     */
    private void storeLicenseType(Option<String> licenseMode) {
        try {
            setLicenseKey(OptionConverters.toJava(licenseMode).orElse(null));
        } catch (AdminException e) {
            throw new DravivoRuntimeException(e);
        }
    }

    /**
     * Returns the minutes from now until the next midnight plus 0 to 119 random minutes, which
     * spreads daily checks over a two-hour window. For example, at 22:30 with a random value of
     * 45, the target is 00:45 the next day, giving 135 minutes. Leftover seconds are truncated by
     * the integer division.
     */
    private long determineDelayTillNextScheduleMoment() {
        int interval = 120;
        int rndInterval = new Random().nextInt(interval);
        LocalDateTime startTime = LocalDateTime.of(LocalDate.now(), LocalTime.MIDNIGHT).plusDays((long) 1).plusMinutes((long) rndInterval);
        return Duration.between(LocalDateTime.now(), startTime).getSeconds()/60;
    }

    /**
     * In call-home mode the ID is built fresh each time as secret#environment#projectId, with a
     * null part becoming empty, for example "#prod#<projectId>". In legacy mode a random UUID is
     * created on first use and saved, so later calls return it for as long as the store keeps it.
     */
    private String getOrGenerateLicenseID() throws LicenseVerificationException {
        if (useCallHomeLicenseModel()) {
            return String.format("%s#%s#%s",
                    Optional.ofNullable(runtimeConfiguration.subscriptionSecret()).orElse(""),
                    Optional.ofNullable(runtimeConfiguration.environmentName()).orElse(""),
                    component.projectStore().getProject().getId().toString()
            );
        }

        String licenseID = getLicenseId();
        if (licenseID == null) {
            licenseID = UUID.randomUUID().toString();
            setLicenseId(licenseID);
        }
        return licenseID;
    }

    public void configureLicenseMode(LicenseConfiguration licenseConfiguration) {
        this.licenseConfiguration = licenseConfiguration;
    }

    /**
     * Hashes the UTF-8 bytes with SHA-1 and Base64-encodes the 20-byte digest, giving a
     * 28-character string that ends in one '=' pad.
     */
    static String hashLicenseID(String licenseID) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        return new String(Base64.encodeBase64(md.digest(licenseID.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Acts only for a developer edition while the runtime reports RUNNING. Once the elapsed time
     * reaches the limit, the clock is advanced 30 seconds so that calls in that window do nothing.
     * Then shutdown runs, and the finally block exits with status 0 even if shutdown throws.
     */
    public void checkRuntimeDuration() {
        if (licenseConfiguration.isDeveloperEdition()) {
            if (IMxRuntime.RuntimeState.RUNNING == MxRuntimeImpl.getInstance().getStatus()) {
                if (System.currentTimeMillis() - beginTime >= DEVELOPER_EDITION_TIME) {
                    beginTime += 30000;
                    logger.info("Maximum run time exceeded, framework is now terminating");
                    try {
                        MxRuntimeImpl.getInstance().shutdown();
                    } finally {
                        System.exit(0);
                    }
                }
            }
        }
    }

    /**
     * Admins skip all checks. Passing false means a named limit is checked against existing named
     * users without adding this one.
     */
    public void checkSession(User user) {
        if (user.isAdmin())
            return;

        checkUserLimitations(user.isAnonymous(), false);
    }

    public void checkUserLimitations(boolean anonymousUser, boolean sessionCounts) {
        checkUserLimitations(anonymousUser, sessionCounts, 1);
    }

    /**
     * A non-positive count returns before any check. A developer edition rejects the session once
     * six or more concurrent sessions exist, and it skips the configured limitations unless test
     * mode is on.
     */
    public void checkUserLimitations(boolean anonymousUser, boolean sessionCounts, int sessionCount) {
        if (sessionCount <= 0) {
            return;
        }

        if (licenseConfiguration.isDeveloperEdition()
                && core.getNumberConcurrentSessions() >= 6) {
            throw new LicenseRuntimeException(
                    "Maximum number of sessions exceeded! (You are currently using a trial license)");
        }
        if (licenseConfiguration.isDeveloperEdition() && !licenseConfiguration.inLicenseTestMode())
            return;

        // Filtering below: an anonymous user with separate counting is checked only against
        // CONCURRENT_ANONYMOUS; without separate counting, against CONCURRENT_ANONYMOUS and
        // CONCURRENT. A non-anonymous user is checked against NAMED and CONCURRENT.
        boolean separateAnonymousUsers = licenseConfiguration.separateAnonymousUsers();
        for (final UserLimitation ul : licenseConfiguration.getUserLimitations()) {
            final UserLimitationType t = ul.getUserLimitationType();

            if (anonymousUser) {
                if (separateAnonymousUsers) {
                    if (t != UserLimitationType.CONCURRENT_ANONYMOUS)
                        continue;
                } else {
                    if (t != UserLimitationType.CONCURRENT_ANONYMOUS
                            && t != UserLimitationType.CONCURRENT)
                        continue;
                }
            } else {
                if (t == UserLimitationType.CONCURRENT_ANONYMOUS)
                    continue;
            }

            // When sessionCounts is set, only NAMED limitations are checked.
            if (t != UserLimitationType.NAMED && sessionCounts)
                continue;

            final Integer totalAllowedUsers = ul.getAllowedNumberOfUsers();

            long numberOfUsers = getNumberOfUsers(t);

            // Without separate counting, anonymous concurrent users also use up the CONCURRENT
            // allowance.
            if (!separateAnonymousUsers && t == UserLimitationType.CONCURRENT) {
                numberOfUsers += getNumberOfUsers(UserLimitationType.CONCURRENT_ANONYMOUS);
            }

            // Concurrent limitations always include the new sessions; named ones only when sessionCounts is set
            if (t != UserLimitationType.NAMED || sessionCounts) {
                numberOfUsers += (long)sessionCount;
            }

            // Worked case: with a CONCURRENT limit of 10, no separate counting, 7 concurrent
            // users, 2 anonymous users and sessionCount 1, the total is 10, which is allowed. One
            // more session would make 11 and throw.
            if (numberOfUsers > totalAllowedUsers)
                throw new LicenseRuntimeException(
                        "Maximum number of users was exceeded, this license allows " + totalAllowedUsers
                                + " users for limitation type '" + t + "'");
        }
    }

    /**
     * NAMED reads the named-user count. CONCURRENT and CONCURRENT_ANONYMOUS read the concurrent
     * count with false and true respectively.
     */
    private long getNumberOfUsers(UserLimitationType t) {
        if (t == UserLimitationType.NAMED) {
            return core.getNamedUserCount();
        }
        if (t == UserLimitationType.CONCURRENT) {
            return core.getConcurrentUserCount(false);
        }
        if (t == UserLimitationType.CONCURRENT_ANONYMOUS) {
            return core.getConcurrentUserCount(true);
        }
        // Reached only when t is null, because every enum value returns above.
        throw new DravivoRuntimeException("Unknown user limitation type '" + t + "'");
    }

    /**
     * In legacy mode this may create and save an ID as a side effect.
     */
    public String getHashedLicenseID() throws LicenseVerificationException {
        try {
            return hashLicenseID(getOrGenerateLicenseID());
        } catch (NoSuchAlgorithmException e) {
            throw new LicenseVerificationException("Couldn't get license ID", e);
        }
    }

    public boolean hasConcurrentUserRestrictions() {
        return licenseConfiguration.hasConcurrentUserRestrictions();
    }

    public boolean isDeveloperEdition() {
        return licenseConfiguration.isDeveloperEdition();
    }

    /**
     * The trial clock restarts only when the configuration being cleared is not a developer
     * edition; the configuration then becomes unlicensed either way.
     */
    public void clearLicenseInformation() {
        if (!licenseConfiguration.isDeveloperEdition())
            beginTime = System.currentTimeMillis();
        licenseConfiguration = LicenseConfiguration.unlicensed();
    }

    private String getLicenseId() {
        return licenseStore.read("id");
    }

    private void setLicenseId(String licenseID) throws LicenseVerificationException {
        try {
            licenseStore.save("id", licenseID);
        } catch (AdminException e) {
            throw new LicenseVerificationException("Error handling license key", e);
        }
    }

    /**
     * Returns null when no key has been stored.
     */
    public String getLicenseKey() {
        return licenseStore.read("license_key");
    }

    public LicenseType getLicenseType() {
        return licenseConfiguration.licenseType();
    }

    public Date getExpirationDate() {
        return licenseConfiguration.getExpirationDate();
    }

    public Mode getLicenseMode() {
        return licenseConfiguration.runtimeMode();
    }

    /**
     * A blank key (null, empty or whitespace) skips verification and is saved as given. A
     * non-blank key is saved only if the verifier accepts it; a rejection becomes an
     * AdminException.
     */
    public void verifyAndSetLicenseKey(String key) throws AdminException {
        try {
            LicenseVerifier licenseVerifier = new LicenseVerifier(this);
            if (!StringUtils.isBlank(key) && !licenseVerifier.verify(logger, key)) {
                throw new LicenseVerificationException(
                        "License key is not valid for this server.");
            } else {
                setLicenseKey(key);
            }
        } catch (LicenseVerificationException e) {
            throw new AdminException("Error handling license key", e);
        }
    }

    public void setLicenseKey(String key) throws AdminException {
        licenseStore.save("license_key", key);
    }

    /**
     * Per-instance map whose contents last only as long as this LicenseUtil.
     */
    static class TransientLicenseStore implements LicenseStore {
        private Map<String, String> map = new HashMap<String, String>();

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
     * Uses the user-root Preferences node. doPrivileged runs the access with this code's own
     * permissions when a security manager is active.
     */
    static class PersistentLicenseStore implements LicenseStore {
        @Override
        public void save(final String key, final String value) throws AdminException {
            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
                    @Override
                    public Void run() throws Exception {
                        Preferences prefs = Preferences.userRoot().node(LICENSE_PREFERENCES_NODE);
                        prefs.put(key, value);
                        // Flushing makes the value reach the backing store before save returns.
                        prefs.flush();
                        return null;
                    }
                });
            } catch (PrivilegedActionException pae) {
                // The cause is dropped, so callers see only this message.
                throw new AdminException("Error handling license key");
            }
        }

        @Override
        public String read(final String key) {
            return AccessController.doPrivileged(new PrivilegedAction<String>() {
                @Override
                public String run() {
                    Preferences prefs = Preferences.userRoot().node(LICENSE_PREFERENCES_NODE);
                    // Returns null when the key has never been saved.
                    return prefs.get(key, null);
                }
            });
        }
    }

    /**
     * save may fail with AdminException, while read signals an absent entry by returning null.
     */
    interface LicenseStore {
        void save(String key, String value) throws AdminException;

        String read(String key);
    }
}

/*
 * Holds the runtime's configuration as typed fields filled from key/value maps, validates them,
 * fills gaps with defaults, and builds the JDBC data store description. A caller first feeds
 * settings through updateConfiguration, either directly or from a JSONObject, and then calls
 * checkConfig. checkConfig computes defaults for unset fields, passes them back through
 * updateConfiguration, and finally builds the JDBCDataStoreConfiguration. The getters only read
 * fields, so those that unbox a wrapper field need a value to be in place first. Microflow
 * constants, scheduled event names and certificate lists live in collections that later updates
 * add to, and extra named settings can be registered and read by key.
 */
package com.dravivo.core.conf;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.core.component.InternalCore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.core.util.DataType;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.model.constants.ModelConstant;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.DBMSType;
import com.dravivo.systemwideinterfaces.connectionbus.JDBCDataStoreConfiguration;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigurationImpl implements Configuration {

    /**
     * Platform line separator returned by getNewLine, unlike fileSeparator below, which is a
     * forward slash on every platform.
     */
    private final static String newLine = SystemUtils.LINE_SEPARATOR;
    private final static String fileSeparator = "/";
    /**
     * Serves both as the value of getImageUrl and as the subdirectory checkConfig appends to the
     * public webroot when ImagePath is unset, so a webroot of "/app/web" gives "/app/web/img".
     */
    private final static String imageUrl = "img";

    /**
     * The wrapper-typed fields start null, meaning not configured yet; checkConfig tests each for
     * null to decide whether to supply a default, and the getters that return primitives unbox
     * them.
     */
    private String xasId = null;
    private File modelerFile = null;
    private File runtimePath = null;
    private File mxClientSystemPath = null;
    private InternalCore.Mode dtapMode = null;
    private File basePath = null;
    private File publicWebrootPath = null;
    private File imagePath = null;
    private File resourcesPath = null;
    private File builtInDatabasePath = null;
    private File tempPath = null;
    private File uploadedFilesPath = null;
    private Boolean useLDAPAuthentication = null;
    private String applicationRootUrl = null;
    private String iFrameUploadDomain = null;
    private HashAlgorithmType defaultHashAlgorithm = null;
    private Integer clusterManagerActionInterval = null;
    private Integer sessionTimeout = null;
    private Boolean enableKeepAlive = null;
    private String databaseType = null;
    private String databaseHost = null;
    private String databaseName = null;
    private Boolean databaseUseSsl = null;
    private String oracleServiceName = null;
    private String databaseUserName = null;
    private String databasePassword = null;
    private Boolean databaseUseIntegratedSecurity = null;
    private Boolean returnOnlyNecessaryDDLCommands = null;
    private Boolean readCommittedSnapshot = null;
    private Integer maxThreadsPerDataStoreRequest = null;
    private Integer clientQueryTimeout = null;
    private Integer logMinDurationQuery = null;
    private Long connectionPoolingMaxWait = null;
    private Integer connectionPoolingMaxActive = null;
    private Integer connectionPoolingMaxIdle = null;
    private Integer connectionPoolingMinIdle = null;
    private Long connectionPoolingTimeBetweenEvictionRunsMillis = null;
    private Long connectionPoolingSoftMinEvictableIdleTimeMillis = null;
    private Integer connectionPoolingNumTestsPerEvictionRun = null;
    private Integer mxObjectCacheMaxEntriesLocalHeap = null;
    private Long mxObjectCacheTimeToIdleInSeconds = null;

    /**
     * Stays null until checkConfig reaches initializeConnectionBusProperties and that method
     * completes without throwing.
     */
    private JDBCDataStoreConfiguration dataStoreConfiguration = null;
    /**
     * Starts at NONE; processScheduledEventsConfiguration only changes it when the configured
     * string matches an enum name, ignoring case.
     */
    private ScheduledEventExecution scheduledEventExecution = ScheduledEventExecution.NONE;

    /**
     * Event names accumulate across updates; this class adds names to the set and never removes
     * them.
     */
    private final Set<String> myScheduledEvents = Sets.newHashSet();

    /**
     * Values keyed by the constant's qualified name, stored as they arrive in the
     * MicroflowConstants JSON object and converted only when getConstantValue asks for them.
     */
    private final Map<String, Object> microflowConstants = Maps.newHashMap();
    private final ILogNode logger;
    private String adminUserRoleName;
    private String adminUserName;
    private Boolean enableGuestLogin;
    private String guestUserRoleName;
    private Boolean persistentSessions;
    private Boolean shouldTrackWebServiceUserLastLogin;
    private String javaKeyStorePassword;
    private Long csvExportBatchSize;
    private final List<File> caCertificateIns = Lists.newArrayList();
    /**
     * Parallel lists: the client certificate at index i is opened with the password at the same
     * index. processCertificatesConfiguration checks that their sizes match, and
     * getWebServiceCertificates looks a password up by the certificate's index.
     */
    private final List<File> clientCertificateIns = Lists.newArrayList();
    private final List<String> clientCertificatePasswords = Lists.newArrayList();
    /**
     * Maps a web service name to the client certificate file and password paired with it.
     */
    private final Map<String, WebServiceCertificateInfo> webServiceCertificates = Maps.newHashMap();
    private final ConfigValueChecker cc;
    /**
     * Extra settings registered by key through registerConfigurationSetting, kept apart from the
     * fixed fields above and given each update map in updateConfiguration.
     */
    private final Map<String, ConfigurationSetting> settings = Maps.newHashMap();
    private Integer clusterManagerQueryTimeout;

    /**
     * The log node is assigned before the checker because the checker is built with it.
     */
    public ConfigurationImpl(ILogManager logManager) {

        this.logger = logManager.getLogNode("Configuration");
        logger.debug("Configuration object created");
        cc = new ConfigValueChecker(this.logger);
    }

    /**
     * Registering a key again replaces the earlier setting, including any value it held, with a
     * fresh one built from the new default.
     */
    @Override
    public void registerConfigurationSetting(String key, String defaultValue) {
        settings.put(key, new ConfigurationSetting(key, defaultValue));
    }

    /**
     * Returns null for a key that was never registered; otherwise it returns whatever the
     * registered setting reports.
     */
    @Override
    public String getValue(String key) {
        return settings.containsKey(key)
                ? settings.get(key).getValue()
                : null;
    }

    /**
     * A key that was never registered is silently ignored, so setValue cannot create settings;
     * register the key first.
     */
    @Override
    public void setValue(String key, String value) {
        if (settings.containsKey(key)) {
            settings.get(key).setValue(value);
        }
    }

    /**
     * Copies every top-level key of the JSON object into a plain map and delegates to the map
     * overload; nested objects such as MicroflowConstants or WebServiceClientCertificates stay
     * JSONObject values inside that map.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void updateConfiguration(JSONObject obj, boolean runtimeIsStarting) throws JSONException {
        Map<String, Object> ht = new HashMap<String, Object>();
        @SuppressWarnings("rawtypes")
        Iterator it = obj.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            ht.put(key, obj.get(key));
        }

        this.updateConfiguration(ht, runtimeIsStarting);
    }

    /**
     * Every field is reassigned from a checker call given the map, the key and the field's current
     * value, so each field takes whatever that call returns, whether or not its key is in this
     * map. checkConfig calls this method again with runtimeIsStarting false to apply its defaults.
     */
    @Override
    public void updateConfiguration(Map<String, Object> config, boolean runtimeIsStarting) {
        logger.debug("Running updateConfiguration (" + config.size() + " items to process)");
        xasId = cc.a(config, "XASId", xasId, runtimeIsStarting);
        dtapMode = cc.a(config, "DTAPMode", dtapMode, runtimeIsStarting);
        // The path calls pass a flag that differs per key: false for RuntimePath,
        // MxClientSystemPath, BasePath, PublicWebrootPath and ResourcesPath, true for ImagePath,
        // BuiltInDatabasePath, TempPath and UploadedFilesPath.
        runtimePath = cc.b(config, "RuntimePath", runtimePath, false, runtimeIsStarting);
        mxClientSystemPath = cc.b(config, "MxClientSystemPath", mxClientSystemPath, false, runtimeIsStarting);
        basePath = cc.b(config, "BasePath", basePath, false, runtimeIsStarting);
        publicWebrootPath = cc.b(config, "PublicWebrootPath", publicWebrootPath, false, runtimeIsStarting);
        imagePath = cc.b(config, "ImagePath", imagePath, true, runtimeIsStarting);
        resourcesPath = cc.b(config, "ResourcesPath", resourcesPath, false, runtimeIsStarting);
        builtInDatabasePath = cc.b(config, "BuiltInDatabasePath", builtInDatabasePath, true, runtimeIsStarting);
        tempPath = cc.b(config, "TempPath", tempPath, true, runtimeIsStarting);
        uploadedFilesPath = cc.b(config, "UploadedFilesPath", uploadedFilesPath, true, runtimeIsStarting);
        modelerFile = cc.a(config, "ModelerFile", modelerFile, false, runtimeIsStarting);
        useLDAPAuthentication = cc.a(config, "UseLDAPAuthentication", useLDAPAuthentication, runtimeIsStarting);
        applicationRootUrl = cc.a(config, "ApplicationRootUrl", applicationRootUrl, runtimeIsStarting);
        iFrameUploadDomain = cc.a(config, "IFrameUploadDomain", iFrameUploadDomain, runtimeIsStarting);
        defaultHashAlgorithm = cc.a(config, "HashAlgorithm", defaultHashAlgorithm, runtimeIsStarting);
        clusterManagerActionInterval =
                cc.a(config, "ClusterManagerActionInterval", clusterManagerActionInterval, runtimeIsStarting);
        clusterManagerQueryTimeout =
                cc.a(config, "ClusterManagerQueryTimeout", clusterManagerQueryTimeout, runtimeIsStarting);
        sessionTimeout = cc.a(config, "SessionTimeout", sessionTimeout, runtimeIsStarting);
        enableKeepAlive = cc.a(config, "EnableKeepAlive", enableKeepAlive, runtimeIsStarting);
        databaseType = cc.a(config, "DatabaseType", databaseType, runtimeIsStarting);
        databaseHost = cc.a(config, "DatabaseHost", databaseHost, runtimeIsStarting);
        databaseName = cc.a(config, "DatabaseName", databaseName, runtimeIsStarting);
        databaseUseSsl = cc.a(config, "DatabaseUseSsl", databaseUseSsl, runtimeIsStarting);
        oracleServiceName = cc.a(config, "OracleServiceName", oracleServiceName, runtimeIsStarting);
        databaseUserName = cc.a(config, "DatabaseUserName", databaseUserName, runtimeIsStarting);
        databasePassword = cc.a(config, "DatabasePassword", databasePassword, runtimeIsStarting);
        databaseUseIntegratedSecurity =
                cc.a(config, "DatabaseUseIntegratedSecurity", databaseUseIntegratedSecurity, runtimeIsStarting);
        returnOnlyNecessaryDDLCommands =
                cc.a(config, "ReturnOnlyNecessaryDDLCommands", returnOnlyNecessaryDDLCommands, runtimeIsStarting);
        readCommittedSnapshot = cc.a(config, "ReadCommittedSnapshot", readCommittedSnapshot, runtimeIsStarting);
        maxThreadsPerDataStoreRequest =
                cc.a(config, "MaxThreadsPerDataStoreRequest", maxThreadsPerDataStoreRequest, runtimeIsStarting);
        clientQueryTimeout = cc.a(config, "ClientQueryTimeout", clientQueryTimeout, runtimeIsStarting);
        logMinDurationQuery = cc.a(config, "LogMinDurationQuery", logMinDurationQuery, runtimeIsStarting);
        connectionPoolingMaxWait = cc.a(config, "ConnectionPoolingMaxWait", connectionPoolingMaxWait, runtimeIsStarting);
        connectionPoolingMaxActive =
                cc.a(config, "ConnectionPoolingMaxActive", connectionPoolingMaxActive, runtimeIsStarting);
        connectionPoolingMaxIdle = cc.a(config, "ConnectionPoolingMaxIdle", connectionPoolingMaxIdle, runtimeIsStarting);
        connectionPoolingMinIdle = cc.a(config, "ConnectionPoolingMinIdle", connectionPoolingMinIdle, runtimeIsStarting);
        connectionPoolingTimeBetweenEvictionRunsMillis =
                cc.a(config, "ConnectionPoolingTimeBetweenEvictionRunsMillis",
                        connectionPoolingTimeBetweenEvictionRunsMillis, runtimeIsStarting);
        connectionPoolingSoftMinEvictableIdleTimeMillis =
                cc.a(config, "ConnectionPoolingSoftMinEvictableIdleTimeMillis",
                        connectionPoolingSoftMinEvictableIdleTimeMillis, runtimeIsStarting);
        connectionPoolingNumTestsPerEvictionRun =
                cc.a(config, "ConnectionPoolingNumTestsPerEvictionRun",
                        connectionPoolingNumTestsPerEvictionRun, runtimeIsStarting);
        mxObjectCacheMaxEntriesLocalHeap =
                cc.a(config, "MxObjectCacheMaxEntriesLocalHeap",
                        mxObjectCacheMaxEntriesLocalHeap, runtimeIsStarting);
        // The key here is MxObjectCacheForSessionTimeToIdleInSeconds, which differs from the field
        // name; checkConfig uses the same key when it supplies the default.
        mxObjectCacheTimeToIdleInSeconds =
                cc.a(config, "MxObjectCacheForSessionTimeToIdleInSeconds", mxObjectCacheTimeToIdleInSeconds,
                        runtimeIsStarting);

        adminUserRoleName = cc.a(config, "AdminUserRoleName", adminUserRoleName, runtimeIsStarting);
        adminUserName = cc.a(config, "AdminUserName", adminUserName, runtimeIsStarting);
        enableGuestLogin = cc.a(config, "EnableGuestLogin", enableGuestLogin, runtimeIsStarting);
        guestUserRoleName = cc.a(config, "GuestUserRoleName", guestUserRoleName, runtimeIsStarting);
        shouldTrackWebServiceUserLastLogin =
                cc.a(config, "TrackWebServiceUserLastLogin", shouldTrackWebServiceUserLastLogin, runtimeIsStarting);
        persistentSessions = cc.a(config, "PersistentSessions", persistentSessions, runtimeIsStarting);
        csvExportBatchSize = cc.a(config, "CSVExportBatchSize", csvExportBatchSize, runtimeIsStarting);

        // These steps run after the plain fields. The certificate step can throw
        // DravivoRuntimeException, and in that case neither the registered settings nor the
        // unknown-key warnings below are processed for this call.
        processMicroflowConstantsConfiguration(config, runtimeIsStarting);
        processScheduledEventsConfiguration(config, runtimeIsStarting);
        processCertificatesConfiguration(config, runtimeIsStarting);

        // Each registered setting receives the same map, checker and starting flag, so registered
        // keys are handled alongside the fixed ones.
        for (ConfigurationSetting cs : settings.values()) {
            cs.checkValue(config, cc, runtimeIsStarting);
        }

        // Each entry still present in the map at this point is logged as an unknown setting, with
        // its value rendered through String.valueOf, so a null value prints as "null".
        for (Map.Entry<String, Object> entry : config.entrySet()) {
            String key = entry.getKey();
            String value = String.valueOf(entry.getValue());
            logger.warn("Unknown configuration setting " + key + " with value " + value);

        }
    }

    /**
     * Reads the MicroflowConstants object, with an empty JSONObject as the fallback passed in, and
     * copies each entry into microflowConstants. Constants not named in this update are kept, and
     * constants that are named overwrite earlier values.
     */
    @SuppressWarnings("unchecked")
    private void processMicroflowConstantsConfiguration(Map<String, Object> config,
            boolean runtimeIsStarting) {
        JSONObject constants = cc.a(config, "MicroflowConstants", new JSONObject(), runtimeIsStarting);
        Iterator<String> keys = constants.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            microflowConstants.put(key, constants.get(key));
        }
    }

    /**
     * The current mode's name is the fallback string and matching ignores case, so "all" or
     * "Specified" select ALL or SPECIFIED; any other string leaves the previous mode unchanged.
     */
    private void processScheduledEventsConfiguration(Map<String, Object> config, boolean runtimeIsStarting) {
        String scheduledEventExecutionString =
                cc.a(config, "ScheduledEventExecution", scheduledEventExecution.toString(), runtimeIsStarting);
        if (String.valueOf(ScheduledEventExecution.ALL).equalsIgnoreCase(scheduledEventExecutionString)) {
            scheduledEventExecution = ScheduledEventExecution.ALL;
        } else if (String.valueOf(ScheduledEventExecution.NONE).equalsIgnoreCase(scheduledEventExecutionString)) {
            scheduledEventExecution = ScheduledEventExecution.NONE;
        } else if (String.valueOf(ScheduledEventExecution.SPECIFIED).equalsIgnoreCase(scheduledEventExecutionString)) {
            scheduledEventExecution = ScheduledEventExecution.SPECIFIED;
        }

        // The event list is read only in SPECIFIED mode. The fallback is the current set joined
        // with commas, so {"A","B"} gives "A,B" or "B,A", because a HashSet has no fixed order.
        if (ScheduledEventExecution.SPECIFIED.equals(scheduledEventExecution)) {
            String myScheduledEventsString =
                    cc.a(config, "MyScheduledEvents", Joiner.on(",").join(myScheduledEvents), runtimeIsStarting);
            // A null or empty list is only logged; the mode stays SPECIFIED and the set keeps the
            // names it already holds.
            if (myScheduledEventsString == null || "".equals(myScheduledEventsString)) {
                logger.error("No scheduled events specified in configuration, although 'ScheduledEventExecution' is set to SPECIFIED, no events are scheduled.");
            } else {
                // Names are trimmed, so "Mod.EventA, Mod.EventB" adds "Mod.EventA" and
                // "Mod.EventB". Names from earlier updates stay in the set.
                String[] eventNames = myScheduledEventsString.split(",");
                for (String eventName : eventNames) {
                    myScheduledEvents.add(eventName.trim());
                }
            }
        }
    }

    /**
     * Any failure while reading certificate settings is rethrown as a DravivoRuntimeException,
     * wrapping the original exception.
     */
    private void processCertificatesConfiguration(Map<String, Object> config, boolean runtimeIsStarting) {
        try {
            // Order matters: the certificates and passwords must be read before the size check and
            // before the web service entries, which look passwords up by certificate index.
            javaKeyStorePassword =
                    cc.a(config, "JavaKeyStorePassword", javaKeyStorePassword, runtimeIsStarting);
            getCertificateFiles(config, "CACertificates", runtimeIsStarting, caCertificateIns);

            getCertificateFiles(config, "ClientCertificates", runtimeIsStarting, clientCertificateIns);

            getClientCertPasswords(config, runtimeIsStarting, clientCertificatePasswords);

            // Compares the accumulated list sizes, so certificates "a.p12,b.p12" with the single
            // password "pw1" fail here, and the catch below rethrows the failure wrapped.
            if (clientCertificatePasswords.size() != clientCertificateIns.size()) {
                throw new DravivoRuntimeException(
                        "The amount of client certificate passwords does not match the amount of client certificates.");
            }
            getWebServiceCertificates(config, runtimeIsStarting, webServiceCertificates, clientCertificateIns,
                    clientCertificatePasswords);

        } catch (Exception e) {
            throw new DravivoRuntimeException(e);
        }
    }

    /**
     * A null string leaves the list untouched. Otherwise each comma-separated part is appended as
     * a File without trimming, so "a.pem, b.pem" yields "a.pem" and " b.pem". Repeated updates add
     * to the entries already in the list.
     */
    private void getCertificateFiles(Map<String, Object> config, String configSetting, boolean runtimeIsStarting,
            List<File> certificateIns) {
        String certificatesString = cc.a(config, configSetting, (String) null, runtimeIsStarting);
        if (certificatesString == null)
            return;
        String[] paths = certificatesString.split(",");
        for (String path : paths) {
            certificateIns.add(new File(path));
            logger.debug("Added certificate file: '" + path + "'");
        }
    }

    /**
     * Splits like the certificate paths and again does not trim, so spaces around commas become
     * part of a password. String.split drops trailing empty parts, so "pw1,,pw3" gives three
     * entries but "pw1," gives one. The order must follow ClientCertificates so that the same
     * index pairs a certificate with its password.
     */
    private void getClientCertPasswords(Map<String, Object> config, boolean runtimeIsStarting,
            final List<String> clientCertificatePasswords) {
        String clientCertPasswordsString =
                cc.a(config, "ClientCertificatePasswords", (String) null, runtimeIsStarting);
        if (clientCertPasswordsString != null) {
            String[] list = clientCertPasswordsString.split(",");
            for (String password : list) {
                clientCertificatePasswords.add(password);
            }
        }
    }

    /**
     * Each key of the WebServiceClientCertificates object names a web service, and its value is a
     * certificate path. That path must equal one already in clientCertificates, and the password
     * at that index is paired with it.
     */
    private void getWebServiceCertificates(Map<String, Object> config, boolean runtimeIsStarting,
            final Map<String, WebServiceCertificateInfo> webServiceCertificates,
            List<File> clientCertificates,
            List<String> clientCertificatePasswords) {
        JSONObject webServiceClientCerts =
                cc.a(config, "WebServiceClientCertificates", (JSONObject) null, runtimeIsStarting);

        if (webServiceClientCerts == null)
            return;
        final Iterator<?> keys = webServiceClientCerts.keys();
        while (keys.hasNext()) {
            final String wsName = (String) keys.next();
            final String filePath = webServiceClientCerts.optString(wsName);
            if (filePath == null) {
                throw new DravivoRuntimeException("No certificate file path given for web service " + wsName);
            }

            final File file = new File(filePath);

            // indexOf relies on File.equals, which compares path strings rather than resolved
            // files, so "certs/a.p12" does not match "./certs/a.p12" even though both name the
            // same file.
            final int i = clientCertificates.indexOf(file);
            if (i == -1) {
                throw new DravivoRuntimeException("There is no client certificate configured with file location "
                        + file.getAbsolutePath() + ", needed for web service " + wsName);
            }

            // The earlier size check keeps this index within the password list.
            final String password = clientCertificatePasswords.get(i);

            final WebServiceCertificateInfo val =
                    new WebServiceCertificateInfo(wsName, file, password);
            // A web service name that appears again replaces its earlier entry.
            webServiceCertificates.put(wsName, val);
        }
    }

    /**
     * Needs a prior updateConfiguration. Defaults are collected in a local map and applied
     * together at the end, so a field defaulted here is still null while the later checks in this
     * method run. A validation failure throws before any default is applied, leaving the fields as
     * they were.
     */
    @Override
    public void checkConfig() throws AdminException {
        logger.debug("Running pre-flight configuration check...");
        Map<String, Object> defaultConfigValues = new HashMap<String, Object>();

        if (xasId == null) {
            // A random UUID string is generated only when no XASId is set.
            defaultConfigValues.put("XASId", UUID.randomUUID().toString());
        }
        if (mxClientSystemPath == null) {
            // If runtimePath is null, File(File, String) treats the null parent as absent, which
            // gives the relative path "mxclientsystem"; the same applies to the basePath-relative
            // defaults below.
            defaultConfigValues.put("MxClientSystemPath", new File(runtimePath, "mxclientsystem"));
        }
        // The local copy lets ImagePath derive from the default webroot in this same pass, because
        // the PublicWebrootPath default reaches the field only at the end.
        File pw = publicWebrootPath;
        if (pw == null) {
            pw = new File(basePath, "web");
            defaultConfigValues.put("PublicWebrootPath", pw);
        }
        if (imagePath == null) {
            defaultConfigValues.put("ImagePath", new File(pw, imageUrl));
        }
        // ResourcesPath gets a default only if basePath/model/resources is readable at check time;
        // otherwise it stays null.
        if (resourcesPath == null) {
            File conditionedFile = new File(basePath, "model/resources");
            if (conditionedFile.canRead()) {
                defaultConfigValues.put("ResourcesPath", conditionedFile);
            }
        }
        // The built-in database path gets a default only for HSQLDB, with the type compared
        // ignoring case.
        if (DBMSType.HSQLDB.name().equalsIgnoreCase(databaseType) && builtInDatabasePath == null) {
            defaultConfigValues.put("BuiltInDatabasePath", new File(basePath, "data/database"));
        }
        // TempPath gets a default only when basePath/data/tmp exists as a readable directory.
        if (tempPath == null) {
            File conditionedFile = new File(basePath, "data/tmp");
            if (conditionedFile.isDirectory() && conditionedFile.canRead()) {
                defaultConfigValues.put("TempPath", conditionedFile);
            }
        }
        if (uploadedFilesPath == null) {
            defaultConfigValues.put("UploadedFilesPath", new File(basePath, "data/files"));
        }
        if (useLDAPAuthentication == null) {
            defaultConfigValues.put("UseLDAPAuthentication", false);
        }
        // 10 * 60 * 1000 = 600000 is the default session timeout, and it is also the base for the
        // action interval below when SessionTimeout is unset.
        int sessionTimeoutCompare = 10 * 60 * 1000;
        if (sessionTimeout == null) {
            defaultConfigValues.put("SessionTimeout", sessionTimeoutCompare);
        } else {
            sessionTimeoutCompare = sessionTimeout;
        }
        // The default action interval is half the effective session timeout: 600000 gives 300000,
        // and a configured 1200000 gives 600000. Integer division drops any remainder, so 1001
        // gives 500.
        if (clusterManagerActionInterval == null) {
            defaultConfigValues.put("ClusterManagerActionInterval", sessionTimeoutCompare / 2);
        }
        if (clusterManagerQueryTimeout == null) {
            defaultConfigValues.put("ClusterManagerQueryTimeout", 30);
        }
        if (enableKeepAlive == null) {
            defaultConfigValues.put("EnableKeepAlive", true);
        }
        // Validation starts here. Throwing AdminException discards every default collected above.
        if (databaseType == null) {
            throw new AdminException("DatabaseType has no value");
        }
        // Databases other than HSQLDB need a non-empty host. Credentials are required unless the
        // type string starts with uppercase SQLSERVER and integrated security is explicitly true.
        // HSQLDB skips all of these checks.
        if (!DBMSType.HSQLDB.name().equalsIgnoreCase(databaseType)) {
            if (databaseHost == null || databaseHost.isEmpty()) {
                throw new AdminException("DatabaseHost has no value");
            }
            if (!databaseType.startsWith("SQLSERVER")
                    || databaseUseIntegratedSecurity == null
                    || !databaseUseIntegratedSecurity) {
                if (databaseUserName == null) {
                    throw new AdminException("DatabaseUserName has no value");
                }
                if (databasePassword == null) {
                    throw new AdminException("DatabasePassword has no value");
                }
            }
        }
        // A database name is required for every type, including HSQLDB, where it becomes the
        // connection string.
        if (databaseName == null || databaseName.isEmpty()) {
            throw new AdminException("DatabaseName has no value");
        }

        if (databaseUseSsl == null) {
            defaultConfigValues.put("DatabaseUseSsl", false);
        }

        // Pool defaults: a wait of 10000, 50 active, 50 idle, 0 minimum idle, and 5 * 60 * 1000 =
        // 300000 for both the eviction interval and the soft idle time. The tests-per-run default
        // of -3 is passed on unchanged.
        if (connectionPoolingMaxWait == null) {
            defaultConfigValues.put("ConnectionPoolingMaxWait", new Long(10000));
        }
        if (connectionPoolingMaxActive == null) {
            defaultConfigValues.put("ConnectionPoolingMaxActive", new Integer(50));
        }
        if (connectionPoolingMaxIdle == null) {
            defaultConfigValues.put("ConnectionPoolingMaxIdle", new Integer(50));
        }
        if (connectionPoolingMinIdle == null) {
            defaultConfigValues.put("ConnectionPoolingMinIdle", new Integer(0));
        }
        if (connectionPoolingTimeBetweenEvictionRunsMillis == null) {
            defaultConfigValues.put("ConnectionPoolingTimeBetweenEvictionRunsMillis", new Long(5 * 60 * 1000));
        }
        if (connectionPoolingSoftMinEvictableIdleTimeMillis == null) {
            defaultConfigValues.put("ConnectionPoolingSoftMinEvictableIdleTimeMillis", new Long(5 * 60 * 1000));
        }
        if (connectionPoolingNumTestsPerEvictionRun == null) {
            defaultConfigValues.put("ConnectionPoolingNumTestsPerEvictionRun", new Integer(-3));
        }
        if (mxObjectCacheMaxEntriesLocalHeap == null) {
            defaultConfigValues.put("MxObjectCacheMaxEntriesLocalHeap", 0);
        }
        if (mxObjectCacheTimeToIdleInSeconds == null) {
            // 60 * 60 * 24 * 3 = 259200, stored under the key that updateConfiguration reads for
            // mxObjectCacheTimeToIdleInSeconds.
            defaultConfigValues.put("MxObjectCacheForSessionTimeToIdleInSeconds", 60 * 60 * 24 * 3);
        }
        if (persistentSessions == null) {
            defaultConfigValues.put("PersistentSessions", false);
        }
        if (shouldTrackWebServiceUserLastLogin == null) {
            defaultConfigValues.put("TrackWebServiceUserLastLogin", true);
        }
        if (javaKeyStorePassword == null) {
            defaultConfigValues.put("JavaKeyStorePassword", "changeit");
        }
        if (csvExportBatchSize == null) {
            defaultConfigValues.put("CSVExportBatchSize", new Long(5000));
        }

        // The second pass runs only when some default was collected. The data store is built
        // afterwards in either case, reading the fields after the defaults have gone through
        // updateConfiguration.
        if (defaultConfigValues.size() > 0) {
            logger.debug("Calling updateConfiguration again to set defaults for uninitialized parameters...");
            this.updateConfiguration(defaultConfigValues, false);
        }

        initializeConnectionBusProperties();
    }

    /**
     * Upper-cases databaseType so that "postgresql" also matches, then picks the DBMS, driver
     * class, connection string and credentials. It adds the seven pool settings and stores the
     * result in dataStoreConfiguration. An unrecognised type throws AdminException and leaves the
     * previous data store configuration in place.
     */
    private void initializeConnectionBusProperties() throws AdminException {
        logger.debug("Checking ConnectionBus configuration...");
        DBMSType dbms = null;
        String connectionString = null;
        String driverClass = null;
        String username = null;
        String password = null;
        Map<String, Object> additionalParameters = Maps.newHashMap();

        if (databaseType == null) {
            throw new AdminException("No valid JDBC driver configured.");
        }

        if (DBMSType.POSTGRESQL.name().equals(databaseType.toUpperCase())) {
            // Configuration for PostgreSQL
            dbms = DBMSType.POSTGRESQL;
            connectionString = databaseName;
            driverClass = "org.postgresql.Driver";
            username = databaseUserName;
            password = databasePassword;

        } else if (DBMSType.SQLSERVER.name().equals(databaseType.toUpperCase())) {
            // Configuration for Microsoft SQL Server
            dbms = DBMSType.SQLSERVER;
            connectionString = databaseName;
            driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

            // integratedSecurity is always sent for SQL Server, as the string "true" or "false",
            // with a null flag treated as false.
            additionalParameters.put(
                    "integratedSecurity",
                    (this.databaseUseIntegratedSecurity != null ? this.databaseUseIntegratedSecurity.toString()
                            : Boolean.FALSE.toString()));
            // With integrated security the credentials are empty strings instead of the configured
            // user name and password.
            if (this.databaseUseIntegratedSecurity != null && this.databaseUseIntegratedSecurity) {
                username = "";
                password = "";
            } else {
                username = databaseUserName;
                password = databasePassword;
            }

        } else if (DBMSType.ORACLE.name().equals(databaseType.toUpperCase())) {
            // Configuration for Oracle DBMS
            dbms = DBMSType.ORACLE;
            // Oracle's connection string joins the host and the user name with a slash, so host
            // "db01" and user "app" give "db01/app".
            connectionString = databaseHost + '/' + databaseUserName;
            driverClass = "oracle.jdbc.driver.OracleDriver";
            username = databaseUserName;
            password = databasePassword;

            // Add extra parameters defining how to connect using JAVA instead of the Oracle libraries
            additionalParameters.put("driverType", "thin");
            // The service name is added only when configured, so otherwise the parameter is absent
            // rather than null.
            if (this.oracleServiceName != null) {
                additionalParameters.put("oracleServiceName", oracleServiceName);
            }

        } else if (DBMSType.HSQLDB.name().equals(databaseType.toUpperCase())) {
            // Configuration for the built-in HSQLDB database
            dbms = DBMSType.HSQLDB;
            connectionString = databaseName;
            driverClass = "org.hsqldb.jdbcDriver";
            // HSQLDB uses a fixed user with an empty password and gets builtInDatabasePath, which
            // checkConfig defaults to basePath/data/database for this type.
            username = "SA";
            password = "";

            additionalParameters.put("builtInDatabasePath", builtInDatabasePath);

        } else {
            throw new AdminException("No valid database type: '" + databaseType
                    + "'. Use POSTGRESQL, SQLSERVER or ORACLE.");
        }
        // The pool settings are added for every database type, under the same names as their
        // configuration keys.
        additionalParameters.put("ConnectionPoolingMaxWait",
                connectionPoolingMaxWait);
        additionalParameters.put("ConnectionPoolingMaxActive",
                connectionPoolingMaxActive);
        additionalParameters.put("ConnectionPoolingMaxIdle",
                connectionPoolingMaxIdle);
        additionalParameters.put("ConnectionPoolingMinIdle",
                connectionPoolingMinIdle);
        additionalParameters.put("ConnectionPoolingTimeBetweenEvictionRunsMillis",
                connectionPoolingTimeBetweenEvictionRunsMillis);
        additionalParameters.put("ConnectionPoolingSoftMinEvictableIdleTimeMillis",
                connectionPoolingSoftMinEvictableIdleTimeMillis);
        additionalParameters.put("ConnectionPoolingNumTestsPerEvictionRun",
                connectionPoolingNumTestsPerEvictionRun);

        this.dataStoreConfiguration =
                new JDBCDataStoreConfiguration(connectionString, dbms, driverClass, databaseHost,
                        databaseName, username, password, databaseUseSsl,
                        additionalParameters);

    }

    @Override
    public String getXASId() {
        return xasId;
    }

    @Override
    public File getBasePath() {
        return basePath;
    }

    @Override
    public String getFileSeparator() {
        return fileSeparator;
    }

    @Override
    public String getNewLine() {
        return newLine;
    }

    @Override
    public File getPublicWebrootPath() {
        return publicWebrootPath;
    }

    @Override
    public JDBCDataStoreConfiguration getDataStoreConfiguration() {
        return dataStoreConfiguration;
    }

    @Override
    public File getImagePath() {
        return imagePath;
    }

    @Override
    public File getResourcesPath() {
        return resourcesPath;
    }

    @Override
    final public String getImageUrl() {
        return imageUrl;
    }

    @Override
    final public File getBuiltInDatabasePath() {
        return builtInDatabasePath;
    }

    @Override
    public File getTempPath() {
        return tempPath;
    }

    @Override
    public File getUploadedFilesPath() {
        return uploadedFilesPath;
    }

    @Override
    final public HashAlgorithmType getDefaultHashAlgorithm() {
        return defaultHashAlgorithm;
    }

    /**
     * Unboxes an Integer into a long, so it throws NullPointerException if the field is null; call
     * it only after checkConfig, which supplies a default in that case.
     */
    @Override
    public long getClusterManagerActionInterval() {
        return clusterManagerActionInterval;
    }

    /**
     * Unboxes the field, so it needs SessionTimeout to be set, which checkConfig does by default
     * when it is missing.
     */
    @Override
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * Unboxing needs a value; checkConfig defaults EnableKeepAlive to true.
     */
    @Override
    public boolean isKeepAliveEnabled() {
        return enableKeepAlive;
    }

    /**
     * Unboxing needs a value; checkConfig defaults UseLDAPAuthentication to false.
     */
    @Override
    public boolean useLDAPAuthentication() {
        return useLDAPAuthentication;
    }

    @Override
    public String getApplicationRootUrl() {
        return applicationRootUrl;
    }

    @Override
    public String getIFrameUploadDomain() {
        return iFrameUploadDomain;
    }

    @Override
    public File getModelerFile() {
        return modelerFile;
    }

    @Override
    @Deprecated
    public InternalCore.Mode getDTAPMode() {
        return dtapMode;
    }

    /**
     * True for DEVELOPMENT and TESTING. A null mode throws instead of returning false, and
     * checkConfig supplies no default for DTAPMode.
     */
    @Override
    public boolean isInDevelopment() {
        if (dtapMode == null) {
            throw new DravivoRuntimeException("DTAP Mode cannot be null");
        }
        return dtapMode == InternalCore.Mode.DEVELOPMENT || dtapMode == InternalCore.Mode.TESTING;
    }

    @Override
    public File getRuntimePath() {
        return runtimePath;
    }

    @Override
    public String getDatabaseName() {
        return this.databaseName;
    }

    @Override
    public Boolean getReadCommittedSnapshot() {
        return this.readCommittedSnapshot;
    }

    @Override
    public Integer getMaxThreadsPerDataStoreRequest() {
        return this.maxThreadsPerDataStoreRequest;
    }

    @Override
    public Integer getClientQueryTimeout() {
        return clientQueryTimeout;
    }

    @Override
    public Integer getLogMinDurationQuery() {
        return logMinDurationQuery;
    }

    @Override
    public Boolean mustReturnOnlyNecessaryDDLCommands() {
        return this.returnOnlyNecessaryDDLCommands;
    }

    /**
     * Sets the field directly, bypassing updateConfiguration; the next update assigns it again
     * from the checker call.
     */
    @Override
    public void setReturnOnlyNecessaryDDLCommands(boolean b) {
        this.returnOnlyNecessaryDDLCommands = b;
    }

    /**
     * Looks up the raw value by qualified name and throws if none is stored, then converts it
     * using the constant's data type from the component's model store. Non-String types with an
     * empty value throw, Datetime values are parsed in UTC, and the rest go through
     * parseValueFromString. For example, an Integer constant configured as "" throws, while a
     * String constant "" is parsed normally.
     */
    @Override
    public Object getConstantValue(LocalComponent component, String qualifiedName) {
        Object value = microflowConstants.get(qualifiedName);

        if (value == null) {
            throw new DravivoRuntimeException("Could not find value for constant '" + qualifiedName + "' in "
                    + InternalCore.getMode() + " mode");
        }

        ModelConstant constant = component.store().getConstant(qualifiedName);
        DataType datatype = new DataType(component, constant.getDataType());

        if (datatype.getType() != IDataType.DataTypeEnum.String && value.toString().isEmpty()) {
            throw new DravivoRuntimeException("Constant '" + qualifiedName + "' has no value in " + InternalCore.getMode()
                    + " mode.");
        }

        if (datatype.getType() == IDataType.DataTypeEnum.Datetime) {
            return DataType.parseDate(value.toString(), TimeZoneUtil.getUTCTimeZone());
        }

        return datatype.parseValueFromString(value.toString());
    }

    /**
     * Resolves against the main component of the MxRuntimeImpl instance, so that runtime must
     * exist when this is called.
     */
    @Override
    public Object getConstantValue(String qualifiedName) {
        return getConstantValue(MxRuntimeImpl.getInstance().getMainComponent(), qualifiedName);
    }

    @Override
    public ScheduledEventExecution getScheduledEventExecution() {
        return scheduledEventExecution;
    }

    /**
     * Returns the internal set itself, so changes made by callers affect this configuration.
     */
    @Override
    public Set<String> getMyScheduledEvents() {
        return myScheduledEvents;
    }

    @Override
    public boolean hasMicroflowConstantConfig(String qualifiedName) {
        return microflowConstants.containsKey(qualifiedName);
    }

    @Override
    public String getAdminUserRoleName() {
        return this.adminUserRoleName;
    }

    @Override
    public String getAdminUserName() {
        return this.adminUserName;
    }

    /**
     * Unboxes the field, and checkConfig supplies no default for EnableGuestLogin, so it must be
     * configured before this is called.
     */
    @Override
    public boolean getEnableGuestLogin() {
        return this.enableGuestLogin;
    }

    @Override
    public String getGuestUserRoleName() {
        return this.guestUserRoleName;
    }

    /**
     * Unboxing needs a value; checkConfig defaults PersistentSessions to false.
     */
    @Override
    public boolean enablePersistentSessions() {
        return this.persistentSessions;
    }

    @Override
    public File getMxClientSystemPath() {
        return mxClientSystemPath;
    }

    @Override
    public String getJavaKeyStorePassword() {
        return javaKeyStorePassword;
    }

    /**
     * Opens a new stream per file on every call; the caller owns the streams and must close them.
     */
    @Override
    public List<InputStream> getCACertificates() throws FileNotFoundException {
        return openAll(caCertificateIns);
    }

    @Override
    public List<InputStream> getClientCertificates() throws FileNotFoundException {
        return openAll(clientCertificateIns);
    }

    /**
     * Opens all the files or none: at the first missing file, the streams already opened in this
     * call are closed before the exception is rethrown. The list is sized to the file count up
     * front.
     */
    private static List<InputStream> openAll(List<File> files) throws FileNotFoundException {
        final List<InputStream> list = Lists.newArrayListWithCapacity(files.size());
        for (File f : files) {
            try {
                list.add(new FileInputStream(f));
            } catch (FileNotFoundException e) {
                for (InputStream in : list) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                        // Closing is best effort; the original exception is rethrown below.
                    }
                }
                throw e;
            }
        }
        return list;
    }

    @Override
    public List<String> getClientCertificatePasswords() {
        // Returns the internal list, kept index-aligned with the client certificates.
        return clientCertificatePasswords;
    }

    @Override
    public Map<String, WebServiceCertificateInfo> getWebServiceCertificates() {
        return webServiceCertificates;
    }

    @Override
    public long getCSVExportBatchSize() {
        // Unboxing needs a value; checkConfig defaults CSVExportBatchSize to 5000.
        return csvExportBatchSize;
    }

    @Override
    public int getMxObjectCacheMaxEntriesLocalHeap() {
        // Unboxing needs a value; checkConfig defaults MxObjectCacheMaxEntriesLocalHeap to 0.
        return this.mxObjectCacheMaxEntriesLocalHeap;
    }

    @Override
    public long getMxObjectCacheTimeToIdleInSeconds() {
        return this.mxObjectCacheTimeToIdleInSeconds;
    }

    @Override
    public boolean shouldTrackWebServiceUserLastLogin() {
        // Unboxing needs a value; checkConfig defaults TrackWebServiceUserLastLogin to true.
        return this.shouldTrackWebServiceUserLastLogin;
    }

    @Override
    public int getClusterManagerQueryTimeout() {
        // Unboxing needs a value; checkConfig defaults ClusterManagerQueryTimeout to 30.
        return this.clusterManagerQueryTimeout;
    }
}

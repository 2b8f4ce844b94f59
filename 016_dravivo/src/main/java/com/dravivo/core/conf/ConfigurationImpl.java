/*
 * Holds the runtime's configuration values, read from a key-to-value map and kept in typed fields.
 * updateConfiguration passes each known key, the field's current value and the initial flag to a
 * ConfigValueChecker and stores the result in the field. It then parses microflow constants, the
 * scheduled-event mode and the certificate lists. checkConfig works out defaults for settings that
 * are still null and sends them back through updateConfiguration with initial set to false.
 * Getters return the fields; four of them delegate to an MxRuntimeConfiguration, which must be
 * injected through its setter before they are called.
 */
package com.dravivo.core.conf;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.core.util.DataType;
import com.dravivo.configuration.ConfigurationRegistry;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.conf.WebServiceCertificateInfo;
import com.dravivo.http.HttpConfiguration;
import com.dravivo.http.ICertificateInfo;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.model.constants.ModelConstant;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IDataType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.SystemUtils;

import scala.collection.JavaConversions;

/**
 * The constructor only registers names and builds the checker, so the fields stay null until
 * updateConfiguration runs. Several getters unbox Integer, Long or Boolean fields into primitives,
 * and they need checkConfig to have filled those fields first.
 */
@Deprecated
public class ConfigurationImpl implements Configuration {

    /**
     * Uses the platform line separator from commons-lang, which differs between Windows and Unix
     * hosts, unlike the fixed "/" returned by getFileSeparator.
     */
    private static final String newLine = SystemUtils.LINE_SEPARATOR;
    /**
     * Used both as the folder name under the webroot for the default ImagePath and as the value
     * returned by getImageUrl.
     */
    private static final String imageUrl = "img";

    /**
     * These names are handed to the ConfigurationRegistry in the constructor; a key is not added
     * to this set just because updateConfiguration reads it.
     */
    private static final Set<String> CONFIGURATION_PARAMETERS = Sets.newHashSet(
            "XASId", "DTAPMode", "RuntimePath", "MxClientSystemPath", "BasePath", "PublicWebrootPath",
                    "ImagePath", "ResourcesPath", "TempPath", "ModelerFile",
                    "UseLDAPAuthentication", "ApplicationRootUrl", "IFrameUploadDomain",
                    "HashAlgorithm", "ClusterManagerActionInterval", "ClusterManagerQueryTimeout",
                    "SessionTimeout", "EnableKeepAlive", "ReturnOnlyNecessaryDDLCommands", "ReadCommittedSnapshot",
                    "MaxThreadsPerDataStoreRequest", "ClientQueryTimeout", "LogMinDurationQuery",
                    "AdminUserRoleName", "AdminUserName", "EnableGuestLogin", "GuestUserRoleName",
                    "TrackWebServiceUserLastLogin", "PersistentSessions", "CSVExportBatchSize",
                    "MicroflowConstants", "ScheduledEventExecution", "MyScheduledEvents",
                    "JavaKeyStorePassword", "CACertificates", "ClientCertificates",
                    "ClientCertificatePasswords", "SessionValidationTimeout");

    /**
     * Names of events to run when the execution mode is SPECIFIED; they are added by splitting
     * MyScheduledEvents and are never removed here.
     */
    private final Set<String> myScheduledEvents = Sets.newHashSet();
    /**
     * Raw constant values by name, merged with putAll on each update, so a later update overwrites
     * matching names and keeps the others; getConstantValue parses them on demand.
     */
    private final Map<String, Object> microflowConstants = Maps.newHashMap();

    private final ILogNode logger;
    /**
     * These three lists are appended to on each certificate pass; passwords pair with client
     * certificate files by position.
     */
    private final List<File> caCertificateIns = Lists.newArrayList();
    private final List<File> clientCertificateIns = Lists.newArrayList();
    private final List<String> clientCertificatePasswords = Lists.newArrayList();
    /**
     * Shared validator through which every setting is read, in both initial and follow-up updates.
     */
    private final ConfigValueChecker cc;
    /**
     * Extra settings, each checked against the map after all built-in fields and parsers have run.
     */
    private final Map<String, ConfigurationSetting> settings = Maps.newHashMap();
    private String xasId;
    private File modelerFile;
    private File runtimePath;
    private File mxClientSystemPath;
    private boolean isInDevelopment;
    private File basePath;
    private File publicWebrootPath;
    private File imagePath;
    private File resourcesPath;
    private File tempPath;
    private File uploadedFilesPath;
    private Boolean useLDAPAuthentication;
    private String applicationRootUrl;
    private String iFrameUploadDomain;
    private HashAlgorithmType defaultHashAlgorithm;
    private Integer clusterManagerActionInterval;
    private Integer sessionTimeout;
    private Integer sessionValidationTimeout;
    private Boolean enableKeepAlive;
    private Boolean returnOnlyNecessaryDDLCommands;
    private Boolean readCommittedSnapshot;
    private Integer maxThreadsPerDataStoreRequest;
    private Integer clientQueryTimeout;
    private Integer logMinDurationQuery;
    /**
     * Starts at NONE so that toString() gives a usable fallback string the first time
     * processScheduledEventsConfiguration runs.
     */
    private ScheduledEventExecution scheduledEventExecution = Configuration.ScheduledEventExecution.NONE;
    private String adminUserRoleName;
    private String adminUserName;
    private Boolean enableGuestLogin;
    private String guestUserRoleName;
    private Boolean persistentSessions;
    private Boolean shouldTrackWebServiceUserLastLogin;
    private String javaKeyStorePassword;
    private Long csvExportBatchSize;
    private Integer clusterManagerQueryTimeout;

    /**
     * Set only through setMxRuntimeConfiguration; the session-cookie, file-cleaning and storage
     * getters dereference it.
     */
    private MxRuntimeConfiguration mxRuntimeConfiguration;

    /**
     * Gets the "Configuration" log node and converts the parameter set into an immutable Scala
     * set, the form the registry's method takes.
     */
    public ConfigurationImpl(ILogManager manager, final ConfigurationRegistry registry) {
        this.logger = manager.getLogNode("Configuration");
        logger.debug("Configuration object created");
        cc = new ConfigValueChecker(logger);
        registry.registerConfigurationParams(JavaConversions.asScalaSet(CONFIGURATION_PARAMETERS).toSet());
    }

    /**
     * Can be called more than once. The constructor's caller makes the first call with initial
     * true, and checkConfig calls it again with only the missing defaults and initial false.
     * Fields whose keys are absent are still passed through the checker together with their
     * current value.
     */
    @Override
    public void updateConfiguration(final Map<String, Object> configMap, final boolean initial) {
        this.logger.debug("Running updateConfiguration (" + configMap.size() + " items to process)");

        // The second argument to each check is the config key and the third is the current field
        // value. The boolean before initial in the directory and file checks differs per key: true
        // for ImagePath, TempPath and UploadedFilesPath, false for the others.
        this.xasId = this.cc.checkString(configMap, "XASId", this.xasId, initial);
        this.isInDevelopment = this.cc.checkDevelopmentMode(configMap, "DTAPMode", this.isInDevelopment, initial);
        this.runtimePath = this.cc.checkDirectory(configMap, "RuntimePath", this.runtimePath, false, initial);
        this.mxClientSystemPath = this.cc.checkDirectory(configMap, "MxClientSystemPath", this.mxClientSystemPath,
                false, initial);
        this.basePath = this.cc.checkDirectory(configMap, "BasePath", this.basePath, false, initial);
        // Making BasePath absolute means the default paths checkConfig builds from it (web,
        // model/resources, data/tmp, data/files) are also absolute.
        if (this.basePath != null) {
            this.basePath = this.basePath.getAbsoluteFile();
        }
        this.publicWebrootPath = this.cc.checkDirectory(configMap, "PublicWebrootPath", this.publicWebrootPath,
                false, initial);
        this.imagePath = this.cc.checkDirectory(configMap, "ImagePath", this.imagePath, true, initial);
        this.resourcesPath = this.cc.checkDirectory(configMap, "ResourcesPath", this.resourcesPath, false, initial);
        this.tempPath = this.cc.checkDirectory(configMap, "TempPath", this.tempPath, true, initial);
        this.uploadedFilesPath = this.cc.checkDirectory(configMap, "UploadedFilesPath", this.uploadedFilesPath, true, initial);
        this.modelerFile = this.cc.checkFile(configMap, "ModelerFile", this.modelerFile, false, initial);
        this.useLDAPAuthentication = this.cc.checkBoolean(configMap, "UseLDAPAuthentication", this.useLDAPAuthentication, initial);
        this.applicationRootUrl = this.cc.checkString(configMap, "ApplicationRootUrl", this.applicationRootUrl, initial);
        this.iFrameUploadDomain = this.cc.checkString(configMap, "IFrameUploadDomain", this.iFrameUploadDomain, initial);
        this.defaultHashAlgorithm = this.cc.checkHashAlgorithm(configMap, "HashAlgorithm", this.defaultHashAlgorithm,
                initial);
        this.clusterManagerActionInterval = this.cc.checkInteger(configMap, "ClusterManagerActionInterval", this.clusterManagerActionInterval,
                initial);
        this.clusterManagerQueryTimeout = this.cc.checkInteger(configMap, "ClusterManagerQueryTimeout", this.clusterManagerQueryTimeout, initial);
        this.sessionTimeout = this.cc.checkInteger(configMap, "SessionTimeout", this.sessionTimeout, initial);
        this.sessionValidationTimeout = this.cc.checkInteger(configMap, "SessionValidationTimeout", this.sessionValidationTimeout, initial);
        this.enableKeepAlive = this.cc.checkBoolean(configMap, "EnableKeepAlive", this.enableKeepAlive, initial);
        this.returnOnlyNecessaryDDLCommands = this.cc.checkBoolean(configMap, "ReturnOnlyNecessaryDDLCommands",
                this.returnOnlyNecessaryDDLCommands,
                initial);
        this.readCommittedSnapshot = this.cc.checkBoolean(configMap, "ReadCommittedSnapshot", this.readCommittedSnapshot,
                initial);

        this.maxThreadsPerDataStoreRequest = this.cc.checkInteger(configMap, "MaxThreadsPerDataStoreRequest",
                this.maxThreadsPerDataStoreRequest,
                initial);
        this.clientQueryTimeout = this.cc.checkInteger(configMap, "ClientQueryTimeout", this.clientQueryTimeout,
                initial);
        this.logMinDurationQuery = this.cc.checkInteger(configMap, "LogMinDurationQuery", this.logMinDurationQuery,
                initial);
        this.adminUserRoleName = this.cc.checkString(configMap, "AdminUserRoleName", this.adminUserRoleName,
                initial);
        this.adminUserName = this.cc.checkString(configMap, "AdminUserName", this.adminUserName,
                initial);
        this.enableGuestLogin = this.cc.checkBoolean(configMap, "EnableGuestLogin", this.enableGuestLogin, initial);
        this.guestUserRoleName = this.cc.checkString(configMap, "GuestUserRoleName", this.guestUserRoleName, initial);
        this.shouldTrackWebServiceUserLastLogin = this.cc.checkBoolean(configMap, "TrackWebServiceUserLastLogin",
                this.shouldTrackWebServiceUserLastLogin,
                initial);
        this.persistentSessions = this.cc.checkBoolean(configMap, "PersistentSessions", this.persistentSessions, initial);
        this.csvExportBatchSize = this.cc.checkLong(configMap, "CSVExportBatchSize", this.csvExportBatchSize, initial);

        // These run after the plain fields and in this order; a failure in certificate processing
        // surfaces as a DravivoRuntimeException after all earlier fields were already assigned.
        processMicroflowConstantsConfiguration(configMap, initial);
        processScheduledEventsConfiguration(configMap, initial);
        processCertificatesConfiguration(configMap, initial);

        // Each extra setting gets the same map, checker and flag, so it follows the same initial
        // and follow-up update rules as the built-in fields.
        for (ConfigurationSetting nextSetting : this.settings.values()) {
            nextSetting.checkValue(configMap, this.cc, initial);
        }
    }

    /**
     * The checker is given an empty HashMap as the value for this key, and whatever map it returns
     * is merged into microflowConstants rather than replacing it.
     */
    private void processMicroflowConstantsConfiguration(final Map<String, Object> configMap,
            final boolean initial) {
        @SuppressWarnings("unchecked")
        Map<String, Object> micro_constants = this.cc.checkMap(configMap, "MicroflowConstants",
                new HashMap<String, Object>(), initial);
        this.microflowConstants.putAll(micro_constants);
    }

    /**
     * Parses the execution mode and, only in SPECIFIED mode, the comma-separated event names.
     */
    private void processScheduledEventsConfiguration(final Map<String, Object> configMap,
            final boolean initial) {
        // The current mode's string form is passed as the value, so on a follow-up update without
        // this key the comparison below will usually pick the same mode again.
        String scheduledEventExecutionString = this.cc.checkString(configMap, "ScheduledEventExecution",
                this.scheduledEventExecution.toString(), initial);
        // Matching ignores case, so "all", "All" and "ALL" all choose ALL. A string that matches
        // no constant leaves the previous mode unchanged.
        if (String.valueOf(ScheduledEventExecution.ALL)
                .equalsIgnoreCase(scheduledEventExecutionString)) {
            this.scheduledEventExecution = ScheduledEventExecution.ALL;
        } else if (String.valueOf(ScheduledEventExecution.NONE)
                .equalsIgnoreCase(scheduledEventExecutionString)) {
            this.scheduledEventExecution = ScheduledEventExecution.NONE;
        } else if (String.valueOf(ScheduledEventExecution.SPECIFIED)
                .equalsIgnoreCase(scheduledEventExecutionString)) {
            this.scheduledEventExecution = ScheduledEventExecution.SPECIFIED;
        }

        // The event list is read only in SPECIFIED mode; with ALL or NONE the MyScheduledEvents
        // key is not looked at, even if present.
        if (Configuration.ScheduledEventExecution.SPECIFIED.equals(this.scheduledEventExecution)) {
            // The events already collected are joined with commas and passed as the value, so a
            // follow-up update without this key re-adds the same names to the set.
            String specified = this.cc.checkString(configMap, "MyScheduledEvents", Joiner.on(",").join(myScheduledEvents),
                    initial);
            // An empty or null list is logged as an error and processing stops, leaving the mode
            // at SPECIFIED with whatever events were already in the set.
            if (specified == null || "".equals(specified)) {
                this.logger.error(
                        "No scheduled events specified in configuration, although 'ScheduledEventExecution' is set to " +
                                "SPECIFIED, no events are scheduled.");
                return;
            }
            // Each name is trimmed, so "Daily, Weekly ,Monthly" adds "Daily", "Weekly" and
            // "Monthly"; duplicates collapse because the target is a set.
            for (String nextEvent : specified.split(",")) {
                this.myScheduledEvents.add(nextEvent.trim());
            }
        }
    }

    /**
     * Any failure, including the count mismatch below, is rethrown wrapped in
     * DravivoRuntimeException.
     */
    private void processCertificatesConfiguration(final Map<String, Object> configMap,
            final boolean initial) {
        // The key-store password is read before the lists, so it is already assigned even if the
        // count check later fails.
        try {
            this.javaKeyStorePassword = this.cc.checkString(configMap, "JavaKeyStorePassword",
                    this.javaKeyStorePassword, initial);
            getCertificateFiles(configMap, "CACertificates", initial, this.caCertificateIns);
            getCertificateFiles(configMap, "ClientCertificates", initial, this.clientCertificateIns);
            getClientCertPasswords(configMap, initial, this.clientCertificatePasswords);
            // For example, "a.p12,b.p12" as ClientCertificates with "pw1" as
            // ClientCertificatePasswords gives two files and one password, so this check throws.
            if (this.clientCertificatePasswords.size() != this.clientCertificateIns.size()) {
                throw new DravivoRuntimeException(
                        "The amount of client certificate passwords does not match the amount of client certificates.");
            }
        } catch (Exception e) {
            throw new DravivoRuntimeException(e);
        }

    }

    /**
     * Appends one File per comma-separated entry to the list it is given; the entries are not
     * trimmed, so "a.pem, b.pem" yields a second path that starts with a space.
     */
    private void getCertificateFiles(final Map<String, Object> configMap, final String key,
            final boolean initial, final List<File> certificateIns) {
        // Null is passed as the value, so only a non-null result from the checker adds files;
        // otherwise the list keeps its current contents.
        String certificatesList = this.cc.checkString(configMap, key, null, initial);
        if (certificatesList == null) {
            return;
        }
        String[] files = certificatesList.split(",");
        for (String file : files) {
            certificateIns.add(new File(file));
            this.logger.debug("Added certificate file: '" + file + "'");
        }
    }

    /**
     * The list parameter receives passwords despite its name; entries are split on commas without
     * trimming, so a password cannot contain a comma.
     */
    private void getClientCertPasswords(final Map<String, Object> configMap, final boolean initial,
            final List<String> clientCertificateFiles) {
        String certificatePasswords = this.cc.checkString(configMap, "ClientCertificatePasswords", null,
                initial);
        if (certificatePasswords != null) {
            String[] passwords = certificatePasswords.split(",");
            for (String passwd : passwords) {
                clientCertificateFiles.add(passwd);
            }
        }
    }

    /**
     * Works out defaults for every tracked setting that is still null and applies them in one
     * follow-up update. It must run after the first updateConfiguration and before getters that
     * unbox these fields.
     */
    @Override
    public void checkConfig() throws AdminException {

        this.logger.debug("Running pre-flight configuration check...");

        // Collects only the missing settings, so values already configured are never overwritten
        // by this pass.
        Map<String, Object> newSettings = new HashMap<String, Object>();
        File currentPublicWebrootPath;

        // A random UUID string becomes the identifier when none was configured.
        if (this.xasId == null) {
            newSettings.put("XASId", UUID.randomUUID().toString());
        }

        // If runtimePath is also null, java.io.File treats the null parent as absent and the
        // result is the bare relative child path.
        if (this.mxClientSystemPath == null) {
            newSettings.put("MxClientSystemPath", new File(this.runtimePath, HandlerConstants.MXCLIENT_PATH));
        }

        // The derived webroot is kept in a local variable because the ImagePath default below must
        // build on it before the field itself is updated.
        if (this.publicWebrootPath == null) {
            currentPublicWebrootPath = new File(this.basePath, "web");
            newSettings.put("PublicWebrootPath", currentPublicWebrootPath);
        } else {
            currentPublicWebrootPath = this.publicWebrootPath;
        }

        // With BasePath /app and no PublicWebrootPath, this gives /app/web/img; with a configured
        // webroot /srv/web it gives /srv/web/img.
        if (this.imagePath == null) {
            newSettings.put("ImagePath", new File(currentPublicWebrootPath, imageUrl));
        }

        // Model resources are optional
        if (this.resourcesPath == null) {
            File currentResourcesPath = new File(this.basePath, "model/resources");
            // The default is offered only if the folder can be read; otherwise ResourcesPath stays
            // null.
            if (currentResourcesPath.canRead()) {
                newSettings.put("ResourcesPath", currentResourcesPath);
            }
        }

        if (this.tempPath == null) {
            File currentTempPath = new File(this.basePath, "data/tmp");
            // The temp folder default needs an existing, readable directory; if it is missing,
            // TempPath remains null after this pass.
            if (currentTempPath.isDirectory() && currentTempPath.canRead()) {
                newSettings.put("TempPath", currentTempPath);
            }
        }

        if (this.uploadedFilesPath == null) {
            // Unlike the temp and resources folders, this default is added without checking that
            // the folder exists.
            newSettings.put("UploadedFilesPath", new File(this.basePath, "data/files"));
        }

        if (this.useLDAPAuthentication == null) {
            newSettings.put("UseLDAPAuthentication", false);
        }

        if (this.enableGuestLogin == null) {
            newSettings.put("EnableGuestLogin", false);
        }

        // Default session timeout of 10 minutes
        Integer newSessionTimeout = this.sessionTimeout;
        // The local copy lets the interval default below use either the configured or the default
        // session timeout.
        if (this.sessionTimeout == null) {
            newSessionTimeout = 600000;
            newSettings.put("SessionTimeout", newSessionTimeout);
        }

        if (this.sessionValidationTimeout == null) {
            // Set to 30000 when unset, a value in the same units as the session timeout default
            // above.
            newSettings.put("SessionValidationTimeout", 30000);
        }

        if (this.clusterManagerActionInterval == null) {
            // Half the session timeout: 600000 gives 300000, and a configured 900000 gives 450000.
            newSettings.put("ClusterManagerActionInterval", (int) (newSessionTimeout / 2));
        }

        if (this.clusterManagerQueryTimeout == null) {
            // The default here is 30, a much smaller number than the other timeout defaults in
            // this method.
            newSettings.put("ClusterManagerQueryTimeout", (int) 30);
        }

        if (this.enableKeepAlive == null) {
            newSettings.put("EnableKeepAlive", true);
        }

        if (this.persistentSessions == null) {
            newSettings.put("PersistentSessions", true);
        }

        if (this.shouldTrackWebServiceUserLastLogin == null) {
            newSettings.put("TrackWebServiceUserLastLogin", true);
        }

        if (this.javaKeyStorePassword == null) {
            // Falls back to a fixed password string when none is configured.
            newSettings.put("JavaKeyStorePassword", "changeit");
        }

        if (this.csvExportBatchSize == null) {
            // Boxed as Long because CSVExportBatchSize is read through checkLong.
            newSettings.put("CSVExportBatchSize", new Long(5000));
        }

        // updateConfiguration runs again only if something was missing; with initial false, the
        // map it gets holds just the defaults collected above.
        if (newSettings.size() > 0) {

            this.logger.debug("Calling updateConfiguration again to set defaults for uninitialized parameters...");
            this.updateConfiguration(newSettings, false);
        }

    }

    @Override
    public String getXASId() {
        return this.xasId;
    }

    @Override
    public File getBasePath() {
        return this.basePath;
    }

    /**
     * Always "/", whatever the host operating system.
     */
    public String getFileSeparator() {
        return "/";
    }

    public String getNewLine() {
        return ConfigurationImpl.newLine;
    }

    @Override
    public File getPublicWebrootPath() {
        return this.publicWebrootPath;
    }

    public File getImagePath() {
        return this.imagePath;
    }

    @Override
    public File getResourcesPath() {
        return this.resourcesPath;
    }

    /**
     * Returns the same folder name that checkConfig appends to the webroot for the default
     * ImagePath.
     */
    public final String getImageUrl() {
        return ConfigurationImpl.imageUrl;
    }

    @Override
    public File getTempPath() {
        return this.tempPath;
    }

    @Deprecated
    public File getUploadedFilesPath() {
        return this.uploadedFilesPath;
    }

    public HashAlgorithmType getDefaultHashAlgorithm() {
        return this.defaultHashAlgorithm;
    }

    /**
     * Widens the Integer field to long; unboxing throws NullPointerException if no value has been
     * set yet.
     */
    @Override
    public long getClusterManagerActionInterval() {
        return this.clusterManagerActionInterval;
    }

    /**
     * Unboxes the field; after checkConfig it is at least the 600000 default.
     */
    @Override
    public int getSessionTimeout() {
        return this.sessionTimeout;
    }

    @Override
    public int getSessionValidationTimeout() {
        return this.sessionValidationTimeout;
    }

    public boolean isKeepAliveEnabled() {
        return this.enableKeepAlive;
    }

    public String getApplicationRootUrl() {
        return this.applicationRootUrl;
    }

    public String getIFrameUploadDomain() {
        return this.iFrameUploadDomain;
    }

    @Override
    public File getModelerFile() {
        return this.modelerFile;
    }

    @Override
    public boolean isInDevelopment() {
        return this.isInDevelopment;
    }

    @Override
    public File getRuntimePath() {
        return this.runtimePath;
    }

    @Deprecated
    public Boolean getReadCommittedSnapshot() {
        return this.readCommittedSnapshot;
    }

    @Deprecated
    public Integer getMaxThreadsPerDataStoreRequest() {
        return this.maxThreadsPerDataStoreRequest;
    }

    public Integer getClientQueryTimeout() {
        return this.clientQueryTimeout;
    }

    @Deprecated
    public Integer getLogMinDurationQuery() {
        return this.logMinDurationQuery;
    }

    @Deprecated
    public Boolean mustReturnOnlyNecessaryDDLCommands() {
        return this.returnOnlyNecessaryDDLCommands;
    }

    @Deprecated
    public void setReturnOnlyNecessaryDDLCommands(
            final boolean returnOnlyNecessaryDDLCommands) {
        this.returnOnlyNecessaryDDLCommands = returnOnlyNecessaryDDLCommands;
    }

    /**
     * Looks up the raw configured value for the name, then converts it using the data type that
     * the owner's model store declares for the constant.
     */
    public Object getConstantValue(final Object owner, final String name) {
        // The owner must be a LocalComponent; any other type throws ClassCastException here.
        LocalComponent component = (LocalComponent) owner;

        // Fails when no value was configured for the constant
        Object value = this.microflowConstants.get(name);
        if (value == null) {
            throw new DravivoRuntimeException("Could not find value for constant '" + name);
        }

        // The name is looked up in the component's store only after a configured value is found,
        // so an unconfigured name fails with the message above.
        ModelConstant constant = component.store().getConstant(name);

        DataType dataType = new DataType(component, constant.getDataType());

        // Only string constants may have an empty value
        if (dataType.getType() != IDataType.DataTypeEnum.String && value.toString().isEmpty()) {
            throw new DravivoRuntimeException("Constant '" + name + "' has no value.");
        }

        // The value is converted to a string first, so values of any type go through the same
        // string parsing.
        return dataType.parseValueFromString(value.toString());
    }

    /**
     * Resolves constants against the main component of the runtime singleton.
     */
    @Override
    public Object getConstantValue(final String name) {
        return getConstantValue(MxRuntimeImpl.getInstance().getMainComponent(), name);
    }

    @Override
    public ScheduledEventExecution getScheduledEventExecution() {
        return this.scheduledEventExecution;
    }

    /**
     * Returns the live set, so callers see events added by later updates.
     */
    @Override
    public Set<String> getMyScheduledEvents() {
        return this.myScheduledEvents;
    }

    /**
     * Tests for the key, so a constant mapped to null still counts as configured here even though
     * getConstantValue rejects it.
     */
    @Override
    public boolean hasMicroflowConstantConfig(final String constantName) {
        return this.microflowConstants.containsKey(constantName);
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
     * Unboxes the field, which checkConfig defaults to false.
     */
    public boolean getEnableGuestLogin() {
        return this.enableGuestLogin;
    }

    @Override
    public String getGuestUserRoleName() {
        return this.guestUserRoleName;
    }

    @Override
    public boolean enablePersistentSessions() {
        return this.persistentSessions;
    }

    @Override
    public File getMxClientSystemPath() {
        return this.mxClientSystemPath;
    }

    @Override
    public String getJavaKeyStorePassword() {
        return this.javaKeyStorePassword;
    }

    /**
     * Each call opens new streams, and the caller owns them and must close them.
     */
    @Override
    public List<InputStream> getCACertificates() throws FileNotFoundException {
        return openAll(this.caCertificateIns);
    }

    @Override
    public List<InputStream> getClientCertificates() throws FileNotFoundException {
        return openAll(this.clientCertificateIns);
    }

    /**
     * Opens a stream for each file; a missing file closes the streams already opened.
     */
    private static List<InputStream> openAll(final List<File> files) throws FileNotFoundException {
        // Sized to the file count, since each file gives one stream in order.
        List<InputStream> inputStreams = Lists.newArrayListWithCapacity(files.size());
        try {
            for (File certificateIn : files) {
                inputStreams.add(new FileInputStream(certificateIn));
            }
        } catch (FileNotFoundException e) {
            // Already-opened streams are closed before the exception is rethrown, so a missing
            // second file does not leave the first one open.
            closeStreams(inputStreams);
            throw e;
        }
        return inputStreams;
    }

    /**
     * Each close is tried separately, so one failure does not stop the remaining streams from
     * being closed.
     */
    private static void closeStreams(final List<InputStream> inputStreams) {
        for (InputStream inputStream : inputStreams) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // ignored, the original exception is rethrown
            }
        }
    }

    /**
     * Returns the live list, in the same order as the client certificate files.
     */
    @Override
    public List<String> getClientCertificatePasswords() {
        return this.clientCertificatePasswords;
    }

    /**
     * Builds a new map on each call from HttpConfiguration's service client certificates, keyed by
     * each certificate's identifier.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public Map<String, WebServiceCertificateInfo> getWebServiceCertificates() {
        List<ICertificateInfo> certs = HttpConfiguration.getInstance().getServiceClientCertificates();

        Map<String, WebServiceCertificateInfo> configs = Maps.newHashMapWithExpectedSize(certs.size());
        // If two certificates share an identifier, the later one replaces the earlier in the map.
        for (ICertificateInfo certificate : certs) {
            String key = certificate.getIdentifier();
            WebServiceCertificateInfo result = new WebServiceCertificateInfo(key, certificate.getCertificateFile(),
                    certificate.getPassword());
            configs.put(key, result);
        }
        // Callers get a read-only view; changes to it throw UnsupportedOperationException.
        return Collections.unmodifiableMap(configs);
    }

    /**
     * Unboxes the Long; checkConfig supplies 5000 when no value was given.
     */
    public long getCSVExportBatchSize() {
        return csvExportBatchSize;
    }

    public boolean shouldTrackWebServiceUserLastLogin() {
        return this.shouldTrackWebServiceUserLastLogin;
    }

    @Override
    public int getClusterManagerQueryTimeout() {
        return this.clusterManagerQueryTimeout;
    }

    /**
     * Throws NullPointerException unless setMxRuntimeConfiguration has been called first, as do
     * the other delegating getters below.
     */
    @Override
    public String getSessionIdCookieName() {
        return this.mxRuntimeConfiguration.sessionIdCookieName();
    }

    @Override
    public boolean isLocalFileSystemCleaningEnabled() {
        return this.mxRuntimeConfiguration.isLocalFileSystemCleaningEnabled();
    }

    @Override
    public int getLocalFileSystemCleaningTime() {
        return this.mxRuntimeConfiguration.localFileSystemCleaningTime();
    }

    public String getStorageService() {
        return this.mxRuntimeConfiguration.storageService();
    }

    /**
     * Must be called before any of the four delegating getters; replacing the instance changes
     * what they return from then on.
     */
    public void setMxRuntimeConfiguration(final MxRuntimeConfiguration mxRuntimeConfiguration) {
        this.mxRuntimeConfiguration = mxRuntimeConfiguration;
    }
}

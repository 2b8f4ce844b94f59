/*
 * Holds the runtime's configuration as typed fields filled from a flat key/value map.
 * updateConfiguration hands each known key and the field's current value to a ConfigValueChecker
 * and stores the result back, then loads microflow constants, the scheduled-event selection and
 * certificate lists. checkConfig must follow: it collects defaults for fields still null, throws
 * AdminException when required database settings are missing, feeds the defaults back through
 * updateConfiguration, and then builds the JDBCDataStoreConfiguration. Getters expose the fields,
 * and the cluster and storage getters delegate to an MxRuntimeConfiguration that
 * setMxRuntimeConfiguration must supply first.
 */
package com.dravivo.core.conf;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.configuration.ConfigurationRegistry;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.component.MxRuntime;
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

import scala.collection.JavaConversions;

/**
 * Not thread-aware: every field is plain and mutable, and updateConfiguration and checkConfig
 * rewrite many of them in sequence, so readers on other threads may see a half-applied update.
 */
public final class ConfigurationImpl implements Configuration {

	/**
	 * Platform line separator returned by getNewLine, unlike getFileSeparator, which is fixed.
	 */
	private static final String newLine = SystemUtils.LINE_SEPARATOR;
	/**
	 * Serves twice: as the relative URL from getImageUrl and as the subdirectory name under the
	 * webroot for the default ImagePath, e.g. webroot /app/web gives /app/web/img.
	 */
	private static final String imageUrl = "img";

	// Keys used in Configuration mapping

	private final static Set<String> CONFIGURATION_PARAMETERS = Sets.newHashSet("XASId", "DTAPMode",
		"RuntimePath", "MxClientSystemPath", "BasePath", "PublicWebrootPath", "ImagePath", "ResourcesPath",
		"BuiltInDatabasePath", "TempPath", "ModelerFile", "UseLDAPAuthentication", 
		"ApplicationRootUrl", "IFrameUploadDomain", "HashAlgorithm", "ClusterManagerActionInterval", "ClusterManagerQueryTimeout", 
		"SessionTimeout", "EnableKeepAlive", "DatabaseType", "DatabaseJdbcUrl", "DatabaseHost", "DatabaseName", "DatabaseUseSsl", 
		"OracleServiceName", "DatabaseUserName", "DatabasePassword", "DatabaseUseIntegratedSecurity", "ReturnOnlyNecessaryDDLCommands", 
		"ReadCommittedSnapshot", "MaxThreadsPerDataStoreRequest", "ClientQueryTimeout", "LogMinDurationQuery", 
		"ConnectionPoolingMaxWait", "ConnectionPoolingMaxActive", "ConnectionPoolingMaxIdle", "ConnectionPoolingMinIdle", 
		"ConnectionPoolingTimeBetweenEvictionRunsMillis", "ConnectionPoolingSoftMinEvictableIdleTimeMillis", "ConnectionPoolingNumTestsPerEvictionRun", 
		"AdminUserRoleName", "AdminUserName", "EnableGuestLogin", "GuestUserRoleName", "TrackWebServiceUserLastLogin" ,"PersistentSessions", "CSVExportBatchSize",
		"MicroflowConstants", "ScheduledEventExecution", "MyScheduledEvents", 
		"JavaKeyStorePassword", "CACertificates", "ClientCertificates", "ClientCertificatePasswords", "WebServiceClientCertificates");

	/**
	 * Grows across updates: names are added and never removed, and the Set drops duplicates when
	 * the same list is parsed again.
	 */
	private final Set<String> myScheduledEvents = Sets.newHashSet();
	/**
	 * Filled by putAll, so a later update adds or overwrites constants but never removes one.
	 */
	private final Map<String, Object> microflowConstants = Maps.newHashMap();

    private final ILogNode logger;
    /**
     * Index-aligned with clientCertificatePasswords below: the file at position i is paired with
     * the password at position i, as getWebServiceCertificates relies on.
     */
    private final List<File> caCertificateFiles = Lists.newArrayList();
    private final List<File> clientCertificateFiles = Lists.newArrayList();
    private final List<String> clientCertificatePasswords = Lists.newArrayList();
    /**
     * Keyed by web service name; each entry pairs a file from clientCertificateFiles with the
     * password at the same index.
     */
    private final Map<String, WebServiceCertificateInfo> webServiceCertificates = Maps.newHashMap();
    /**
     * Shared checker that every check* call in updateConfiguration and in
     * ConfigurationSetting.checkValue goes through; it is given the same log node as this class.
     */
    private final ConfigValueChecker cc;

	/**
	 * Legacy settings keyed by name; only these are refreshed by the loop at the end of
	 * updateConfiguration.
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
    private File builtInDatabasePath;
    private File tempPath;
    private File uploadedFilesPath; // Deprecated parameter
    private Boolean useLDAPAuthentication;
    private String applicationRootUrl;
    private String iFrameUploadDomain;
    private HashAlgorithmType defaultHashAlgorithm;
    private Integer clusterManagerActionInterval;
    private Integer sessionTimeout;
    private Boolean enableKeepAlive;
    private String databaseType;
    private String databaseJdbcUrl;
    private String databaseHost;
    private String databaseName;
    private Boolean databaseUseSsl;
    private String oracleServiceName;
    private String databaseUserName;
    private String databasePassword;
    private Boolean databaseUseIntegratedSecurity;
    private Boolean returnOnlyNecessaryDDLCommands;
    private Boolean readCommittedSnapshot;
    private Integer maxThreadsPerDataStoreRequest;
    private Integer clientQueryTimeout;
    private Integer logMinDurationQuery;
    private Long connectionPoolingMaxWait;
    private Integer connectionPoolingMaxActive;
    private Integer connectionPoolingMaxIdle;
    private Integer connectionPoolingMinIdle;
    private Long connectionPoolingTimeBetweenEvictionRunsMillis;
    private Long connectionPoolingSoftMinEvictableIdleTimeMillis;
    private Integer connectionPoolingNumTestsPerEvictionRun;
    private JDBCDataStoreConfiguration dataStoreConfiguration;
    /**
     * Starts as NONE, so a config without ScheduledEventExecution schedules nothing.
     */
    private ScheduledEventExecution scheduledEventExecution = ScheduledEventExecution.NONE;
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
     * Not set by updateConfiguration; it stays null until setMxRuntimeConfiguration is called, and
     * isClustered and the storage getters dereference it.
     */
    private MxRuntimeConfiguration mxRuntimeConfiguration;

    public ConfigurationImpl(ILogManager logManager, ConfigurationRegistry registry) {
        logger = logManager.getLogNode("Configuration");
        logger.debug("Configuration object created");

        cc = new ConfigValueChecker(logger);

        // Announces the parameter names to the registry as an immutable Scala set converted from
        // the Java set above.
        registry.registerConfigurationParams(JavaConversions.asScalaSet(CONFIGURATION_PARAMETERS).toSet());
    }

	@Override
    @Deprecated
	public void registerConfigurationSetting(String configSetting, String defaultValue) {
		// Re-registering a name replaces the earlier ConfigurationSetting, discarding any value
		// set on it.
		settings.put(configSetting, new ConfigurationSetting(configSetting, defaultValue));
	}

	@Override
    @Deprecated
	public String getValue(String configSetting) {
		// Returns null for a name that was never registered, the same as for a registered setting
		// whose value is null.
		return settings.containsKey(configSetting) ? settings.get(configSetting).getValue()
			: null;
	}

	@Override
    @Deprecated
	public void setValue(String configSetting, String configValue) {
		// Names that were never registered are ignored silently rather than created.
		if (settings.containsKey(configSetting)) {
			settings.get(configSetting).setValue(configValue);
		}
	} 

	@Override
	@Deprecated
	public void updateConfiguration(JSONObject json, boolean validateAlways) throws JSONException{
		// Copies only top-level keys; nested values stay as json.get returned them (JSONObject,
		// JSONArray) and are not turned into Maps before reaching the checker.
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		Iterator<?> keys = json.keys();
		while (keys.hasNext()){
			String key = (String) keys.next();
			Object value = json.get(key);
			jsonMap.put(key, value);
		}
		updateConfiguration(jsonMap, validateAlways);
	}

	@Override
	public void updateConfiguration(Map<String, Object> config, boolean validateAlways){
		// Each line below passes the key and the field's current value to the checker and assigns
		// the result to the field; checkConfig reuses this method with a map holding only its
		// defaulted keys.
		logger.debug("Running updateConfiguration (" + config.size() + " items to process)");
		
		// Order matters for checkConfig: the path defaults it derives read runtimePath and
		// basePath set in this pass.
		xasId = cc.checkString(config, "XASId", xasId, validateAlways);
		isInDevelopment = cc.checkDevelopmentMode(config, "DTAPMode", isInDevelopment, validateAlways);
		runtimePath = cc.checkDirectory(config, "RuntimePath", runtimePath, false, validateAlways);
		mxClientSystemPath = cc.checkDirectory(config, "MxClientSystemPath", mxClientSystemPath, false, validateAlways);
		basePath = cc.checkDirectory(config, "BasePath", basePath, false, validateAlways);
		// Made absolute straight away, so every default path that checkConfig builds under
		// basePath is absolute too, e.g. "." under working directory /srv becomes /srv/.
		if(basePath!=null) {
			basePath = basePath.getAbsoluteFile();
		}
		publicWebrootPath = cc.checkDirectory(config, "PublicWebrootPath", publicWebrootPath, false, validateAlways);
		imagePath = cc.checkDirectory(config, "ImagePath", imagePath, true, validateAlways);
		resourcesPath = cc.checkDirectory(config, "ResourcesPath", resourcesPath, false, validateAlways);
		builtInDatabasePath = cc.checkDirectory(config, "BuiltInDatabasePath", builtInDatabasePath, true, validateAlways);
		tempPath = cc.checkDirectory(config, "TempPath", tempPath, true, validateAlways);
		// Read although the key is not in CONFIGURATION_PARAMETERS; checkConfig supplies a default
		// under basePath/data/files.
		uploadedFilesPath = cc.checkDirectory(config, "UploadedFilesPath", uploadedFilesPath, true, validateAlways);
		modelerFile = cc.checkFile(config, "ModelerFile", modelerFile, false, validateAlways);
		useLDAPAuthentication = cc.checkBoolean(config, "UseLDAPAuthentication", useLDAPAuthentication, validateAlways);
		applicationRootUrl = cc.checkString(config, "ApplicationRootUrl", applicationRootUrl, validateAlways);
		iFrameUploadDomain = cc.checkString(config, "IFrameUploadDomain", iFrameUploadDomain, validateAlways);
		defaultHashAlgorithm = cc.checkHashAlgorithm(config, "HashAlgorithm", defaultHashAlgorithm, validateAlways);
		clusterManagerActionInterval = cc.checkInteger(config, "ClusterManagerActionInterval", clusterManagerActionInterval, validateAlways);
		clusterManagerQueryTimeout = cc.checkInteger(config, "ClusterManagerQueryTimeout", clusterManagerQueryTimeout, validateAlways);
		sessionTimeout = cc.checkInteger(config, "SessionTimeout", sessionTimeout, validateAlways);
		enableKeepAlive = cc.checkBoolean(config, "EnableKeepAlive", enableKeepAlive, validateAlways);
		databaseType = cc.checkString(config, "DatabaseType", databaseType, validateAlways);
		databaseJdbcUrl = cc.checkString(config, "DatabaseJdbcUrl", databaseJdbcUrl, validateAlways);
		databaseHost = cc.checkString(config, "DatabaseHost", databaseHost, validateAlways);
		databaseName = cc.checkString(config, "DatabaseName", databaseName, validateAlways);
		databaseUseSsl = cc.checkBoolean(config, "DatabaseUseSsl", databaseUseSsl, validateAlways);
		oracleServiceName = cc.checkString(config, "OracleServiceName", oracleServiceName, validateAlways);
		databaseUserName = cc.checkString(config, "DatabaseUserName", databaseUserName, validateAlways);
		databasePassword = cc.checkString(config, "DatabasePassword", databasePassword, validateAlways);
		databaseUseIntegratedSecurity = cc.checkBoolean(config, "DatabaseUseIntegratedSecurity", databaseUseIntegratedSecurity, validateAlways);
		returnOnlyNecessaryDDLCommands = cc.checkBoolean(config, "ReturnOnlyNecessaryDDLCommands", returnOnlyNecessaryDDLCommands, validateAlways);
		readCommittedSnapshot = cc.checkBoolean(config, "ReadCommittedSnapshot", readCommittedSnapshot, validateAlways);
		maxThreadsPerDataStoreRequest= cc.checkInteger(config, "MaxThreadsPerDataStoreRequest", maxThreadsPerDataStoreRequest, validateAlways);
		clientQueryTimeout = cc.checkInteger(config, "ClientQueryTimeout", clientQueryTimeout, validateAlways);
		logMinDurationQuery = cc.checkInteger(config, "LogMinDurationQuery", logMinDurationQuery, validateAlways);
		connectionPoolingMaxWait = cc.checkLong(config, "ConnectionPoolingMaxWait", connectionPoolingMaxWait, validateAlways);
		connectionPoolingMaxActive = cc.checkInteger(config, "ConnectionPoolingMaxActive", connectionPoolingMaxActive, validateAlways);
		connectionPoolingMaxIdle = cc.checkInteger(config, "ConnectionPoolingMaxIdle", connectionPoolingMaxIdle, validateAlways);
		connectionPoolingMinIdle = cc.checkInteger(config, "ConnectionPoolingMinIdle", connectionPoolingMinIdle, validateAlways);
		connectionPoolingTimeBetweenEvictionRunsMillis = cc.checkLong(config, "ConnectionPoolingTimeBetweenEvictionRunsMillis", connectionPoolingTimeBetweenEvictionRunsMillis, validateAlways);
		connectionPoolingSoftMinEvictableIdleTimeMillis = cc.checkLong(config, "ConnectionPoolingSoftMinEvictableIdleTimeMillis", connectionPoolingSoftMinEvictableIdleTimeMillis, validateAlways);
		connectionPoolingNumTestsPerEvictionRun = cc.checkInteger(config, "ConnectionPoolingNumTestsPerEvictionRun", connectionPoolingNumTestsPerEvictionRun, validateAlways);
		adminUserRoleName = cc.checkString(config, "AdminUserRoleName", adminUserRoleName, validateAlways);
		adminUserName = cc.checkString(config, "AdminUserName", adminUserName, validateAlways);
		enableGuestLogin = cc.checkBoolean(config, "EnableGuestLogin", enableGuestLogin, validateAlways);
		guestUserRoleName = cc.checkString(config, "GuestUserRoleName", guestUserRoleName, validateAlways);
		shouldTrackWebServiceUserLastLogin = cc.checkBoolean(config, "TrackWebServiceUserLastLogin", shouldTrackWebServiceUserLastLogin, validateAlways);
		persistentSessions = cc.checkBoolean(config, "PersistentSessions", persistentSessions, validateAlways);
		csvExportBatchSize = cc.checkLong(config, "CSVExportBatchSize", csvExportBatchSize, validateAlways);

		// These three run after the scalar fields; processCertificatesConfiguration may throw,
		// leaving the fields above already updated.
		processMicroflowConstantsConfiguration(config, validateAlways);
		processScheduledEventsConfiguration(config, validateAlways);
		processCertificatesConfiguration(config, validateAlways);

		// update the additional settings; only settings registered through registerConfigurationSetting are updated
		for (ConfigurationSetting configurationSetting : settings.values()) {
			// Runs last, with the same checker and flag, so legacy settings see the same map as
			// the built-in keys.
			configurationSetting.checkValue(config, cc, validateAlways);
		}
	}

	private void processMicroflowConstantsConfiguration(Map<String, Object> config, boolean validateAlways) {
		
		// An empty map is passed as the current value, so this call has no earlier constants to
		// fall back on; the accumulated field keeps them instead.
		final Map<String, Object> tempConfig = cc.checkMap(config, "MicroflowConstants", new HashMap<String, Object>(), validateAlways);
		
		microflowConstants.putAll(tempConfig);
	}

	private void processScheduledEventsConfiguration(Map<String, Object> config, boolean validateAlways) {

		// The current mode's name is the fallback text; matching is case-insensitive, and text
		// that matches no mode leaves scheduledEventExecution unchanged.
		String scheduledEventExecutionSetting = cc.checkString(config, "ScheduledEventExecution", scheduledEventExecution.toString(), validateAlways);

		if (String.valueOf(ScheduledEventExecution.ALL).equalsIgnoreCase(scheduledEventExecutionSetting))
			scheduledEventExecution = ScheduledEventExecution.ALL;
		else if (String.valueOf(ScheduledEventExecution.NONE).equalsIgnoreCase(scheduledEventExecutionSetting)) 
			scheduledEventExecution = ScheduledEventExecution.NONE;
		else if (String.valueOf(ScheduledEventExecution.SPECIFIED).equalsIgnoreCase(scheduledEventExecutionSetting))
			scheduledEventExecution = ScheduledEventExecution.SPECIFIED;

		// For SPECIFIED, the fallback list is the current set joined by commas, so a later update
		// without MyScheduledEvents re-adds the same names, which the Set ignores.
		if (ScheduledEventExecution.SPECIFIED.equals(scheduledEventExecution)){
			String myScheduledEventsList = cc.checkString(config, "MyScheduledEvents", Joiner.on(",").join(myScheduledEvents), validateAlways);
			// An empty list is logged as an error but does not throw; the mode stays SPECIFIED
			// with no events added.
			if(myScheduledEventsList == null || "".equals(myScheduledEventsList)){
				logger.error("No scheduled events specified in configuration, although 'ScheduledEventExecution' is set to SPECIFIED, no events are scheduled.");
				return;
			}
			// Splits on commas and trims each entry, e.g. "Nightly, Hourly" gives "Nightly" and
			// "Hourly".
			String[] myScheduledEventsSplit = myScheduledEventsList.split(",");
			for (String event : myScheduledEventsSplit){
				myScheduledEvents.add(event.trim());
			}
		}
	}

	/**
	 * Any failure here, including the DravivoRuntimeException thrown below, is rewrapped in a new
	 * DravivoRuntimeException by the catch.
	 */
	private void processCertificatesConfiguration(Map<String, Object> config, boolean validateAlways) {
		try {
			javaKeyStorePassword = cc.checkString(config, "JavaKeyStorePassword", javaKeyStorePassword, validateAlways);
			
			// Both lists are appended to, not cleared, so entries from earlier updates stay in
			// place.
			getCertificateFiles(config, "CACertificates", validateAlways, caCertificateFiles);
			
			getCertificateFiles(config, "ClientCertificates", validateAlways, clientCertificateFiles);
			
			getClientCertPasswords(config, validateAlways, clientCertificatePasswords);
			
			// Enforces the index pairing between files and passwords: "a.pfx,b.pfx" with only "p1"
			// fails here before any web service is mapped.
			if (clientCertificatePasswords.size() != clientCertificateFiles.size())
				throw new DravivoRuntimeException("The amount of client certificate passwords does not match the amount of client certificates.");
			
			// Must come after the two client lists are filled, because it looks certificates up in
			// them by index.
			getWebServiceCertificates(config, validateAlways, webServiceCertificates, clientCertificateFiles, clientCertificatePasswords);
		} catch (Exception ex) {
			throw new DravivoRuntimeException(ex);
		}
	}

	private void getCertificateFiles(Map<String, Object> config, String parameterName, boolean validateAlways, List<File> files) {
		// Passes null as the current value, so a null result means nothing to add and the method
		// returns without touching the list.
		String certs = cc.checkString(config, parameterName, null, validateAlways);
		
		if (certs == null)
			return;
		
		// Entries are not trimmed, so "a.pfx, b.pfx" stores a File named " b.pfx" with the leading
		// space.
		for (String certFileLocation : certs.split(",")){
			files.add(new File(certFileLocation));
			logger.debug("Added certificate file: " + "'" + certFileLocation + "'");
		}
	}

	private void getClientCertPasswords(Map<String, Object> config, boolean validateAlways, List<String> clientCertificatePasswords) {
		String clientCertPasswordList = cc.checkString(config, "ClientCertificatePasswords", null, validateAlways);
		if (clientCertPasswordList != null){
			// Split on commas without trimming, so spaces around a password become part of it.
			for (String password : clientCertPasswordList.split(","))
				clientCertificatePasswords.add(password);
		}
	}

	private void getWebServiceCertificates(Map<String, Object> config, boolean validateAlways, Map<String, WebServiceCertificateInfo> webServiceCertificates, 
		List<File> clientCertificateFiles, List<String> clientCertificatePasswords) {
		// An empty map is passed as the current value, so an update without this key leaves the
		// existing mappings as they are.
		Map<String, Object> webServiceClientCertificatesMap = cc.checkMap(config, "WebServiceClientCertificates", new HashMap<String, Object>(), validateAlways);
		
		if (webServiceClientCertificatesMap == null)
			return;
		
		for (Map.Entry<String,Object> wsCertEntry : webServiceClientCertificatesMap.entrySet()) { 
			String wsName = wsCertEntry.getKey();
			// The cast requires each value to be a String; another type throws ClassCastException,
			// which the caller rewraps.
			String certificateLocation = (String)wsCertEntry.getValue();
			
			if (certificateLocation == null || certificateLocation.isEmpty())
				throw new DravivoRuntimeException("No certificate file path given for web service " + wsName);
			
			File certFile = new File(certificateLocation);
			// File.equals compares path text, so the location must be spelled as in
			// ClientCertificates: with "a.pfx,b.pfx" and a location of "b.pfx" the index is 1 and
			// password 1 is used, while "./b.pfx" gives -1.
			int certIndex = clientCertificateFiles.indexOf(certFile);
			
			if (certIndex == -1)
				throw new DravivoRuntimeException("There is no client certificate configured with file location " + 
					certFile.getAbsolutePath() + ", needed for web service " + wsName);
			
			String password = clientCertificatePasswords.get(certIndex);
			
			WebServiceCertificateInfo certData = new WebServiceCertificateInfo(wsName, certFile, password);
			// A service listed twice in the map cannot occur, but a later update with the same
			// name replaces the earlier entry.
			webServiceCertificates.put(wsName, certData);
		}
	}

	/**
	 * Call after the first updateConfiguration: it reads the fields set there, fills gaps and then
	 * builds the data-store configuration that getDataStoreConfiguration returns.
	 */
	@Override
	public void checkConfig() throws AdminException {
		logger.debug("Running pre-flight configuration check...");
		// Collects defaults for null fields; they are applied together at the end, so each default
		// is still checked through updateConfiguration like a configured value.
		Map<String, Object> initializedParams = new HashMap<String, Object>();

        // A missing XASId gets a fresh random UUID on each checkConfig call that finds it null.
        if (xasId == null) {
            initializedParams.put("XASId", UUID.randomUUID().toString());
        }
		File useWebserverPath;
		Integer returnedSessionTimeout;
		if (mxClientSystemPath == null) {
			// If runtimePath is also null, File(null, child) resolves to a path relative to the
			// working directory.
			initializedParams.put("MxClientSystemPath", new File(runtimePath, "mxclientsystem"));
		}
		if (publicWebrootPath == null) {
			// The effective webroot is kept in useWebserverPath so the ImagePath default below
			// follows a configured PublicWebrootPath, e.g. /srv/www gives /srv/www/img.
			useWebserverPath = new File(basePath, "web");
			initializedParams.put("PublicWebrootPath", useWebserverPath);
		} else {
			useWebserverPath = publicWebrootPath;
		}
		if (imagePath == null) {
			initializedParams.put("ImagePath", new File(useWebserverPath, imageUrl));
		}
		if (resourcesPath == null) {
			File potentialResourcesPath = new File(basePath, "model/resources");
			// Only offered when readable; otherwise ResourcesPath stays null after the check.
			if (potentialResourcesPath.canRead()) {
				initializedParams.put("ResourcesPath", potentialResourcesPath);
			}
		}
		// Only HSQLDB gets a built-in database path default; other database types leave it null.
		if(DBMSType.HSQLDB.name().equalsIgnoreCase(databaseType) && builtInDatabasePath == null){
			initializedParams.put("BuiltInDatabasePath", new File(basePath, "data/database"));
		}
		if (tempPath == null) {
			File potentialTempPath = new File(basePath, "data/tmp");
			// Offered only if it exists as a readable directory; otherwise TempPath stays null.
			if (potentialTempPath.isDirectory() && potentialTempPath.canRead()) {
				initializedParams.put("TempPath", potentialTempPath);
			}
		}
		if (uploadedFilesPath == null) {
			initializedParams.put("UploadedFilesPath", new File(basePath, "data/files"));
		}

		if (useLDAPAuthentication == null) {
			initializedParams.put("UseLDAPAuthentication", false);
		}
		
		// The default is in milliseconds: 10 * 60 * 1000 = 600000.
		if (sessionTimeout == null) {
			returnedSessionTimeout = Integer.valueOf(10 * 60 * 1000); // 10 minutes
			initializedParams.put("SessionTimeout", returnedSessionTimeout);
		} else {
			returnedSessionTimeout = sessionTimeout;
		}
		// Defaults to half the session timeout, hence computed after it: 600000 gives 300000, and
		// a configured 1800000 gives 900000.
		if (clusterManagerActionInterval == null) {
			initializedParams.put("ClusterManagerActionInterval", returnedSessionTimeout/2);
		}
		if (clusterManagerQueryTimeout == null) {
			initializedParams.put("ClusterManagerQueryTimeout", 30);
		}
		if (enableKeepAlive == null) {
			initializedParams.put("EnableKeepAlive", true);
		}
		// The checks from here throw before the defaults are applied, so a failing config keeps
		// none of them.
		if (databaseType == null) {
			throw new AdminException("DatabaseType has no value");
		}
		// Every type but HSQLDB needs a JDBC URL or a host.
		if (!"HSQLDB".equalsIgnoreCase(databaseType) && (databaseJdbcUrl == null || databaseJdbcUrl.isEmpty())
				&& (databaseHost == null || databaseHost.isEmpty())) {
			throw new AdminException("DatabaseJdbcUrl or DatabaseHost has no value");
		}
		// Credentials are required only when no JDBC URL is given and the type is not SQL Server
		// with integrated security enabled; a null databaseUseIntegratedSecurity counts as
		// disabled.
		if (!"HSQLDB".equalsIgnoreCase(databaseType) && (databaseJdbcUrl == null || databaseJdbcUrl.isEmpty())
				&& !(databaseType.toUpperCase().startsWith("SQLSERVER") && databaseUseIntegratedSecurity != null && databaseUseIntegratedSecurity)) {
			if (databaseUserName == null) {
				throw new AdminException("DatabaseUserName has no value");
			}
			if (databasePassword == null) {
				throw new AdminException("DatabasePassword has no value");
			}
		}
		// Applies to HSQLDB as well: either a JDBC URL or a database name must be present.
		if ((databaseJdbcUrl == null || databaseJdbcUrl.isEmpty()) && (databaseName == null || databaseName.isEmpty())) {
			throw new AdminException("DatabaseJdbcUrl or DatabaseName has no value");
		}
		if (databaseUseSsl == null) {
			initializedParams.put("DatabaseUseSsl", false);
		}
		if (connectionPoolingMaxWait == null) {
			initializedParams.put("ConnectionPoolingMaxWait", new Long(10000));
		}
		if (connectionPoolingMaxActive == null) {
			initializedParams.put("ConnectionPoolingMaxActive", new Integer(50));
		}
		if (connectionPoolingMaxIdle == null) {
			initializedParams.put("ConnectionPoolingMaxIdle", new Integer(50));
		}
		if (connectionPoolingMinIdle == null) {
			initializedParams.put("ConnectionPoolingMinIdle", new Integer(0));
		}
		if (connectionPoolingTimeBetweenEvictionRunsMillis == null) {
			initializedParams.put("ConnectionPoolingTimeBetweenEvictionRunsMillis", new Long(300000)); // 5 minutes
		}
		if (connectionPoolingSoftMinEvictableIdleTimeMillis == null) {
			initializedParams.put("ConnectionPoolingSoftMinEvictableIdleTimeMillis", new Long(300000)); // 5 minutes
		}
		if (connectionPoolingNumTestsPerEvictionRun == null) {
			initializedParams.put("ConnectionPoolingNumTestsPerEvictionRun", new Integer(-3));
		}

        if (persistentSessions == null) {
            initializedParams.put("PersistentSessions", false);
        }
        if (shouldTrackWebServiceUserLastLogin == null) {
            initializedParams.put("TrackWebServiceUserLastLogin", true);
        }

        // A fixed default keystore password is supplied when none is configured.
        if (javaKeyStorePassword == null) {
            initializedParams.put("JavaKeyStorePassword", "changeit");
        }

		if (csvExportBatchSize == null){
			initializedParams.put("CSVExportBatchSize", new Long(5000));
		}

		// if any of the settings have not been initialized, call updateConfiguration for these values
		if (initializedParams.size() > 0) {
			logger.debug("Calling updateConfiguration again to set defaults for uninitialized parameters...");
			// validateAlways is false for this pass; the fields whose keys are absent from
			// initializedParams are passed their current values as before.
			updateConfiguration(initializedParams, false);
		}

		// now that we have a valid config, set up the Connection Bus
		initializeConnectionBusProperties();
	}
	
	/**
	 * Precedence: a non-empty JDBC URL, then for Oracle host and user joined by '/', e.g.
	 * "db1/app", else the database name; databaseType must be non-null, which checkConfig ensures
	 * before calling this.
	 */
	private String getDatabaseIdentifier() {
		if (databaseJdbcUrl != null && !databaseJdbcUrl.isEmpty()) {
			return databaseJdbcUrl;
		}
		if (DBMSType.ORACLE.name().equals(databaseType.toUpperCase())) {
			return databaseHost + '/' + databaseUserName;
		}
		return databaseName;
	}

	/**
	 * Maps databaseType case-insensitively to a DBMSType, picks the credentials for that type,
	 * adds type-specific and pool properties, and stores the result in dataStoreConfiguration.
	 */
	private void initializeConnectionBusProperties() throws AdminException {
		logger.debug("Checking ConnectionBus configuration...");
		DBMSType dbmsType = null;
		String username = null;
		String password = null;
		Map<String, Object> connectionPoolingProperties = Maps.newHashMap();
		if (databaseType == null) {
            throw new AdminException("No valid JDBC driver configured.");
        } else {
			if (DBMSType.MYSQL.name().equals(databaseType.toUpperCase())) {
				dbmsType = DBMSType.MYSQL;
				username = databaseUserName;
				password = databasePassword;
			} else if (DBMSType.POSTGRESQL.name().equals(databaseType.toUpperCase())) {
				dbmsType = DBMSType.POSTGRESQL;
				username = databaseUserName;
				password = databasePassword;
			} else if (DBMSType.SQLSERVER.name().equals(databaseType.toUpperCase())) {
				dbmsType = DBMSType.SQLSERVER;
				// Stored as the text "true" or "false"; a null setting becomes "false".
				connectionPoolingProperties.put("integratedSecurity", databaseUseIntegratedSecurity != null ? databaseUseIntegratedSecurity.toString() : "false");
				if (databaseUseIntegratedSecurity != null && databaseUseIntegratedSecurity) {
					// With integrated security the user and password are empty strings, matching
					// the credential check in checkConfig that skips this case.
					username = "";
					password = "";
				} else {
					username = databaseUserName;
					password = databasePassword;
				}
			} else if (DBMSType.ORACLE.name().equals(databaseType.toUpperCase())) {
				dbmsType = DBMSType.ORACLE;
				username = databaseUserName;
				password = databasePassword;
				connectionPoolingProperties.put("driverType", "thin");
				if (oracleServiceName != null) {
					connectionPoolingProperties.put("oracleServiceName", oracleServiceName);
				}
			} else if (DBMSType.DB2.name().equals(databaseType.toUpperCase())) {
				dbmsType = DBMSType.DB2;
				username = databaseUserName;
				password = databasePassword;
			} else if (DBMSType.HSQLDB.name().equals(databaseType.toUpperCase())) {
				dbmsType = DBMSType.HSQLDB;
				// HSQLDB always uses the fixed user SA with an empty password, ignoring
				// DatabaseUserName and DatabasePassword.
				username = "SA";
				password = "";
				// Null when checkConfig's HSQLDB default was not applied and no
				// BuiltInDatabasePath was configured.
				connectionPoolingProperties.put("builtInDatabasePath", builtInDatabasePath); // BuiltInDatabasePath should be available
			} else {
				// A type accepted by checkConfig but not listed here, such as a spelling that only
				// starts with SQLSERVER, fails at this point.
				throw new AdminException("No valid database type: '" + databaseType + "'. Use MYSQL, POSTGRESQL, SQLSERVER, ORACLE, DB2 or HSQLDB.");
			}
		}
		// These are null when checkConfig has not run, since the defaults come from its second
		// update pass.
		connectionPoolingProperties.put("ConnectionPoolingMaxWait", connectionPoolingMaxWait);
		connectionPoolingProperties.put("ConnectionPoolingMaxActive", connectionPoolingMaxActive);
		connectionPoolingProperties.put("ConnectionPoolingMaxIdle", connectionPoolingMaxIdle);
		connectionPoolingProperties.put("ConnectionPoolingMinIdle", connectionPoolingMinIdle);
		connectionPoolingProperties.put("ConnectionPoolingTimeBetweenEvictionRunsMillis", connectionPoolingTimeBetweenEvictionRunsMillis);
		connectionPoolingProperties.put("ConnectionPoolingSoftMinEvictableIdleTimeMillis", connectionPoolingSoftMinEvictableIdleTimeMillis);
		connectionPoolingProperties.put("ConnectionPoolingNumTestsPerEvictionRun", connectionPoolingNumTestsPerEvictionRun);

		
		// Pool values are copied by key name into the properties map, next to the type-specific
		// entries above.
		// No driver class is configured: the JDBC driver is found by the URL.
		dataStoreConfiguration = new JDBCDataStoreConfiguration(getDatabaseIdentifier(), dbmsType,
				databaseJdbcUrl, null, databaseHost, databaseName,
				username, password,
				databaseUseSsl, connectionPoolingProperties);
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
		// Always "/" whatever the platform, unlike getNewLine.
		return "/";
	}

	@Override
	public String getNewLine() {
		return newLine;
	}
	@Override
	public File getPublicWebrootPath() {

		// Null until checkConfig applies the basePath/web default, unless configured.
		return publicWebrootPath;
	}
	
	@Override
	public  JDBCDataStoreConfiguration getDataStoreConfiguration() {
		// Null until checkConfig has completed successfully.
		return dataStoreConfiguration;
	}
	
	@Override
	public  File getImagePath() {
		return imagePath;
	}
	@Override
	public  File getResourcesPath() {
		return resourcesPath;
	}
	@Override
    public final String getImageUrl() {
        return imageUrl;
    }
	
	@Override
    public final File getBuiltInDatabasePath() {
		return builtInDatabasePath;
	}

	@Override
	public File getTempPath() {
		return tempPath;
	}

	@Override
	@Deprecated
    public File getUploadedFilesPath() {
		return uploadedFilesPath;
	}

	@Override
    public final HashAlgorithmType getDefaultHashAlgorithm() {
		return defaultHashAlgorithm;
	}

	@Override
	public long getClusterManagerActionInterval() {
		// Unboxes the Integer, so it needs checkConfig's default or a configured value.
		return clusterManagerActionInterval;
	}

	@Override
	public int getSessionTimeout() {
		// Unboxes; checkConfig supplies 600000 ms when none is configured.
		return sessionTimeout;
	}
	
	@Override
	public boolean isKeepAliveEnabled() {
		// Unboxes; checkConfig defaults it to true.
		return enableKeepAlive;
	}

	@Override
	@Deprecated
    public boolean useLDAPAuthentication() {
		// Unboxes; checkConfig defaults it to false.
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
	public boolean isInDevelopment() {
		return isInDevelopment;
	}

	@Override
	public File getRuntimePath() {
		return runtimePath;
	}
	
	@Override
	public String getDatabaseName() {
		return databaseName;
	}
	
	@Override
	public Boolean getReadCommittedSnapshot() {
		// Returned boxed and may be null, since checkConfig supplies no default for it.
		return readCommittedSnapshot;
	}
	
	@Override
	public Integer getMaxThreadsPerDataStoreRequest() {
	    return maxThreadsPerDataStoreRequest;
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
		// May be null when neither configured nor set through the setter below.
		return returnOnlyNecessaryDDLCommands;
	}
	
	@Override
	public void setReturnOnlyNecessaryDDLCommands(boolean returnOnlyNecessaryDDLCommands) {
		// Overrides the configured value; a later updateConfiguration hands this value to the
		// checker as the current one.
		this.returnOnlyNecessaryDDLCommands = returnOnlyNecessaryDDLCommands;
	}

	@Override
	public Object getConstantValue(LocalComponent component, String qualifiedName) {
		// get raw value from configuration
		final Object objValue = microflowConstants.get(qualifiedName);
		// Check if the value for this id exists
		if (objValue == null) {
			// A key mapped to null is treated the same as a missing key, because get returns null
			// for both.
			throw new DravivoRuntimeException("Could not find value for constant '" + qualifiedName);
		}
		// retrieve constant meta data to obtain the value type
		final ModelConstant constant = component.store().getConstant(qualifiedName);
		// The stored value is untyped; the constant's model definition decides how its text is
		// parsed.
		final DataType dataType = new DataType(component, constant.getDataType());
		// error if the value is empty, but should not be
		if (dataType.getType() != IDataType.DataTypeEnum.String && objValue.toString().isEmpty()) {
			throw new DravivoRuntimeException("Constant '" + qualifiedName + "' has no value.");
		}
		return dataType.parseValueFromString(objValue.toString());
	}
	
	@Override
	public Object getConstantValue(String qualifiedName) {
		// Resolves the constant against the runtime singleton's main component and delegates to
		// the two-argument overload.
		MxRuntime mxRuntime = MxRuntimeImpl.getInstance();
		LocalComponent component = mxRuntime.getMainComponent();
		return getConstantValue(component, qualifiedName);
	}

	@Override
	public ScheduledEventExecution getScheduledEventExecution() {
		return scheduledEventExecution;
	}

	@Override
	public Set<String> getMyScheduledEvents() {
		// Returns the live set, so later updates are visible to holders of it and changes by a
		// caller alter this configuration.
		return  myScheduledEvents;
	}

	@Override
	public boolean hasMicroflowConstantConfig(String name) {
		// True even when the key maps to null, whereas getConstantValue rejects such a key.
		return microflowConstants.containsKey(name);
	}
	
	@Override
	public String getAdminUserRoleName() {
		return adminUserRoleName;
	}

	@Override
	public String getAdminUserName() {
		return adminUserName;
	}
	
	@Override
	public boolean getEnableGuestLogin() {
		// Unboxes; checkConfig supplies no default, so it needs EnableGuestLogin to be configured.
		return enableGuestLogin;
	}
	
	@Override
	public String getGuestUserRoleName() {
		return guestUserRoleName;
	}
	
	@Override
	public boolean enablePersistentSessions() {
	    // Clustering forces persistent sessions; persistentSessions is read only when not
	    // clustered and relies on checkConfig's false default.
	    return isClustered() || persistentSessions;
	}
	
	@Override
    public File getMxClientSystemPath() {
        return mxClientSystemPath;
    }
	
	@Override
	public String getJavaKeyStorePassword() {
		return javaKeyStorePassword;
	}
	
	@Override
	public List<InputStream> getCACertificates() throws FileNotFoundException {
		return openAll(caCertificateFiles);
	}

	@Override
	public List<InputStream> getClientCertificates() throws FileNotFoundException {
		return openAll(clientCertificateFiles);
	}

	/**
	 * Each call opens new streams. The caller owns them and must close them; a missing file closes
	 * the streams already opened.
	 */
	private static List<InputStream> openAll(List<File> files) throws FileNotFoundException {
		List<InputStream> ins = Lists.newArrayListWithCapacity(files.size());
		try {
			for (File f : files)
				ins.add(new FileInputStream(f));
		} catch (FileNotFoundException e) {
			for (InputStream in : ins) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			// Rethrows the original exception so the caller learns which file was missing; close
			// failures above are swallowed so they cannot replace it.
			throw e;
		}
		return ins;
	}

	@Override
	public List<String> getClientCertificatePasswords() {
		// Returns the live list, index-aligned with the files behind getClientCertificates.
		return clientCertificatePasswords;
	}

	@Override
	public Map<String, WebServiceCertificateInfo> getWebServiceCertificates() {
		// Returns the live map built by getWebServiceCertificates during updates.
		return webServiceCertificates;
	}
	
	@Override
	public long getCSVExportBatchSize() {
		// Unboxes; checkConfig defaults it to 5000.
		return csvExportBatchSize;
	}
	
	@Override
	public boolean shouldTrackWebServiceUserLastLogin() {
		// Unboxes; checkConfig defaults it to true.
		return shouldTrackWebServiceUserLastLogin;
	}

	@Override
	public int getClusterManagerQueryTimeout() {
		// Unboxes; checkConfig defaults it to 30.
		return clusterManagerQueryTimeout;
	}

    @Override
    public boolean isClustered() {
        // Requires setMxRuntimeConfiguration to have been called; it also decides
        // enablePersistentSessions.
        return mxRuntimeConfiguration.isClustered();
    }

    @Override
    public String getSessionIdCookieName() {
        return mxRuntimeConfiguration.sessionIdCookieName();
    }

    public boolean isLocalFileSystemCleaningEnabled() {
        return mxRuntimeConfiguration.isLocalFileSystemCleaningEnabled();
    }

    public int getLocalFileSystemCleaningTime() {
        return mxRuntimeConfiguration.localFileSystemCleaningTime();
    }

    public String getStorageService() {
        return mxRuntimeConfiguration.storageService();
    }

    /**
     * Must be called before isClustered, enablePersistentSessions, getSessionIdCookieName or the
     * file-cleaning and storage getters, all of which dereference this object.
     */
    public void setMxRuntimeConfiguration(MxRuntimeConfiguration mxRuntimeConfiguration) {
        this.mxRuntimeConfiguration = mxRuntimeConfiguration;
    }
}

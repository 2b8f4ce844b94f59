/*
 * Holds the runtime settings as fields and fills them from a parameter map through a
 * ConfigValueChecker that each subclass supplies. updateConfiguration hands every field's current
 * value and the init flag to the checker and stores whatever the checker returns. checkConfig then
 * collects defaults for the fields that are still null and feeds them back through
 * updateConfiguration with init set to false. setLogManager must run before either method because
 * both write to the logger. Many getters unbox wrapper fields and throw NullPointerException if
 * their value was never set.
 */
package com.dravivo.core.conf;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.configuration.ConfigurationRegistry;
import com.dravivo.core.conf.WebServiceCertificateInfo;
import com.dravivo.http.HttpConfiguration;
import com.dravivo.http.ICertificateInfo;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.HashAlgorithmType;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import scala.collection.JavaConverters;

abstract class ConfigurationBase implements Configuration
{
	/**
	 * Used twice: as the name of the image folder under the public webroot when checkConfig
	 * derives a default ImagePath, and as the value returned by getImageUrl.
	 */
	private static final String imageUrl = "img";

	// Parameters registered with the configuration registry
	private static final Set<String> CONFIGURATION_PARAMETERS = Sets.newHashSet(
		"XASId",
		"DTAPMode",
		"RuntimePath",
		"MxClientSystemPath",
		"BasePath",
		"PublicWebrootPath",
		"ImagePath",
		"ResourcesPath",
		"TempPath",
		"ModelerFile",
		"UseLDAPAuthentication",
		"ApplicationRootUrl",
		"IFrameUploadDomain",
		"HashAlgorithm",
		"SessionKeepAliveUpdatesInterval",
		"ClusterManagerActionInterval",
		"ClusterManagerQueryTimeout",
		"SessionTimeout",
		"EnableKeepAlive",
		"ClientQueryTimeout",
		"AdminUserRoleName",
		"AdminUserName",
		"EnableGuestLogin",
		"GuestUserRoleName",
		"TrackWebServiceUserLastLogin",
		"PersistentSessions",
		"CSVExportBatchSize",
		"MicroflowConstants",
		"ScheduledEventExecution",
		"MyScheduledEvents",
		"JavaKeyStorePassword",
		"CACertificates",
		"ClientCertificates",
		"ClientCertificatePasswords",
		"SessionValidationTimeout"
	);

	/**
	 * Filled only while execution mode is SPECIFIED. Names are trimmed before they are added,
	 * entries are only ever added, and the set removes duplicates.
	 */
	private final Set<String> myScheduledEvents = Sets.newHashSet();
	/**
	 * Each update merges the configured map in with putAll. A later value replaces an existing
	 * key, and keys absent from a later map stay in place.
	 */
	protected final Map<String, Object> microflowConstants = Maps.newHashMap();
	/**
	 * Stays null until setLogManager runs. Any update or check before that throws
	 * NullPointerException.
	 */
	private ILogNode logger;
	/**
	 * The certificate file lists and the password list are appended to on each certificate pass
	 * and are never cleared, so the size check compares totals gathered over all passes.
	 */
	private final List<File> caCertificateIns = Lists.newArrayList();
	private final List<File> clientCertificateIns = Lists.newArrayList();
	private final List<String> clientCertificatePasswords = Lists.newArrayList();
	private String xasId;
	private File modelerFile;
	private File runtimePath;
	private File mxClientSystemPath;
	/**
	 * A primitive, so it reads false until DTAPMode has been processed.
	 */
	private boolean isInDevelopment;
	private File basePath;
	private File publicWebrootPath;
	private File imagePath;
	private File resourcesPath;
	private File tempPath;
	private File uploadedFilesPath;
	/**
	 * The wrapper-typed fields from here on use null to mean "not configured yet", and checkConfig
	 * tests exactly that null to decide which defaults to supply.
	 */
	private Boolean useLDAPAuthentication;
	private String applicationRootUrl;
	private String iFrameUploadDomain;
	private HashAlgorithmType defaultHashAlgorithm;
	private Integer sessionKeepAliveUpdatesInterval;
	private Integer clusterManagerActionInterval;
	private Integer sessionTimeout;
	private Integer sessionValidationTimeout;
	private Boolean enableKeepAlive;
	private Integer clientQueryTimeout;
	/**
	 * Starts as NONE. Its name is handed to the checker as the current value for
	 * ScheduledEventExecution.
	 */
	private com.dravivo.core.conf.Configuration.ScheduledEventExecution scheduledEventExecution = com.dravivo.core.conf.Configuration.ScheduledEventExecution.NONE;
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
	 * Stays null until setMxRuntimeConfiguration runs. The three getters that delegate to it throw
	 * NullPointerException until then.
	 */
	private MxRuntimeConfiguration mxRuntimeConfiguration;

	/**
	 * Assign the LogManager and acquire the logNode [`Configuration`]
	 */
	public void setLogManager( ILogManager logManager ) {
		logger = logManager.getLogNode("Configuration");
		logger.debug("Configuration object created");
	}

	/**
	 * Returns the checker used to validate and convert configuration values.
	 */
	abstract ConfigValueChecker getConfigValueChecker();


	/**
	 * Register the default configurationParameters
	 */
	public void setConfigRegistry(ConfigurationRegistry configRegistry) {
		// The registry takes a Scala set, so the Java set is wrapped with JavaConverters and
		// converted to an immutable Scala Set.
		configRegistry.registerConfigurationParams(JavaConverters.asScalaSet(CONFIGURATION_PARAMETERS).toSet());
	}

	/**
	 * Default retrieval of the model store
	 */
	public abstract ProjectModelStore projectModelStore();

	@Override
	public void updateConfiguration( Map<String, Object> params, boolean init ) {
		logger.debug("Running updateConfiguration (" + params.size() + " items to process)");
		// Each call passes the map, the key, the field's current value and the init flag, and the
		// return value becomes the new field value. One field per call means a single key never
		// changes any other field.
		xasId = this.getConfigValueChecker().checkString( params, "XASId", xasId, init );
		isInDevelopment = this.getConfigValueChecker().checkDevelopmentMode( params, "DTAPMode", isInDevelopment, init );
		runtimePath = this.getConfigValueChecker().checkDirectory( params, "RuntimePath", runtimePath, false, init );
		mxClientSystemPath = this.getConfigValueChecker().checkDirectory( params, "MxClientSystemPath", mxClientSystemPath, false, init );
		basePath = this.getConfigValueChecker().checkDirectory( params, "BasePath", basePath, false, init );

		// Made absolute so that every default checkConfig derives from basePath, such as web,
		// data/tmp and data/files, is an absolute path too.
		if( basePath != null )
			basePath = basePath.getAbsoluteFile();

		publicWebrootPath = this.getConfigValueChecker().checkDirectory( params, "PublicWebrootPath", publicWebrootPath, false, init );
		imagePath = this.getConfigValueChecker().checkDirectory( params, "ImagePath", imagePath, true, init );
		resourcesPath = this.getConfigValueChecker().checkDirectory( params, "ResourcesPath", resourcesPath, false, init );
		tempPath = this.getConfigValueChecker().checkDirectory( params, "TempPath", tempPath, true, init );
		uploadedFilesPath = this.getConfigValueChecker().checkDirectory( params, "UploadedFilesPath", uploadedFilesPath, true, init );
		modelerFile = this.getConfigValueChecker().checkFile( params, "ModelerFile", modelerFile, false, init );
		useLDAPAuthentication = this.getConfigValueChecker().checkBoolean( params, "UseLDAPAuthentication", useLDAPAuthentication, init );
		applicationRootUrl = this.getConfigValueChecker().checkString( params, "ApplicationRootUrl", applicationRootUrl, init );
		iFrameUploadDomain = this.getConfigValueChecker().checkString( params, "IFrameUploadDomain", iFrameUploadDomain, init );
		defaultHashAlgorithm = this.getConfigValueChecker().checkHashAlgorithm( params, "HashAlgorithm", defaultHashAlgorithm, init );
		sessionKeepAliveUpdatesInterval = this.getConfigValueChecker().checkInteger( params, "SessionKeepAliveUpdatesInterval", sessionKeepAliveUpdatesInterval, init );
		clusterManagerActionInterval = this.getConfigValueChecker().checkInteger( params, "ClusterManagerActionInterval", clusterManagerActionInterval, init );
		clusterManagerQueryTimeout = this.getConfigValueChecker().checkInteger( params, "ClusterManagerQueryTimeout", clusterManagerQueryTimeout, init );
		sessionTimeout = this.getConfigValueChecker().checkInteger( params, "SessionTimeout", sessionTimeout, init );
		sessionValidationTimeout = this.getConfigValueChecker().checkInteger( params, "SessionValidationTimeout", sessionValidationTimeout, init );
		enableKeepAlive = this.getConfigValueChecker().checkBoolean( params, "EnableKeepAlive", enableKeepAlive, init );
		clientQueryTimeout = this.getConfigValueChecker().checkInteger( params, "ClientQueryTimeout", clientQueryTimeout, init );
		adminUserRoleName = this.getConfigValueChecker().checkString( params, "AdminUserRoleName", adminUserRoleName, init );
		adminUserName = this.getConfigValueChecker().checkString( params, "AdminUserName", adminUserName, init );
		enableGuestLogin = this.getConfigValueChecker().checkBoolean( params, "EnableGuestLogin", enableGuestLogin, init );
		guestUserRoleName = this.getConfigValueChecker().checkString( params, "GuestUserRoleName", guestUserRoleName, init );
		shouldTrackWebServiceUserLastLogin = this.getConfigValueChecker().checkBoolean(params, "TrackWebServiceUserLastLogin", shouldTrackWebServiceUserLastLogin, init);
		persistentSessions = this.getConfigValueChecker().checkBoolean( params, "PersistentSessions", persistentSessions, init );
		csvExportBatchSize = this.getConfigValueChecker().checkLong(params, "CSVExportBatchSize", csvExportBatchSize, init);

		// These run after all scalar fields. A failure in the certificate step is thrown only
		// after every field above has already been updated.
		processMicroflowConstantsConfiguration( params, init );
		processScheduledEventsConfiguration( params, init );
		processCertificatesConfiguration( params, init );
	}


	private void processMicroflowConstantsConfiguration( Map<String, Object> params, boolean init ) {
		// The fallback is a fresh empty map rather than the current constants, so anything
		// returned is merged on top of the existing entries.
		Map<String, Object> configuredMFConstants = this.getConfigValueChecker().checkMap( params, "MicroflowConstants", new HashMap<String, Object>(), init );
		microflowConstants.putAll( configuredMFConstants );
	}

	private void processScheduledEventsConfiguration( Map<String, Object> params, boolean init ) {
		// The current mode's name is the fallback, and the match ignores case. For example, "all"
		// selects ALL, while an unknown string such as "daily" matches no branch and leaves the
		// previous mode unchanged.
		String scheduledEventExecutionString = this.getConfigValueChecker().checkString( params, "ScheduledEventExecution", scheduledEventExecution.toString(), init );
		if (String.valueOf(com.dravivo.core.conf.Configuration.ScheduledEventExecution.ALL).equalsIgnoreCase(scheduledEventExecutionString)) {
			scheduledEventExecution = com.dravivo.core.conf.Configuration.ScheduledEventExecution.ALL;
		} else if (String.valueOf(com.dravivo.core.conf.Configuration.ScheduledEventExecution.NONE).equalsIgnoreCase(scheduledEventExecutionString)) {
			scheduledEventExecution = com.dravivo.core.conf.Configuration.ScheduledEventExecution.NONE;
		} else if (String.valueOf(com.dravivo.core.conf.Configuration.ScheduledEventExecution.SPECIFIED).equalsIgnoreCase(scheduledEventExecutionString)) {
			scheduledEventExecution = com.dravivo.core.conf.Configuration.ScheduledEventExecution.SPECIFIED;
		}

		// Only SPECIFIED reads MyScheduledEvents. The fallback joins the current set with commas,
		// so {a, b} becomes "a,b" in HashSet iteration order.
		if( com.dravivo.core.conf.Configuration.ScheduledEventExecution.SPECIFIED.equals( scheduledEventExecution )) {
			String scheduledEventsString = this.getConfigValueChecker().checkString( params, "MyScheduledEvents", Joiner.on(",").join(myScheduledEvents), init );

			// A null or empty list only logs an error. The mode stays SPECIFIED and the set keeps
			// whatever it already held.
			if( scheduledEventsString == null || "".equals(scheduledEventsString) )
				logger.error( "No scheduled events specified in configuration, although 'ScheduledEventExecution' is set to SPECIFIED, no events are scheduled." );
			else
				for (String scheduledEvent : scheduledEventsString.split(",")) {
					// Splitting " a, b" gives "a" and "b". An inner empty segment, as in "a,,b",
					// adds an empty string, while trailing empty segments are dropped by split.
					myScheduledEvents.add(scheduledEvent.trim());
				}
		}
	}

	/**
	 * Every failure in this block, including the count mismatch below, is rethrown as a
	 * DravivoRuntimeException wrapping the cause.
	 */
	private void processCertificatesConfiguration( Map<String, Object> params, boolean init ) {
		try {
			javaKeyStorePassword = this.getConfigValueChecker().checkString(params, "JavaKeyStorePassword", javaKeyStorePassword, init );

			// Collect the configured certificate files
			getCertificateFiles( params, "CACertificates", init, caCertificateIns );
			// Certificates are read with a null fallback rather than the existing lists, so each
			// pass adds only the files named in its own map.
			getCertificateFiles( params, "ClientCertificates", init, clientCertificateIns );

			getClientCertPasswords(params, init, clientCertificatePasswords);

			// Example: two client certificate paths and one password make sizes 1 and 2, and the
			// exception is thrown. It is then caught below and wrapped in a second
			// DravivoRuntimeException.
			if ( clientCertificatePasswords.size() != clientCertificateIns.size()) {
				throw new DravivoRuntimeException("The amount of client certificate passwords does not match the amount of client certificates.");
			}
		} catch (Exception e) {
			throw new DravivoRuntimeException(e);
		}
	}

	private void getCertificateFiles(Map<String, Object> params, String name, boolean init, List<File> result) {
		// When the checker returns null, the result list is left untouched.
		String caPaths = this.getConfigValueChecker().checkString( params, name, null, init );
		if ( caPaths == null ) {
			return;
		}
		// Paths are split on commas without trimming, so "a.pem, b.pem" yields a second File whose
		// name starts with a space.
		for ( String caPath : caPaths.split( "," ) ) {
			result.add(new File(caPath));
			logger.debug("Added certificate file: '" + caPath + "'");
		}
	}

	private void getClientCertPasswords(Map<String, Object> params, boolean init, List<String> result) {
		String clientPasswords = this.getConfigValueChecker().checkString( params, "ClientCertificatePasswords", null, init );

		if (clientPasswords != null) {
			// Entries are split on commas without trimming and appended in order. This keeps their
			// count comparable to the certificate list.
			Collections.addAll(result, clientPasswords.split(","));
		}
	}

	@Override
	public void checkConfig()
	{
		logger.debug("Running pre-flight configuration check...");

		// Holds only the keys that need a default. Each value is the raw default that the checker
		// will convert on the second pass.
		Map<String, Object> props = new HashMap<>();

		if( xasId == null )
			props.put( "XASId", UUID.randomUUID().toString() );

		// If runtimePath is also null, the File(File, String) constructor treats the child alone
		// as the path, which gives the relative path "mxclientsystem".
		if( mxClientSystemPath == null )
			props.put( "MxClientSystemPath", new File( runtimePath, "mxclientsystem" ) );

		// Kept in a local variable because the publicWebrootPath field is only updated by the
		// later updateConfiguration call, and the image default needs the webroot now.
		File publicWebroot;
		if( publicWebrootPath == null )
		{
			publicWebroot = new File( basePath, "web" );
			props.put( "PublicWebrootPath", publicWebroot );
		}
		else
			publicWebroot = publicWebrootPath;

		if( imagePath == null )
			props.put( "ImagePath", new File( publicWebroot, imageUrl ) );

		if( resourcesPath == null ) {
			File resourcesDirectory = new File(basePath, "model/resources");
			// The default is used only if the directory can be read. Otherwise ResourcesPath stays
			// null after the check.
			if (resourcesDirectory.canRead()) {
				props.put("ResourcesPath", resourcesDirectory);
			}
		}

		if( tempPath == null ) {
			File tempDirectory = new File(basePath, "data/tmp");
			// Unlike resources, the temp default also has to be an existing directory. Otherwise
			// TempPath stays null.
			if (tempDirectory.isDirectory() && tempDirectory.canRead()) {
				props.put("TempPath", tempDirectory);
			}
		}

		if( uploadedFilesPath == null )
			props.put( "UploadedFilesPath", new File(basePath,"data/files") );

		if( useLDAPAuthentication == null )
			props.put( "UseLDAPAuthentication", false );

		int sessionTimeoutValue;
		// The default is 10 * 60 * 1000 = 600000, assigned inline so the derived intervals below
		// can use it before the field itself is updated.
		if( sessionTimeout == null )
			props.put( "SessionTimeout", sessionTimeoutValue = 10 * 60 * 1000 );
		else
			sessionTimeoutValue = sessionTimeout;

		if (sessionValidationTimeout == null) {
			props.put( "SessionValidationTimeout", 30_000);
		}

		// Half the session timeout, which is 300000 with the default of 600000.
		if( clusterManagerActionInterval == null )
			props.put( "ClusterManagerActionInterval", sessionTimeoutValue / 2 );

		// With the default timeout, half is 300000. That value is divisible by 3 and above 1000,
		// so the interval becomes (300000 - 1000) / 3 = 99666.
		if( sessionKeepAliveUpdatesInterval == null )
			props.put( "SessionKeepAliveUpdatesInterval", calculateSessionKeepAliveUpdatesInterval(sessionTimeoutValue / 2) );

		if( clusterManagerQueryTimeout == null )
			props.put( "ClusterManagerQueryTimeout", 30 );

		if( enableKeepAlive == null )
			props.put( "EnableKeepAlive", true );

		if( persistentSessions == null )
			props.put( "PersistentSessions", true );

		if (shouldTrackWebServiceUserLastLogin == null)
			props.put("TrackWebServiceUserLastLogin", true);

		// A fixed default is used when no keystore password was configured.
		if( javaKeyStorePassword == null )
			props.put( "JavaKeyStorePassword", "changeit" );

		// The long literal makes the value a Long rather than an Integer before it reaches
		// checkLong.
		if( csvExportBatchSize == null )
			props.put( "CSVExportBatchSize", 5000l );

		if( props.size() > 0 )
		{
			logger.debug("Calling updateConfiguration again to set defaults for uninitialized parameters...");
			// The second pass runs every check call again, but with only the default map. Fields
			// whose keys are absent are handed their current values, and the constants, scheduled
			// events and certificates are processed once more.
			updateConfiguration(props, false);
		}
	}

	@Override
	public String getXASId()
	{
		return xasId;
	}

	@Override
	public File getBasePath()
	{
		return basePath;
	}

	/**
	 * Always "/" whatever the platform, unlike getNewLine, which uses the platform separator.
	 */
	public String getFileSeparator() {
		return "/";
	}

	public String getNewLine() {
		return System.lineSeparator();
	}

	@Override
	public File getPublicWebrootPath()
	{
		return publicWebrootPath;
	}

	public File getImagePath()
	{
		return imagePath;
	}

	@Override
	public File getResourcesPath() {
		return resourcesPath;
	}

	public final String getImageUrl() {
		return imageUrl;
	}

	@Override
	public File getTempPath()
	{
		return tempPath;
	}

	@Deprecated
	public File getUploadedFilesPath()
	{
		return uploadedFilesPath;
	}

	public HashAlgorithmType getDefaultHashAlgorithm()
	{
		return defaultHashAlgorithm;
	}

	/**
	 * Unboxes the Integer field, so it throws NullPointerException if the value was never set. The
	 * same applies to the other primitive-returning getters over wrapper fields.
	 */
	@Override
	public long getSessionKeepAliveUpdatesInterval() {
		return sessionKeepAliveUpdatesInterval;
	}

	@Override
	public long getClusterManagerActionInterval()
	{
		return clusterManagerActionInterval;
	}

	@Override
	public int getSessionTimeout() {
		return sessionTimeout;
	}

	@Override
	public int getSessionValidationTimeout() {
		return sessionValidationTimeout;
	}

	public boolean isKeepAliveEnabled()
	{
		return enableKeepAlive;
	}

	public String getApplicationRootUrl()
	{
		return applicationRootUrl;
	}

	public String getIFrameUploadDomain()
	{
		return iFrameUploadDomain;
	}

	@Override
	public File getModelerFile()
	{
		return modelerFile;
	}

	@Override
	public boolean isInDevelopment() {
		return isInDevelopment;
	}

	@Override
	public File getRuntimePath()
	{
		return runtimePath;
	}

	/**
	 * Returned boxed and has no default in checkConfig, so it can be null.
	 */
	public Integer getClientQueryTimeout() {
		return clientQueryTimeout;
	}

	@Override
	public com.dravivo.core.conf.Configuration.ScheduledEventExecution getScheduledEventExecution() {
		return scheduledEventExecution;
	}

	@Override
	public Set<String> getMyScheduledEvents() {
		// Returns the live set rather than a copy, so changes by a caller show up here.
		return myScheduledEvents;
	}

	@Override
	public boolean hasMicroflowConstantConfig( String key ) {
		return microflowConstants.containsKey( key );
	}

	@Override
	public String getAdminUserRoleName()
	{
		return adminUserRoleName;
	}

	@Override
	public String getAdminUserName()
	{
		return adminUserName;
	}

	/**
	 * EnableGuestLogin gets no default in checkConfig, so unboxing throws NullPointerException
	 * unless the key was configured.
	 */
	public boolean getEnableGuestLogin()
	{
		return enableGuestLogin;
	}

	@Override
	public String getGuestUserRoleName()
	{
		return guestUserRoleName;
	}

	@Override
	public boolean enablePersistentSessions() {
		return persistentSessions;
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
	public List<InputStream> getCACertificates() throws IOException {
		return openFiles(caCertificateIns);
	}

	@Override
	public List<InputStream> getClientCertificates() throws IOException {
		return openFiles(clientCertificateIns);
	}

	/**
	 * Opens a new stream for each file on every call. The caller owns the streams and must close
	 * them. If one file fails to open, the streams already opened are closed and the exception is rethrown.
	 */
	private List<InputStream> openFiles(List<File> files) throws IOException {
		// Sized to the file count because exactly one stream is added per file on success.
		List<InputStream> inss = Lists.newArrayListWithCapacity( files.size() );
		try {
			for( File f : files )
				inss.add( Files.newInputStream( f.toPath() ) );
		} catch( IOException | RuntimeException e ) {
			// Only the streams opened before the failure are in the list. Any close failure is
			// attached to the original exception as suppressed.
			for( InputStream in : inss ) {
				try {
					in.close();
				} catch( IOException closeEx ) {
					e.addSuppressed( closeEx );
				}
			}
			throw e;
		}

		return inss;
	}

	@Override
	public List<String> getClientCertificatePasswords() {
		// Returns the live list, in the order the passwords were configured.
		return clientCertificatePasswords;
	}

	@Deprecated
	public Map<String, WebServiceCertificateInfo> getWebServiceCertificates() {
		// Built from the HttpConfiguration singleton rather than from this object's certificate
		// fields.
		List<ICertificateInfo> serviceClientCertificates = HttpConfiguration.getInstance().getServiceClientCertificates();
		HashMap<String, WebServiceCertificateInfo> wsCertificates = Maps.newHashMapWithExpectedSize(serviceClientCertificates.size());

		for(ICertificateInfo certificateInfo : serviceClientCertificates) {
			final String identifier = certificateInfo.getIdentifier();
			// Keyed by identifier. A later certificate with the same identifier replaces the
			// earlier one.
			wsCertificates.put(identifier, new WebServiceCertificateInfo(identifier, certificateInfo.getCertificateFile(), certificateInfo.getPassword()));
		}

		// The caller gets a read-only view of the freshly built map.
		return Collections.unmodifiableMap(wsCertificates);
	}

	public long getCSVExportBatchSize() {
		return csvExportBatchSize;
	}

	public boolean shouldTrackWebServiceUserLastLogin() {
		return shouldTrackWebServiceUserLastLogin;
	}

	@Override
	public int getClusterManagerQueryTimeout() {
		return clusterManagerQueryTimeout;
	}

	/**
	 * Default implementation for getSessionIdCookieName
	 */
	@Override
	public String getSessionIdCookieName() {
		return mxRuntimeConfiguration.sessionIdCookieName();
	}

	/**
	 * Default implementation for isLocalFileSystemCleaningEnabled
	 */
	@Override
	public boolean isLocalFileSystemCleaningEnabled() {
		return mxRuntimeConfiguration.isLocalFileSystemCleaningEnabled();
	}

	/**
	 * Default implementation for getStorageService
	 */
	public String getStorageService() {
		return mxRuntimeConfiguration.storageService();
	}

	public void setMxRuntimeConfiguration(MxRuntimeConfiguration mxRuntimeConfiguration) {
		this.mxRuntimeConfiguration = mxRuntimeConfiguration;
	}

	/**
	 * Takes half the session timeout. Examples: 300000 gives (300000 - 1000) / 3 = 99666, 1000 is
	 * divisible by 3 but not above 1000 so it gives 1000 / 3 = 333, and 301 gives 301 / 3 = 100.
	 */
	private int calculateSessionKeepAliveUpdatesInterval(int sessionTimeoutValue) {
		int interval;
		if (isDivisible(sessionTimeoutValue, 3) && sessionTimeoutValue > 1000) {
			interval = (sessionTimeoutValue - 1000) / 3;
		}
		else {
			interval = sessionTimeoutValue / 3;
		}
		return interval;
	}

	private boolean isDivisible(int toDivide, int divider) {
		// Uses the remainder, so zero and negative multiples of the divider also count as
		// divisible.
		return toDivide % divider == 0;
	}
}

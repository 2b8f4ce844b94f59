package com.dravivo.core.conf;

import com.dravivo.core.component.InternalCore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.systemwideinterfaces.connectionbus.JDBCDataStoreConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the settings of the application.
 * 
 */
public interface Configuration {
	
	/**
	 * The runtime version is fixed once when the interface is initialised and shared by every
	 * implementation.
	 */
	public static final RuntimeVersion RUNTIME_VERSION = RuntimeVersion.getInstance();

	@Deprecated
	public void registerConfigurationSetting(String name, String value);

	// Get the value of a setting by name
	@Deprecated
	public String getValue(String name);

	// Set the value of a setting by name
	@Deprecated
	public void setValue(String name, String value);

	/**
	 * Takes the same settings as the map overload but as JSON; malformed input surfaces as a
	 * JSONException.
	 */
	@Deprecated
	public void updateConfiguration(JSONObject configObject, boolean createDatabase)
			throws JSONException;

	/**
	 * Applies the given settings in bulk; createDatabase tells the implementation whether a
	 * missing database may be created.
	 */
	public void updateConfiguration(Map<String, Object> objects,
			boolean createDatabase);

	/**
	 * Validates the current settings and reports problems as an AdminException.
	 */
	public void checkConfig() throws AdminException;

	public String getXASId();

	public File getBasePath();

	public java.lang.String getFileSeparator();

	public java.lang.String getNewLine();

	public File getPublicWebrootPath();

	public JDBCDataStoreConfiguration getDataStoreConfiguration();

	public File getImagePath();

	public File getResourcesPath();

	public java.lang.String getImageUrl();

	public File getBuiltInDatabasePath();

	public File getTempPath();

	@Deprecated
	public File getUploadedFilesPath();

	public HashAlgorithmType getDefaultHashAlgorithm();

	public long getClusterManagerActionInterval();

	public int getSessionTimeout();

	public boolean isKeepAliveEnabled();

	@Deprecated
	public boolean useLDAPAuthentication();

	public java.lang.String getApplicationRootUrl();

	public java.lang.String getIFrameUploadDomain();
	
	public File getModelerFile();

	@Deprecated
	public InternalCore.Mode getDTAPMode();

	public boolean isInDevelopment();

	public File getRuntimePath();

	public java.lang.String getDatabaseName();

	/**
	 * Boxed return types here and below allow null, so callers must handle an absent value before
	 * unboxing.
	 */
	public Boolean getReadCommittedSnapshot();

	public Integer getMaxThreadsPerDataStoreRequest();
	
	public Integer getClientQueryTimeout();
	
	public Integer getLogMinDurationQuery();
	
	/**
	 * Paired with setReturnOnlyNecessaryDDLCommands, which takes a primitive and so can never set
	 * null.
	 */
	public Boolean mustReturnOnlyNecessaryDDLCommands();
	
	public void setReturnOnlyNecessaryDDLCommands(boolean val);

	/**
	 * Resolves a constant against the given component instead of the default one used by the
	 * single-argument overload.
	 */
	public Object getConstantValue(LocalComponent component, String qualifiedConstantName);
	
	/**
	 * Get the constant value
	 * 
	 * @param qualifiedConstantName	The qualified constant name
	 * @return The constant value
	 */
	public Object getConstantValue(String qualifiedConstantName);

	/**
	 * Together with getMyScheduledEvents, decides which scheduled events run on this node.
	 */
	public ScheduledEventExecution getScheduledEventExecution();

	public Set<String> getMyScheduledEvents();

	public boolean hasMicroflowConstantConfig(String qualifiedName);

	public java.lang.String getAdminUserRoleName();

	public java.lang.String getAdminUserName();

	public boolean getEnableGuestLogin();

	public java.lang.String getGuestUserRoleName();

	public boolean enablePersistentSessions();

	public File getMxClientSystemPath();

	public java.lang.String getJavaKeyStorePassword();

	/**
	 * Each returned stream is opened by the implementation; callers should close them after
	 * reading.
	 */
	public List<InputStream> getCACertificates() throws FileNotFoundException;

	public List<InputStream> getClientCertificates() throws FileNotFoundException;

	/**
	 * Passwords are expected in the same order as getClientCertificates.
	 */
	public List<String> getClientCertificatePasswords();

	public Map<String, WebServiceCertificateInfo> getWebServiceCertificates();
	
	public long getCSVExportBatchSize();

	public boolean shouldTrackWebServiceUserLastLogin();

	public java.lang.String getSessionIdCookieName();

	public int getClusterManagerQueryTimeout();

	/**
	 * Indicates whether scheduled events should run on multiple nodes or single node.
	 * <ul>
	 * <li><b>ALL</b> The scheduled events execute on all running nodes.</li>
	 * <li><b>SPECIFIED</b> The scheduled events execute only on specified nodes (see {@link #getMyScheduledEvents()}).</li>
	 * <li><b>NONE</b> None of the scheduled events execute, neither on primary nor secondary node.</li>
	 * </ul>
	 * 
	 */
	public static enum ScheduledEventExecution {
		/**
		 * The scheduled events execute on all running nodes.
		 */
		ALL,
		
		/**
		 * The scheduled events execute only on specified nodes (see {@link Configuration#getMyScheduledEvents()}).
		 */
		SPECIFIED,
		
		/**
		 * None of the scheduled events execute, neither on primary nor secondary node.
		 */
		NONE;
	}
}

package com.dravivo.core.conf;

import com.dravivo.core.component.InternalCore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.ConnectionSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This interface defines the functions that are needed to get configuration
 * data from the dravivo/core framework.
 */
public interface Configuration {
    /**
     * Read once when the interface is initialised; if the runtime jar has no implementation
     * version this parses to the single part "unreleased".
     */
    public static final RuntimeVersion RUNTIME_VERSION = RuntimeVersion.getInstance();

    /**
     * This function prepares a configuration setting to be stored in the
     * database/model. It does not actually change the configuration value.
     * Configuration values should be stored with
     * 
     * <pre>
     * setValue(&quot;key&quot;, &quot;value&quot;)
     * </pre>
     * 
     * Configuration values that are required to work with the datastore cannot
     * be changed by querying on the xpath //System.Configuration . Configuration
     * options have type String.
     * 
     * @param key
     *            the name of the configuration value
     * @param defaultval
     *            the default value
     */
    void registerConfigurationSetting(String key, String defaultval);

    /**
     * This function gets the value of a registered configuration setting. If
     * the key is not registered yet, the value will be empty; In that case, call {@link #registerConfigurationSetting(String, String)}
     * 
     * @param key
     *            the name of the configuration value
     * @return the value for the specified key
     */
    String getValue(String key);

    /**
     * This function sets the configuration of a registered configuration setting.
     */
    void setValue(String key, String value);

    /**
     * This function updates various configuration settings based on the JSON
     * configuration file received as parameter. The structure of the JSON
     * configuration file is:
     * 
     * <pre>
     * {
     *   &quot;key1&quot;: &quot;value1&quot;,
     *   &quot;key2&quot;: 42,
     *   &quot;key3&quot;: true,
     *   // etc...
     * }
     * </pre>
     * 
     * If the boolean replace variable is true, the configuration will be
     * cleared before reading the new information.
     * 
     * @param json
     *            the new json config (it's a JSONObject)
     * 
     * @param replace
     *            if true clears the config, otherwise overrides
     * @throws JSONException
     */
    void updateConfiguration(JSONObject json, boolean replace)
            throws JSONException;

    /**
     * This function updates various configuration settings based on a map of
     * key value pairs. If the boolean replace variable is true, the
     * configuration will be cleared before reading the new information.
     * 
     * @param json
     *            the new json config (it's a {@link Map} of properties)
     * @param replace
     *            if true clears the config, otherwise overrides
     */
    void updateConfiguration(Map<String, Object> json, boolean replace);

    /**
     * Check whether the configuration has all the required settings to start up the runtime.
     * 
     * @throws AdminException in case required configuration settings are missing
     */
    void checkConfig() throws AdminException;

    /**
     * Returns the XAS id.
     */
    String getXASId();

    File getBasePath();

    /** @return the relative path file separator (usually / on *nixes, \ on Windows) */
    String getFileSeparator();

    /** @return the newline string used by all dravivo components (usually \n) */
    String getNewLine();

    File getPublicWebrootPath();

    /** @return a structure containing all configuration settings for an external database */
    ConnectionSettings getDataStoreConfiguration();

    /**
     * Returns a file path to the documents directory. It is possible that the runtime enforces a specific folder structure
     * within this directory. To be sure that you follow this structure, make your changes in the runtime API.
     * 
     * @return the path to the folder where all files are stored
     */
    File getImagePath();

    /**
     * @return the path to the runtime resources directory, typically a directory in the webroot named "resources".
     * You can place unmanaged files here that will be accessible from the web, for example to import or export content from windows based
     * software.
     */
    File getResourcesPath();

    String getImageUrl();

    /** @return the base url which accesses your application */
    String getApplicationRootUrl();

    String getIFrameUploadDomain();

    /**
     * @return a file object that points to the modeler file. This can be a relative path or absolute path
     */
    File getModelerFile();

    /** 
     * @return the DTAP Mode; call {@link #isInDevelopment()} rather than using the mode! */
	@Deprecated
    InternalCore.Mode getDTAPMode();
    
    /**
     * @return true when the mode equals {@link InternalCore.Mode#DEVELOPMENT}
     */
    boolean isInDevelopment();

    File getRuntimePath();

    File getBuiltInDatabasePath();

    /**
     * @return a temporary directory for your application, reset on startup
     */
    File getTempPath();

    /**
     * Uploaded files are considered managed files that can be placed in the
     * application's import queue.
     * 
     * @return the temporary directory where uploaded files should be stored before a
     *         file document is created
     */
    File getUploadedFilesPath();

    String getDatabaseName();

    Boolean getReadCommittedSnapshot();

    /**
     * Returns the maximum number of threads per datastore request.
     */
    Integer getMaxThreadsPerDataStoreRequest();

    Integer getClientQueryTimeout();

    Integer getLogMinDurationQuery();

    Boolean mustReturnOnlyNecessaryDDLCommands();

    /**
     * Sets the flag read back by mustReturnOnlyNecessaryDDLCommands.
     */
    void setReturnOnlyNecessaryDDLCommands(boolean returnOnlyNecessaryDDLCommands);

    /**
     * @return the value of a microflow constant, or null if there is none
     */
    Object getConstantValue(LocalComponent localComponent, String constantName);

    /**
     * Return the value of a microflow constant, for configured modules it returns the configured value, for other modules
     * it returns the default value from the model
     * 
     * @param constantName
     * @return the value of a microflow constant, or null if it does not exist
     */
    Object getConstantValue(String constantName);

    HashAlgorithmType getDefaultHashAlgorithm();

    /**
     * Values for getScheduledEventExecution; SPECIFIED pairs with getMyScheduledEvents.
     */
    public static enum ScheduledEventExecution {
        ALL,
        SPECIFIED,
        NONE
    }

    /**
     * Retrieves to which extend the Scheduled events defined in the Model must
     * be executed. When ALL Scheduled events will be executed (useful for
     * Production environments) When SPECIFIED only scheduled events defined in
     * {@link #getMyScheduledEvents()} will be executed (useful for Test and
     * Development environments sharing a common DB) When NONE Scheduled events
     * will not be executed.
     */
    ScheduledEventExecution getScheduledEventExecution();

    /**
     * Returns the qualified scheduled event names which must be in memory. This method is only valid if the
     * {@link #getScheduledEventExecution()} returns {@link ScheduledEventExecution#SPECIFIED}.
     * 
     * @return The names of the Scheduled Events that need to be in-memory.
     */
    Set<String> getMyScheduledEvents();

    /**
     * Tells whether a configured value exists for the given microflow constant name.
     */
    boolean hasMicroflowConstantConfig(String string);

    /**
     * Returns the cluster manager action interval.
     */
    long getClusterManagerActionInterval();

    int getSessionTimeout();

    boolean isKeepAliveEnabled();

    String getAdminUserRoleName();

    String getAdminUserName();

    boolean useLDAPAuthentication();

    boolean getEnableGuestLogin();

    String getGuestUserRoleName();

    boolean enablePersistentSessions();

    /**
     * Returns the CSV export batch size.
     */
    long getCSVExportBatchSize();  

    File getMxClientSystemPath();
    
    /**
     * @return a map of server certificate information for web service callers
     */
    Map<String, WebServiceCertificateInfo> getWebServiceCertificates();

    String getJavaKeyStorePassword();

    /**
     * @return one or more CA certificates to be used for ssl/tls connections
     * @throws FileNotFoundException 
     */
    List<InputStream> getCACertificates() throws FileNotFoundException;

    /**
     * @return a list of streams that provide client certificate information in the PKCS#12 format
     * @throws FileNotFoundException 
     */
    List<InputStream> getClientCertificates() throws FileNotFoundException;
    
    /**
     * @return a list of passwords, one for each client certificate
     */
    List<String> getClientCertificatePasswords();

    /**
     * @return the size of the mxobject cache
     */
    int getMxObjectCacheMaxEntriesLocalHeap();
    
    /**
     * @return the time mxobjects are cached
     */
    long getMxObjectCacheTimeToIdleInSeconds();
    
    /**
     * @return true if last login dates for web service users should be kept, false otherwise
     */
    boolean shouldTrackWebServiceUserLastLogin();

	/**
	 * Returns the cluster manager query timeout.
	 */
	int getClusterManagerQueryTimeout();

}

/*
 * Declares the runtime's settings: paths, database, security, scheduling, certificate and session
 * options. It also declares a few mutators, namely setValue, setReturnOnlyNecessaryDDLCommands and
 * two updateConfiguration overloads, one taking a JSON object and one taking a map of overrides.
 * UpdateConfigurationAction depends only on this contract.
 */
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

public interface Configuration {

    /**
     * Implicitly public static final. RuntimeVersion.getInstance() runs once, when the field is
     * first initialized, and the same value is shared through every implementation.
     */
    static final RuntimeVersion RUNTIME_VERSION = RuntimeVersion.getInstance();

    public void registerConfigurationSetting(String key, String description);

    public String getValue(String key);

    public void setValue(String key, String value);

    /**
     * The JSON form carries an apply flag; UpdateConfigurationAction always passes true.
     */
    public void updateConfiguration(JSONObject newConfiguration, boolean apply) throws JSONException;

    /**
     * The map form takes serialExecution instead of apply, and its Map<String, Object> has the
     * same shape that ConfigValueChecker's check methods take.
     */
    void updateConfiguration(Map<String, Object> override, boolean serialExecution);

    public void checkConfig() throws AdminException;

    public String getXASId();

    public File getBasePath();

    public String getFileSeparator();

    public String getNewLine();

    public File getPublicWebrootPath();

    public JDBCDataStoreConfiguration getDataStoreConfiguration();

    public File getImagePath();

    public File getResourcesPath();

    public String getImageUrl();

    public File getBuiltInDatabasePath();

    public File getTempPath();

    public File getUploadedFilesPath();

    public HashAlgorithmType getDefaultHashAlgorithm();

    public long getClusterManagerActionInterval();

    public int getSessionTimeout();

    public boolean isKeepAliveEnabled();

    public boolean useLDAPAuthentication();

    public String getApplicationRootUrl();

    public String getIFrameUploadDomain();

    public File getModelerFile();

    /**
     * Returns InternalCore.Mode, the type that ConfigValueChecker.checkDTAPMode builds from
     * strings.
     */
    @Deprecated
    public InternalCore.Mode getDTAPMode();

    public boolean isInDevelopment();

    public File getRuntimePath();

    public String getDatabaseName();

    /**
     * These getters have boxed return types, which allow null, unlike the primitive getters around
     * them.
     */
    public Boolean getReadCommittedSnapshot();

    public Integer getMaxThreadsPerDataStoreRequest();

    public Integer getClientQueryTimeout();

    public Integer getLogMinDurationQuery();

    /**
     * Indicates whenever only necessary(fix) DDL commands should be executed.
     * @return true if only necessary DDL commands should be executed, false otherwise.
     */
    Boolean mustReturnOnlyNecessaryDDLCommands();

    /**
     * Setter for {@link #mustReturnOnlyNecessaryDDLCommands()}.
     */
    void setReturnOnlyNecessaryDDLCommands(boolean onlyNecessaryDDLCommands);

    public Object getConstantValue(LocalComponent component, String key);

    public Object getConstantValue(String fullConstantId);

    public ScheduledEventExecution getScheduledEventExecution();

    public Set<String> getMyScheduledEvents();

    public boolean hasMicroflowConstantConfig(String fullConstantId);

    // For role-based security

    public String getAdminUserRoleName();

    public String getAdminUserName();

    public boolean getEnableGuestLogin();
    public String getGuestUserRoleName();

    public boolean enablePersistentSessions();

    public File getMxClientSystemPath();

    // for SSL certificates configuration
    public String getJavaKeyStorePassword();
    /**
     * Declared to throw FileNotFoundException, so callers must catch or propagate it.
     */
    public List<InputStream> getCACertificates() throws FileNotFoundException;
    public List<InputStream> getClientCertificates() throws FileNotFoundException;
    public List<String> getClientCertificatePasswords();
    public Map<String, WebServiceCertificateInfo> getWebServiceCertificates();

    // Gets the batch size that should be used when the CSV generates rows.
    public long getCSVExportBatchSize();

    public boolean shouldTrackWebServiceUserLastLogin();
    public int getClusterManagerQueryTimeout();

    public enum ScheduledEventExecution {
        ALL, SPECIFIED, NONE
    }
}

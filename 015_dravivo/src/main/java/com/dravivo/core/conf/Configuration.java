/*
 * Declares the contract for reading the runtime's configuration: filesystem paths, URLs, session
 * and cluster timings, login and role settings, certificates, scheduled event policy and named
 * constants. It also declares a way to apply a new settings map and a validation call that reports
 * problems as AdminException. Any implementation is reached through this one type.
 */
package com.dravivo.core.conf;

import com.dravivo.m2ee.api.AdminException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Configuration {
    /**
     * Interface fields are implicitly public static final, so this instance is fetched once, when
     * the interface is initialized, and shared by every implementation.
     */
    RuntimeVersion RUNTIME_VERSION = RuntimeVersion.getInstance();

    void updateConfiguration(Map<String, Object> newConfiguration, boolean overwrite);

    void checkConfig() throws AdminException;

    String getXASId();

    File getBasePath();

    String getFileSeparator();

    String getNewLine();

    File getPublicWebrootPath();

    File getImagePath();

    File getResourcesPath();

    String getImageUrl();

    File getTempPath();

    long getSessionKeepAliveUpdatesInterval();

    long getClusterManagerActionInterval();

    int getSessionTimeout();

    int getSessionValidationTimeout();

    boolean isKeepAliveEnabled();

    String getApplicationRootUrl();

    String getIFrameUploadDomain();

    File getModelerFile();

    boolean isInDevelopment();

    File getRuntimePath();

    Integer getClientQueryTimeout();

    Object getConstantValue(String name);

    Configuration.ScheduledEventExecution getScheduledEventExecution();

    Set<String> getMyScheduledEvents();

    boolean hasMicroflowConstantConfig(String name);

    String getAdminUserRoleName();

    Object getConstantValue(Object owner, String name);

    String getAdminUserName();

    boolean getEnableGuestLogin();

    String getGuestUserRoleName();

    boolean enablePersistentSessions();

    File getMxClientSystemPath();

    String getJavaKeyStorePassword();

    /**
     * FileNotFoundException is checked, so every caller must catch or declare it.
     */
    List<InputStream> getCACertificates() throws FileNotFoundException;

    List<InputStream> getClientCertificates() throws FileNotFoundException;

    List<String> getClientCertificatePasswords();

    /**
     * Deprecated, so callers get a compiler warning when they use it.
     */
    @Deprecated
    Map<String, WebServiceCertificateInfo> getWebServiceCertificates();

    long getCSVExportBatchSize();

    boolean shouldTrackWebServiceUserLastLogin();

    String getSessionIdCookieName();

    int getClusterManagerQueryTimeout();

    boolean isLocalFileSystemCleaningEnabled();

    String getStorageService();

    public static enum ScheduledEventExecution {
        ALL,
        SPECIFIED,
        NONE;

        /**
         * Enum constructors are always private, and this one takes no arguments, so the three
         * constants carry no data of their own.
         */
        private ScheduledEventExecution() {
        }
    }
}

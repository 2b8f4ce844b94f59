package com.dravivo.core.conf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface Configuration {
	public void updateConfiguration(Map<String, Object> configuration,
			boolean omitMissingValues);

	public String getXASId();

	public String getFileSeparator();

	public String getNewLine();

	public File getBasePath();

	public File getPublicWebrootPath();

	public File getImagePath();

	public File getResourcesPath();

	public String getImageUrl();

	public File getTempPath();

	public long getSessionKeepAliveUpdatesInterval();

	public long getClusterManagerActionInterval();

	public int getSessionTimeout();

	public int getSessionValidationTimeout();

	/**
	 * Returns true if database request handlers should attempt to flush their
	 * corresponding database connections if no requests have been made in the
	 * preceding predetermined interval. This configuration value controls
	 * whether this type of connection maintenance is performed.
	 */
	public boolean isKeepAliveEnabled();
	
	public boolean isFileDocumentCachingEnabled();

	public boolean isStrictChangeHashVerificationEnabled();

	public String getApplicationRootUrl();

	public String getIFrameUploadDomain();

	public File getModelerFile();

	public boolean isInDevelopment();

	public File getRuntimePath();

	/**
	 * Boxed return type, unlike the other timeouts. Unboxing a null result into an int throws
	 * NullPointerException.
	 */
	public Integer getClientQueryTimeout();

	/**
	 * Returns Object, so callers cast to the constant's type themselves.
	 */
	public Object getConstantValue(String constant);

	public Set<String> getPublicConstants();

	public Set<String> getConstants();

	/**
	 * Adding or reordering constants shifts their ordinal values, which affects anything that
	 * stores or compares ordinals.
	 */
	public enum ScheduledEventExecution {
		ALL, SPECIFIED, NONE
	};

	public ScheduledEventExecution getScheduledEventExecution();

	public Set<String> getMyScheduledEvents();

	/**
	 * returns whether the microflow constant config value was set
	 */
	public boolean hasMicroflowConstantConfig(String config);

	public String getAdminUserRoleName();

	public String getAdminUserName();

	public boolean getEnableGuestLogin();

	public String getGuestUserRoleName();

	public File getMxClientSystemPath();

	public String getJavaKeyStorePassword();

	/**
	 * Both certificate getters declare IOException, so every call must handle failure while the
	 * streams are produced.
	 */
	public List<InputStream> getCACertificates() throws IOException;

	public List<InputStream> getClientCertificates() throws IOException;

	public List<String> getClientCertificatePasswords();

	public long getCSVExportBatchSize();

	public boolean shouldTrackWebServiceUserLastLogin();

	public String getSessionIdCookieName();

	public int getClusterManagerQueryTimeout();

	public boolean isLocalFileSystemCleaningEnabled();

	public String getStorageService();

	/**
	 * @return Returns a specific database setting
	 */
	public Optional<String> getDatabaseSettingAsString(String key);

	public Optional<String> getHeader(String name);

	/**
	 * Get custom HTTP-headers (not required or reserved).
	 */
	public Map<String, String> getCustomHeaders();
}

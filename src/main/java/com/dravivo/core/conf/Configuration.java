/*
 * Declares the contract for reading and changing runtime configuration: file system locations,
 * data store settings, session and cluster behaviour, security defaults, certificates and constant
 * values. updateConfiguration takes a settings map, with a flag to merge it into the defaults, and
 * checkConfig signals problems through AdminException. The string-keyed getValue, setValue and
 * registerConfigurationSetting and the JSONObject overload are marked deprecated.
 */
package com.dravivo.core.conf;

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
	 * Selects which scheduled events run: all of them, a specified set, or none.
	 */
	enum ScheduledEventExecution {
		ALL,
		SPECIFIED, 
		NONE
	}
	
	/**
	 * Interface fields are implicitly public static final, so this version object is fetched once
	 * when the interface is initialized and is shared by every implementation.
	 */
	RuntimeVersion RUNTIME_VERSION = RuntimeVersion.getInstance();
	
	@Deprecated
	void registerConfigurationSetting(String key, String defaultValue);
	
	@Deprecated
	String getValue(String key);
	
	@Deprecated
	void setValue(String key, String value);
	
	@Deprecated
	void updateConfiguration(JSONObject config, boolean mergeWithDefaultConfig) throws JSONException;

	void updateConfiguration(Map<String, Object> config, boolean mergeWithDefaultConfig);
	
	void checkConfig() throws AdminException;
	
	String getXASId();

	File getBasePath();
	
	String getFileSeparator();
	
	String getNewLine();
	
	File getPublicWebrootPath();
	
	JDBCDataStoreConfiguration getDataStoreConfiguration();
	
	File getImagePath();
	
	/**
	 * CertificateProcessor writes its combined keystore file into this directory.
	 */
	File getResourcesPath();
	
	String getImageUrl();

	File getBuiltInDatabasePath();
	
	File getTempPath();
	
	@Deprecated
	File getUploadedFilesPath();

	HashAlgorithmType getDefaultHashAlgorithm();
	
	long getClusterManagerActionInterval();
	
	int getSessionTimeout();
	
	boolean isKeepAliveEnabled();
	
	@Deprecated
	boolean useLDAPAuthentication();
	
	String getApplicationRootUrl();
	
	String getIFrameUploadDomain();
	
	File getModelerFile();

	boolean isInDevelopment();
	
	File getRuntimePath();

	String getDatabaseName();
	
	Boolean getReadCommittedSnapshot();
	
	Integer getMaxThreadsPerDataStoreRequest();
	
	Integer getClientQueryTimeout();
	
	Integer getLogMinDurationQuery();

	Boolean mustReturnOnlyNecessaryDDLCommands();
	
	void setReturnOnlyNecessaryDDLCommands(boolean returnOnlyNecessary);
	
	Object getConstantValue(LocalComponent localComponent, String constantName);
	
	Object getConstantValue(String constantName);
	
	ScheduledEventExecution getScheduledEventExecution();
	
	Set<String> getMyScheduledEvents();
	
	boolean hasMicroflowConstantConfig(String constantName);
	
	String getAdminUserRoleName();
	
	String getAdminUserName();
	
	boolean getEnableGuestLogin();

	String getGuestUserRoleName();
	
	boolean enablePersistentSessions();
	
	File getMxClientSystemPath();
	
	String getJavaKeyStorePassword();
	
	/**
	 * CertificateProcessor.readCertificates consumes these streams together with
	 * getClientCertificatePasswords, pairing client stores and passwords by index, and opens the
	 * JDK cacerts store with getJavaKeyStorePassword.
	 */
	List<InputStream> getCACertificates() throws FileNotFoundException;

	List<InputStream> getClientCertificates() throws FileNotFoundException;

	List<String> getClientCertificatePasswords();
	
	Map<String, WebServiceCertificateInfo> getWebServiceCertificates();
	
	long getCSVExportBatchSize();
	
	boolean shouldTrackWebServiceUserLastLogin();
	
	String getSessionIdCookieName();

	int getClusterManagerQueryTimeout();
	
	boolean isClustered();
}

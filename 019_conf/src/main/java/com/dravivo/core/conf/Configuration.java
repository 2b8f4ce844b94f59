/*
 * Declares the settings contract the runtime reads from: file system locations, session and
 * cluster timing, login roles, model constants, scheduled events and certificate material. New
 * settings arrive as a name-to-object map through updateConfiguration, and checkConfig reports
 * invalid settings as AdminException.
 */
package com.dravivo.core.conf;

import com.dravivo.m2ee.api.AdminException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Configuration
{
  /**
   * As an interface field this is implicitly static and final, so it is evaluated once on
   * interface initialization and shared by every implementation.
   */
  public static final RuntimeVersion RUNTIME_VERSION = RuntimeVersion.getInstance();

  /**
   * The three possible answers of getScheduledEventExecution.
   */
  static public enum ScheduledEventExecution
  {
    ALL, SPECIFIED, NONE;
  }

  /**
   * Keys are setting names and values are untyped, so each implementation casts or converts them
   * itself.
   */
  public void updateConfiguration(Map<String, Object> newConfiguration, boolean force);

  public void checkConfig() throws AdminException;

  public String getXASId();

  public File getBasePath();

  public String getFileSeparator();

  public String getNewLine();

  public File getPublicWebrootPath();

  public File getImagePath();

  public File getResourcesPath();

  public String getImageUrl();

  public File getTempPath();

  public long getSessionKeepAliveUpdatesInterval();

  public long getClusterManagerActionInterval();

  public int getSessionTimeout();

  public int getSessionValidationTimeout();

  public boolean isKeepAliveEnabled();

  public String getApplicationRootUrl();

  public String getIFrameUploadDomain();

  public File getModelerFile();

  public boolean isInDevelopment();

  public File getRuntimePath();

  public Integer getClientQueryTimeout();

  /**
   * Constants are looked up by qualified name.
   */
  public Object getConstantValue(String qualifiedName);

  public ScheduledEventExecution getScheduledEventExecution();

  public Set<String> getMyScheduledEvents();

  public boolean hasMicroflowConstantConfig(String qualifiedName);

  public String getAdminUserRoleName();

  /**
   * Deprecated overload that takes an extra context argument before the qualified name.
   */
  @Deprecated
  public Object getConstantValue(Object context, String qualifiedName);

  public String getAdminUserName();

  public boolean getEnableGuestLogin();

  public String getGuestUserRoleName();

  public boolean enablePersistentSessions();

  public File getMxClientSystemPath();

  public String getJavaKeyStorePassword();

  /**
   * Declared to throw FileNotFoundException, so callers must handle a certificate source that
   * cannot be opened.
   */
  public List<InputStream> getCACertificates() throws FileNotFoundException;

  public List<InputStream> getClientCertificates() throws FileNotFoundException;

  public List<String> getClientCertificatePasswords();

  @Deprecated
  public Map<String, WebServiceCertificateInfo> getWebServiceCertificates();

  public long getCSVExportBatchSize();

  public boolean shouldTrackWebServiceUserLastLogin();

  public String getSessionIdCookieName();

  public int getClusterManagerQueryTimeout();

  public boolean isLocalFileSystemCleaningEnabled();

  public String getStorageService();
}

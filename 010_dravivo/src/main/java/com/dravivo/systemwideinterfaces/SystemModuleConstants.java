/*
 * Holds string names for entities, associations and attributes of a module named "System", plus a
 * few numeric defaults and a separator character. Entity and association names are qualified as
 * module, then MODULE_SEPARATOR, then the simple name, for example "System.User" or
 * "System.Session_User". Attribute names such as "Password" or "SessionId" carry no module prefix.
 * They are meant to be paired with the entity constant they follow. The class has only static
 * constants and cannot be instantiated.
 */
package com.dravivo.systemwideinterfaces;

public final class SystemModuleConstants {
   /**
    * Qualified entity name: splitting at MODULE_SEPARATOR gives module "System" and entity "User".
    */
   public static final String USER = "System.User";
   public static final String USER_ROLE = "System.UserRole";
   public static final String USER_ROLES = "System.UserRoles";
   /**
    * USER_NAME and USER_ROLE_NAME share the value "Name". Which entity the attribute belongs to
    * comes only from the entity name it is used with. "Description", "Code" and "LastUpdate"
    * repeat in the same way further down.
    */
   public static final String USER_NAME = "Name";
   public static final String USER_ROLE_MODEL_GUID = "ModelGUID";
   public static final String USER_ROLE_NAME = "Name";
   public static final String USER_ROLE_DESCRIPTION = "Description";
   public static final String USER_PASSWORD = "Password";
   public static final String USER_LASTLOGIN = "LastLogin";
   public static final String USER_BLOCKED = "Blocked";
   public static final String USER_ACTIVE = "Active";
   public static final String USER_FAILEDLOGINS = "FailedLogins";
   public static final String USER_WEBSERVICEUSER = "WebServiceUser";
   public static final String USER_ISANONYMOUS = "IsAnonymous";
   public static final String LANGUAGE = "System.Language";
   public static final String LANGUAGE_CODE = "Code";
   public static final String LANGUAGE_DESCRIPTION = "Description";
   /**
    * Association names join two entity names with an underscore after the module prefix. Here User
    * links to Language.
    */
   public static final String USER_LANGUAGE = "System.User_Language";
   public static final String TIMEZONE = "System.TimeZone";
   public static final String TIMEZONE_CODE = "Code";
   public static final String TIMEZONE_DESCRIPTION = "Description";
   public static final String TIMEZONE_RAWOFFSET = "RawOffset";
   public static final String USER_TIMEZONE = "System.User_TimeZone";
   public static final String IMAGE = "System.Image";
   /**
    * Default image height and width are both 120. Changing one without the other changes the
    * default aspect ratio.
    */
   public static final int IMAGE_DEFAULT_HEIGHT = 120;
   public static final int IMAGE_DEFAULT_WIDTH = 120;
   public static final String SESSION = "System.Session";
   public static final String SESSION_USER = "System.Session_User";
   public static final String SESSION_SESSIONID = "SessionId";
   public static final String SESSION_LASTACTIVE = "LastActive";
   /**
    * Unlike the entity names above, these three qualified names start with a lowercase letter
    * after the separator. Any lookup must use them exactly as written.
    */
   public static final String GRANTABLE_ROLES = "System.grantableRoles";
   public static final String CHANGED_BY = "System.changedBy";
   public static final String OWNER = "System.owner";
   /**
    * No module prefix here, like the attribute names.
    */
   public static final String CREATED_DATE = "createdDate";
   public static final String CHANGED_DATE = "changedDate";
   public static final String FILE_DOCUMENT = "System.FileDocument";
   public static final String FILE_DOCUMENT_NAME = "Name";
   public static final String FILE_DOCUMENT_FILE_ID = "FileID";
   public static final String FILE_DOCUMENT_DELETE = "DeleteAfterDownload";
   public static final String FILE_DOCUMENT_CONTENT_ATTRIBUTE = "Contents";
   public static final String FILE_DOCUMENT_HAS_CONTENTS = "HasContents";
   /**
    * The underscores are part of the value and must be kept when matching this name.
    */
   public static final String FILE_DOCUMENT_FILE_NAME = "__FileName__";
   public static final String PRIVATE_FILE_DOCUMENT = "System.PrivateFileDocument";
   public static final String XAS_INSTANCE = "System.XASInstance";
   public static final String XAS_INSTANCE_LASTUPDATE = "LastUpdate";
   public static final String XAS_INSTANCE_XASID = "XASId";
   public static final String STATISTICS = "System.Statistics";
   public static final String STATISTICS_MAXCONCURRENT = "MaxNumberOfConcurrentUsers";
   public static final String STATISTICS_MAX_ANONYMOUS_CONCURRENT = "MaxNumberOfAnonymousConcurrentUsers";
   public static final String STATISTICS_MAX_NAMED_USERS = "MaxNumberOfNamedUsers";
   public static final String STATISTICS_LASTUPDATE = "LastUpdate";
   /**
    * Equals the prefix that every "System."-qualified constant in this class carries before
    * MODULE_SEPARATOR.
    */
   public static final String SYSTEM_MODULE_NAME = "System";
   public static final String CLUSTER_MANAGER = "System.ClusterManager";
   public static final String SCHEDULED_EVENT_INFORMATION = "System.ScheduledEventInformation";
   public static final String XML_DOCUMENT_FILE_DOCUMENT = "System.XMLDocument_FileDocument";
   public static final String LICENSE_INFORMATION = "System.LicenseInformation";
   public static final String USERLIMITATION_LICENSEINFORMATION = "System.UserLimitation_LicenseInformation";
   public static final String USER_LIMITATION = "System.UserLimitation";
   public static final String DEVICE_TYPE = "System.DeviceType";
   public static final String ERROR = "System.Error";
   public static final String ERROR_ERROR_TYPE = "ErrorType";
   public static final String ERROR_MESSAGE = "Message";
   public static final String ERROR_STACKTRACE = "Stacktrace";
   public static final String SOAP_FAULT = "System.SoapFault";
   public static final String SOAP_FAULT_CODE = "Code";
   public static final String SOAP_FAULT_REASON = "Reason";
   public static final String SOAP_FAULT_NODE = "Node";
   public static final String SOAP_FAULT_ROLE = "Role";
   public static final String SOAP_FAULT_DETAIL = "Detail";
   /**
    * A char rather than a String, so callers can pass it straight to indexOf or split logic on a
    * single character.
    */
   public static final char MODULE_SEPARATOR = '.';

   /**
    * Private and empty, so the class serves only as a holder for its constants.
    */
   private SystemModuleConstants() {
   }
}

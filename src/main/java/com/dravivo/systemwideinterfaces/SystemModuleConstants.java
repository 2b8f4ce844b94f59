/*
 * Holds the string names and a few numeric defaults that other code uses to refer to system-module
 * items. Values starting with "System." are the module name SYSTEM_MODULE_NAME joined by
 * MODULE_SEPARATOR to an item name. Short values such as "Name" or "Code" are unqualified member
 * names, grouped under the qualified constant they follow. Several members share one value: "Name"
 * is used by USER_NAME, USER_ROLE_NAME and FILE_DOCUMENT_NAME, and "LastUpdate" by both
 * XAS_INSTANCE_LASTUPDATE and STATISTICS_LASTUPDATE, so a value alone does not say which owner it
 * belongs to. The class is final and its constructor is private, so it only serves as a holder for
 * static fields and cannot be created or subclassed.
 */
package com.dravivo.systemwideinterfaces;

/**
 * <p>SystemModuleConstants class.</p>
 *
 */
public final class SystemModuleConstants {

    /** Constant <code>USER="System.User"</code> */
    public final static String USER = "System.User";
    /** Constant <code>USER_ROLE="System.UserRole"</code> */
    public final static String USER_ROLE = "System.UserRole";
    /** Constant <code>USER_ROLES="System.UserRoles"</code> */
    public final static String USER_ROLES = "System.UserRoles";
    /** Constant <code>USER_NAME="Name"</code> */
    public final static String USER_NAME = "Name";
    /** Constant <code>USER_ROLE_MODEL_GUID="ModelGUID"</code> */
    public final static String USER_ROLE_MODEL_GUID = "ModelGUID";
    /** Constant <code>USER_ROLE_NAME="Name"</code> */
    public final static String USER_ROLE_NAME = "Name";
    /** Constant <code>USER_ROLE_DESCRIPTION="Description"</code> */
    public final static String USER_ROLE_DESCRIPTION = "Description";
    /** Constant <code>USER_PASSWORD="Password"</code> */
    public final static String USER_PASSWORD = "Password";
    /** Constant <code>USER_LASTLOGIN="LastLogin"</code> */
    public final static String USER_LASTLOGIN = "LastLogin";
    /** Constant <code>USER_BLOCKED="Blocked"</code> */
    public final static String USER_BLOCKED = "Blocked";
    /** Constant <code>USER_ACTIVE="Active"</code> */
    public final static String USER_ACTIVE = "Active";
    /** Constant <code>USER_FAILEDLOGINS="FailedLogins"</code> */
    public final static String USER_FAILEDLOGINS = "FailedLogins";
    /** Constant <code>USER_WEBSERVICEUSER="WebServiceUser"</code> */
    public final static String USER_WEBSERVICEUSER = "WebServiceUser";
    /** Constant <code>USER_ISANONYMOUS="IsAnonymous"</code> */
    public final static String USER_ISANONYMOUS = "IsAnonymous";

    /** Constant <code>LANGUAGE="System.Language"</code> */
    public final static String LANGUAGE = "System.Language";
    /** Constant <code>LANGUAGE_CODE="Code"</code> */
    public final static String LANGUAGE_CODE = "Code";
    /** Constant <code>LANGUAGE_DESCRIPTION="Description"</code> */
    public final static String LANGUAGE_DESCRIPTION = "Description";

    /** Constant <code>USER_LANGUAGE="System.User_Language"</code> */
    public final static String USER_LANGUAGE = "System.User_Language";

    /** Constant <code>TIMEZONE="System.TimeZone"</code> */
    public final static String TIMEZONE = "System.TimeZone";
    /** Constant <code>TIMEZONE_CODE="Code"</code> */
    public final static String TIMEZONE_CODE = "Code";
    /** Constant <code>TIMEZONE_DESCRIPTION="Description"</code> */
    public final static String TIMEZONE_DESCRIPTION = "Description";
    /** Constant <code>TIMEZONE_RAWOFFSET="RawOffset"</code> */
    public final static String TIMEZONE_RAWOFFSET = "RawOffset";

    /** Constant <code>USER_TIMEZONE="System.User_TimeZone"</code> */
    public final static String USER_TIMEZONE = "System.User_TimeZone";

    /** Constant <code>IMAGE="System.Image"</code> */
    public final static String IMAGE = "System.Image";
    /** Constant <code>THUMBNAIL="System.Thumbnail"</code> */
    public final static String THUMBNAIL = "System.Thumbnail";
    /** Constant <code>THUMBNAIL_IMAGE="System.Thumbnail_Image"</code> */
    public final static String THUMBNAIL_IMAGE = "System.Thumbnail_Image";
    /** Constant <code>IMAGE_DEFAULT_HEIGHT=120</code> */
    public final static int IMAGE_DEFAULT_HEIGHT = 120;
    /** Constant <code>IMAGE_DEFAULT_WIDTH=120</code> */
    public final static int IMAGE_DEFAULT_WIDTH = 120;

    /** Constant <code>SESSION="System.Session"</code> */
    public final static String SESSION = "System.Session";
    /** Constant <code>SESSION_USER="System.Session_User"</code> */
    public final static String SESSION_USER = "System.Session_User";
    /** Constant <code>SESSION_SESSIONID="SessionId"</code> */
    public final static String SESSION_SESSIONID = "SessionId";
    /** Constant <code>SESSION_LASTACTIVE="LastActive"</code> */
    public final static String SESSION_LASTACTIVE = "LastActive";
    /**
     * Unqualified member name in the SESSION group, alongside SessionId and LastActive. Like every
     * String field here it is a compile-time constant, so Java copies the literal into each class
     * that reads it, and changing the text means recompiling those classes, not just this one. Any
     * equality check against "CSRFToken" is case-sensitive when done with String.equals.
     */
    public final static String SESSION_CSRFTOKEN = "CSRFToken";

    /**
     * Qualified name that follows the "System" plus '.' pattern used throughout this class. No
     * member-name constants are declared for this item, unlike USER or SESSION, so code that reads
     * its members has to supply those names itself.
     */
    public final static String STATE = "System.State";

    /**
     * Qualified name built the same way as STATE, with no member-name constants of its own. Only a
     * handful of qualified values break the capitalized-item pattern, namely
     * "System.grantableRoles", "System.changedBy" and "System.owner", and CREATED_DATE and
     * CHANGED_DATE carry no module prefix at all, so exact text matters when adding or comparing
     * names.
     */
    public final static String BACKGROUND_JOB = "System.BackgroundJob";

    /** Constant <code>GRANTABLE_ROLES="System.grantableRoles"</code> */
    public final static String GRANTABLE_ROLES = "System.grantableRoles";

    /** Constant <code>CHANGED_BY="System.changedBy"</code> */
    public final static String CHANGED_BY = "System.changedBy";

    /** Constant <code>OWNER="System.owner"</code> */
    public final static String OWNER = "System.owner";
    /** Constant <code>CREATED_DATE="createdDate"</code> */
    public final static String CREATED_DATE = "createdDate";
    /** Constant <code>CHANGED_DATE="changedDate"</code> */
    public final static String CHANGED_DATE = "changedDate";

    /** Constant <code>FILE_DOCUMENT="System.FileDocument"</code> */
    public final static String FILE_DOCUMENT = "System.FileDocument";
    /** Constant <code>FILE_DOCUMENT_NAME="Name"</code> */
    public final static String FILE_DOCUMENT_NAME = "Name";
    /** Constant <code>FILE_DOCUMENT_FILE_ID="FileID"</code> */
    public final static String FILE_DOCUMENT_FILE_ID = "FileID";
    /** Constant <code>FILE_DOCUMENT_DELETE="DeleteAfterDownload"</code> */
    public final static String FILE_DOCUMENT_DELETE = "DeleteAfterDownload";
    /** Constant <code>FILE_DOCUMENT_CONTENT_ATTRIBUTE="Contents"</code> */
    public final static String FILE_DOCUMENT_CONTENT_ATTRIBUTE = "Contents";
    /** Constant <code>FILE_DOCUMENT_HAS_CONTENTS="HasContents"</code> */
    public final static String FILE_DOCUMENT_HAS_CONTENTS = "HasContents";
    /** Constant <code>FILE_DOCUMENT_FILE_NAME="__FileName__"</code> */
    public final static String FILE_DOCUMENT_FILE_NAME = "__FileName__";

    /** Constant <code>PRIVATE_FILE_DOCUMENT="System.PrivateFileDocument"</code> */
    public final static String PRIVATE_FILE_DOCUMENT = "System.PrivateFileDocument";

    /** Constant <code>XAS_INSTANCE="System.XASInstance"</code> */
    public final static String XAS_INSTANCE = "System.XASInstance";
    /** Constant <code>XAS_INSTANCE_LASTUPDATE="LastUpdate"</code> */
    public final static String XAS_INSTANCE_LASTUPDATE = "LastUpdate";
    /** Constant <code>XAS_INSTANCE_XASID="XASId"</code> */
    public final static String XAS_INSTANCE_XASID = "XASId";

    /** Constant <code>STATISTICS="System.Statistics"</code> */
    public final static String STATISTICS = "System.Statistics";
    /** Constant <code>STATISTICS_MAXCONCURRENT="MaxNumberOfConcurrentUsers"</code> */
    public final static String STATISTICS_MAXCONCURRENT = "MaxNumberOfConcurrentUsers";
    /** Constant <code>STATISTICS_MAX_ANONYMOUS_CONCURRENT="MaxNumberOfAnonymousConcurrentUsers"</code> */
    public final static String STATISTICS_MAX_ANONYMOUS_CONCURRENT = "MaxNumberOfAnonymousConcurrentUsers";
    /** Constant <code>STATISTICS_MAX_NAMED_USERS="MaxNumberOfNamedUsers"</code> */
    public final static String STATISTICS_MAX_NAMED_USERS = "MaxNumberOfNamedUsers";
    /** Constant <code>STATISTICS_LASTUPDATE="LastUpdate"</code> */
    public final static String STATISTICS_LASTUPDATE = "LastUpdate";

    /** Constant <code>SYSTEM_MODULE_NAME="System"</code> */
    public final static String SYSTEM_MODULE_NAME = "System";

    /** Constant <code>CLUSTER_MANAGER="System.ClusterManager"</code> */
    public final static String CLUSTER_MANAGER = "System.ClusterManager";

    /** Constant <code>SCHEDULED_EVENT_INFORMATION="System.ScheduledEventInformation"</code> */
    public final static String SCHEDULED_EVENT_INFORMATION = "System.ScheduledEventInformation";

    /** Constant <code>XML_DOCUMENT_FILE_DOCUMENT="System.XMLDocument_FileDocument"</code> */
    public final static String XML_DOCUMENT_FILE_DOCUMENT = "System.XMLDocument_FileDocument";

    /** Constant <code>LICENSE_INFORMATION="System.LicenseInformation"</code> */
    public final static String LICENSE_INFORMATION = "System.LicenseInformation";

    /** Constant <code>USERLIMITATION_LICENSEINFORMATION="System.UserLimitation_LicenseInformation"</code> */
    public final static String USERLIMITATION_LICENSEINFORMATION = "System.UserLimitation_LicenseInformation";

    /** Constant <code>USER_LIMITATION="System.UserLimitation"</code> */
    public final static String USER_LIMITATION = "System.UserLimitation";

    /** Constant <code>DEVICE_TYPE="System.DeviceType"</code> */
    public final static String DEVICE_TYPE = "System.DeviceType";

    /** Constant <code>ERROR="System.Error"</code> */
    public final static String ERROR = "System.Error";
    /** Constant <code>ERROR_ERROR_TYPE="ErrorType"</code> */
    public final static String ERROR_ERROR_TYPE = "ErrorType";
    /** Constant <code>ERROR_MESSAGE="Message"</code> */
    public final static String ERROR_MESSAGE = "Message";
    /** Constant <code>ERROR_STACKTRACE="Stacktrace"</code> */
    public final static String ERROR_STACKTRACE = "Stacktrace";

    /** Constant <code>SOAP_FAULT="System.SoapFault"</code> */
    public final static String SOAP_FAULT = "System.SoapFault";
    /** Constant <code>SOAP_FAULT_CODE="Code"</code> */
    public final static String SOAP_FAULT_CODE = "Code";
    /** Constant <code>SOAP_FAULT_REASON="Reason"</code> */
    public final static String SOAP_FAULT_REASON = "Reason";
    /** Constant <code>SOAP_FAULT_NODE="Node"</code> */
    public final static String SOAP_FAULT_NODE = "Node";
    /** Constant <code>SOAP_FAULT_ROLE="Role"</code> */
    public final static String SOAP_FAULT_ROLE = "Role";
    /** Constant <code>SOAP_FAULT_DETAIL="Detail"</code> */
    public final static String SOAP_FAULT_DETAIL = "Detail";

    /**
     * Standard module name separator
     */
    public final static char MODULE_SEPARATOR = '.';

    /**
     * <p>Constructor for SystemModuleConstants.</p>
     */
    private SystemModuleConstants() {
        //private constructor
    }

}

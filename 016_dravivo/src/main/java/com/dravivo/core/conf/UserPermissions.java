/*
 * Constant sets of user member names, grouped by role and by read or write access.
 */
package com.dravivo.core.conf;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public interface UserPermissions {

    /**
     * Interface fields are implicitly public static final, and an ImmutableSet throws
     * UnsupportedOperationException on add or remove.
     */
    Set<String> adminRoleMetaDataAccess = ImmutableSet.of("Name", "LastLogin", "Blocked", "Active", "WebServiceUser", "IsAnonymous", "System.User_Language", "System.User_TimeZone", "System.UserRoles", "Password");

    Set<String> otherRolesMetaDataAccess = ImmutableSet.of("Name", "System.User_Language", "System.User_TimeZone", "System.UserRoles", "Password", "IsAnonymous");

    Set<String> userManagerReadAccess = ImmutableSet.of("Name", "LastLogin", "Active", "Blocked", "WebServiceUser", "IsAnonymous", "System.UserRoles", "System.User_Language", "System.User_TimeZone");

    /**
     * Every name here also appears in userManagerReadAccess.
     */
    Set<String> selfReadAccess = ImmutableSet.of("Name", "System.UserRoles", "System.User_TimeZone", "System.User_Language", "IsAnonymous");

    Set<String> userManagerWriteAccess = ImmutableSet.of("Name", "Password", "Active", "Blocked", "System.UserRoles", "System.User_TimeZone", "System.User_Language");

    /**
     * Every name here also appears in userManagerWriteAccess.
     */
    Set<String> selfWriteAccess = ImmutableSet.of("System.User_TimeZone", "Password", "System.User_Language");

    /**
     * Holds every name used by the other sets, and FailedLogins appears only here.
     */
    Set<String> allUserMembers = ImmutableSet.of("Name", "LastLogin", "Active", "Blocked", "System.UserRoles", "System.User_Language", "System.User_TimeZone", "FailedLogins", "IsAnonymous", "WebServiceUser", "Password");
}

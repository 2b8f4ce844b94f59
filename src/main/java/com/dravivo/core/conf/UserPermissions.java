package com.dravivo.core.conf;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * This interface exposes the necessary constants / shared definitions for the basic permission
 * checks performed on the System.User and System.UserRole objects.
 */
public interface UserPermissions {
    /**
     * <ul>
     *     <li>Name</li>
     *     <li>LastLogin</li>
     *     <li>Blocked</li>
     *     <li>Active</li>
     *     <li>WebServiceUser</li>
     *     <li>IsAnonymous</li>
     *     <li>System.User_Language</li>
     *     <li>System.User_TimeZone</li>
     *     <li>System.UserRoles</li>
     *     <li>Password</li>
     * </ul>
     */
    Set<String> adminRoleMetaDataAccess = ImmutableSet.of(
        "Name",
        "LastLogin",
        "Blocked",
        "Active",
        "WebServiceUser",
        "IsAnonymous",
        "System.User_Language",
        "System.User_TimeZone",
        "System.UserRoles",
        "Password"
    );
    /**
     * <ul>
     *     <li>Name</li>
     *     <li>System.User_Language</li>
     *     <li>System.User_TimeZone</li>
     *     <li>System.UserRoles</li>
     *     <li>Password</li>
     *     <li>IsAnonymous</li>
     * </ul>
     */
    Set<String> otherRolesMetaDataAccess = ImmutableSet.of(
        "Name",
        "System.User_Language",
        "System.User_TimeZone",
        "System.UserRoles",
        "Password",
        "IsAnonymous"
    );

    /**
     * <ul>
     *     <li>Name</li>
     *     <li>LastLogin</li>
     *     <li>Active</li>
     *     <li>Blocked</li>
     *     <li>WebServiceUser</li>
     *     <li>IsAnonymous</li>
     *     <li>System.UserRoles</li>
     *     <li>System.User_Language</li>
     *     <li>System.User_TimeZone</li>
     * </ul>
     */
    Set<String> userManagerReadAccess = ImmutableSet.of(
        "Name",
        "LastLogin",
        "Active",
        "Blocked",
        "WebServiceUser",
        "IsAnonymous",
        "System.UserRoles",
        "System.User_Language",
        "System.User_TimeZone"
    );

    /**
     * <ul>
     *     <li>Name</li>
     *     <li>System.UserRoles</li>
     *     <li>System.User_TimeZone</li>
     *     <li>System.User_Language</li>
     *     <li>IsAnonymous</li>
     * </ul>
     */
    Set<String> selfReadAccess = ImmutableSet.of(
        "Name",
        "System.UserRoles",
        "System.User_TimeZone",
        "System.User_Language",
        "IsAnonymous"
    );

    /**
     * <ul>
     *     <li>Name</li>
     *     <li>Password</li>
     *     <li>Active</li>
     *     <li>Blocked</li>
     *     <li>System.UserRoles</li>
     *     <li>System.User_TimeZone</li>
     *     <li>System.User_Language</li>
     * </ul>
     */
    Set<String> userManagerWriteAccess = ImmutableSet.of(
        "Name",
        "Password",
        "Active",
        "Blocked",
        "System.UserRoles",
        "System.User_TimeZone",
        "System.User_Language"
    );

    /**
     * <ul>
     *     <li>System.User_TimeZone</li>
     *     <li>Password</li>
     *     <li>System.User_Language</li>
     * </ul>
     */
    Set<String> selfWriteAccess = ImmutableSet.of(
        "System.User_TimeZone",
        "Password",
        "System.User_Language"
    );

    /**
     * <ul>
     *     <li>Name</li>
     *     <li>LastLogin</li>
     *     <li>Active</li>
     *     <li>Blocked</li>
     *     <li>System.UserRoles</li>
     *     <li>System.User_Language</li>
     *     <li>System.User_TimeZone</li>
     *     <li>FailedLogins</li>
     *     <li>IsAnonymous</li>
     *     <li>WebServiceUser</li>
     *     <li>Password</li>
     * </ul>
     */
    Set<String> allUserMembers = ImmutableSet.of(
        "Name",
        "LastLogin",
        "Active",
        "Blocked",
        "System.UserRoles",
        "System.User_Language",
        "System.User_TimeZone",
        "FailedLogins",
        "IsAnonymous",
        "WebServiceUser",
        "Password"
    );
}

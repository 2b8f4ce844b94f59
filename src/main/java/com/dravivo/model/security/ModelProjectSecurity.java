/*
 * Project-wide security document: the security level, the user roles, the admin account's name and
 * role, guest access with its role, the password policy and the sign-in microflow. The project
 * store finds it by class among the project documents and indexes its user roles by name once, at
 * construction.
 */
package com.dravivo.model.security;

import com.dravivo.model.projects.ModelSecurityLevel;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

/**
 * The security document of the project: security level, user roles, admin and guest settings and
 * the password policy.
 */
public class ModelProjectSecurity extends ModelElement {

    @ModelProperty(name = "SecurityLevel")
    private ModelSecurityLevel securityLevel;

    /**
     * Kept in model order; the store copies it into a name-keyed map, where a later role with a
     * duplicate name replaces an earlier one.
     */
    @ModelProperty(name = "UserRoles", elementType = ModelUserRole.class)
    private List<ModelUserRole> userRoles = Lists.newArrayList();

    @ModelProperty(name = "AdminUserName")
    private String adminUserName;

    /**
     * Stored as a role name string, as is the guest role, while userRoles holds the role elements
     * themselves.
     */
    @ModelProperty(name = "AdminUserRole")
    private String adminUserRole;

    @ModelProperty(name = "EnableGuestAccess")
    private boolean enableGuestAccess;

    @ModelProperty(name = "GuestUserRole")
    private String guestUserRole;

    @ModelProperty(name = "PasswordPolicySettings")
    private ModelPasswordPolicySettings passwordPolicySettings;

    /**
     * Microflow run when an anonymous session signs in; empty when there is none.
     */
    @ModelProperty(name = "SignInMicroflow")
    private String signInMicroflow = "";

    public ModelProjectSecurity(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public ModelSecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    public List<ModelUserRole> getUserRoles() {
        return userRoles;
    }

    public String getAdminUserName() {
        return adminUserName;
    }

    public String getAdminUserRole() {
        return adminUserRole;
    }

    public boolean getEnableGuestAccess() {
        return enableGuestAccess;
    }

    public String getGuestUserRole() {
        return guestUserRole;
    }

    public ModelPasswordPolicySettings getPasswordPolicySettings() {
        return passwordPolicySettings;
    }

    public String getSignInMicroflow() {
        return signInMicroflow;
    }
}

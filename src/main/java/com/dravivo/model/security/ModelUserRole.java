/*
 * A user role of the project: name, description, a system-administrator flag, which other roles
 * its members may manage, and whether they may manage users who have no role.
 */
package com.dravivo.model.security;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

/**
 * A user role of the project.
 */
public class ModelUserRole extends ModelElement {

    @ModelProperty(name = "Name")
    private String name;

    @ModelProperty(name = "Description")
    private String description;

    @ModelProperty(name = "IsSystemAdministrator")
    private boolean isSystemAdministrator;

    @ModelProperty(name = "ManageUsersWithoutRoles")
    private boolean manageUsersWithoutRoles;

    /**
     * Holds role names as strings rather than role elements, so entries are matched by name, not
     * by identity.
     */
    @ModelProperty(name = "ManageableRoles", elementType = String.class)
    private List<String> manageableRoles = Lists.newArrayList();

    public ModelUserRole(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean getIsSystemAdministrator() {
        return isSystemAdministrator;
    }

    public boolean getManageUsersWithoutRoles() {
        return manageUsersWithoutRoles;
    }

    public List<String> getManageableRoles() {
        return manageableRoles;
    }

    /**
     * Same value as getId: the element id under a second accessor name.
     */
    public UUID getGUID() {
        return getId();
    }
}

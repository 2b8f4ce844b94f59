package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The access to one member: an attribute (given by its path) or else an association (by its
 * qualified name).
 */
public class ModelMemberAccess extends ModelElement {

    @ModelProperty(name = "Attribute")
    private String attribute;

    @ModelProperty(name = "Association")
    private String association;

    @ModelProperty(name = "AccessRights")
    private ModelMemberAccessRights accessRights;

    public ModelMemberAccess(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getAssociation() {
        return association;
    }

    public ModelMemberAccessRights getAccessRights() {
        return accessRights;
    }
}

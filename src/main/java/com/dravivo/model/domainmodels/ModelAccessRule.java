package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

/**
 * An access rule of an entity: the user roles (by name) it applies to, whether they may create and
 * delete, an XPath constraint and the access to each member.
 */
public class ModelAccessRule extends ModelElement {

    @ModelProperty(name = "AllowedUserRoles", elementType = String.class)
    private List<String> allowedUserRoles = Lists.newArrayList();

    @ModelProperty(name = "AllowCreate")
    private boolean allowCreate;

    @ModelProperty(name = "AllowDelete")
    private boolean allowDelete;

    @ModelProperty(name = "XPathConstraint")
    private String xPathConstraint;

    @ModelProperty(name = "MemberAccesses", elementType = ModelMemberAccess.class)
    private List<ModelMemberAccess> memberAccesses = Lists.newArrayList();

    public ModelAccessRule(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public List<String> getAllowedUserRoles() {
        return allowedUserRoles;
    }

    public boolean getAllowCreate() {
        return allowCreate;
    }

    public boolean getAllowDelete() {
        return allowDelete;
    }

    public String getXPathConstraint() {
        return xPathConstraint;
    }

    public List<ModelMemberAccess> getMemberAccesses() {
        return memberAccesses;
    }
}

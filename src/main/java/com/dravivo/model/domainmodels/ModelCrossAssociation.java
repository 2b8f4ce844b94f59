/*
 * Describes an association that starts at an entity object of this module and ends at an entity of
 * another module, which is named only by a string. No code here assigns the fields; they carry
 * ModelProperty names and are read back through getters, and the qualified name is built from the
 * containing module.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * An association from an entity of this module to an entity of another module, given by its
 * qualified name.
 */
public class ModelCrossAssociation extends ModelElement {

    @ModelProperty(name = "Name")
    private String name;

    /**
     * The parent is held as an entity object flagged as a pointer, whereas Child below is a plain
     * string.
     */
    @ModelProperty(name = "Parent", isPointer = true)
    private ModelEntity parentPointer;

    @ModelProperty(name = "Child")
    private String child;

    @ModelProperty(name = "Type")
    private ModelAssociationType type;

    @ModelProperty(name = "Owner")
    private ModelAssociationOwner owner;

    @ModelProperty(name = "DeleteBehavior")
    private ModelDeleteBehavior deleteBehavior;

    public ModelCrossAssociation(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public ModelEntity getParentPointer() {
        return parentPointer;
    }

    public String getChild() {
        return child;
    }

    public ModelAssociationType getType() {
        return type;
    }

    public ModelAssociationOwner getOwner() {
        return owner;
    }

    public ModelDeleteBehavior getDeleteBehavior() {
        return deleteBehavior;
    }

    /**
     * Joins the module name and this name with a dot, e.g. module "Shop" and name "Order_Customer"
     * give "Shop.Order_Customer".
     */
    public String getQualifiedName() {
        return getModule().getName() + "." + name;
    }

    public String getUnqualifiedName() {
        return name;
    }

    public UUID getGUID() {
        return getId();
    }
}

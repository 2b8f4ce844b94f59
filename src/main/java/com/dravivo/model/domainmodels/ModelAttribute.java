/*
 * An entity's attribute as loaded from the model file: each field is filled from the model
 * property named in its annotation, and each getter returns that value as stored. The attribute
 * derives its qualified name from its containing entity and uses its element ID as its GUID.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * An attribute of an entity. Length applies to strings, LocalizeDate to date/times, Enumeration (a
 * qualified name) to enumerations.
 */
public class ModelAttribute extends ModelElement {

    @ModelProperty(name = "Name")
    private String name;

    @ModelProperty(name = "Type")
    private ModelAttributeType type;

    /**
     * Being an int, this holds 0 until the Length property is set.
     */
    @ModelProperty(name = "Length")
    private int length;

    @ModelProperty(name = "LocalizeDate")
    private boolean localizeDate;

    @ModelProperty(name = "Enumeration")
    private String enumeration;

    @ModelProperty(name = "Value")
    private ModelValueType value;

    public ModelAttribute(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public ModelAttributeType getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public boolean getLocalizeDate() {
        return localizeDate;
    }

    public String getEnumeration() {
        return enumeration;
    }

    public ModelValueType getValue() {
        return value;
    }

    /**
     * The container must be a ModelEntity, or the cast throws ClassCastException. For example, an
     * entity with qualified name "Shop.Order" and an attribute named "Total" give
     * "Shop.Order.Total".
     */
    public String getQualifiedName() {
        return ((ModelEntity) getContainer()).getQualifiedName() + "." + name;
    }

    /**
     * The attribute's GUID is its element ID.
     */
    public UUID getGUID() {
        return getId();
    }
}

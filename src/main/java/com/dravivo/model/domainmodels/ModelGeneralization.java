/*
 * Marks an entity that specializes another entity, whose name is kept in the Generalization
 * string. The four system-member queries are fixed to false here rather than read from stored
 * data, while ModelNoGeneralization stores real flags for them.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The entity specializes another entity; the system members are declared on the top of the
 * hierarchy.
 */
public class ModelGeneralization extends ModelGeneralizationBase {

    @ModelProperty(name = "Generalization")
    private String generalization;

    public ModelGeneralization(UUID id, ModelElement container) {
        super(id, container);
    }

    /**
     * Returns the stored name, whereas ModelNoGeneralization returns an empty string.
     */
    @Override
    public String getGeneralization() {
        return generalization;
    }

    @Override
    public boolean getHasOwnerAttr() {
        return false;
    }

    @Override
    public boolean getHasChangedByAttr() {
        return false;
    }

    @Override
    public boolean getHasCreatedDateAttr() {
        return false;
    }

    @Override
    public boolean getHasChangedDateAttr() {
        return false;
    }
}

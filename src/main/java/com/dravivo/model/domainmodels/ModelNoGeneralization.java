/*
 * Marks an entity with no super entity and stores four booleans saying which system members it
 * has. Its generalization is always the empty string, which is how the base class signals that no
 * super entity exists.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The entity is the top of its hierarchy; it says which system members (owner, changedBy,
 * createdDate, changedDate) it has.
 */
public class ModelNoGeneralization extends ModelGeneralizationBase {

    /**
     * These are primitive booleans, so each flag reads false unless a stored value sets it.
     */
    @ModelProperty(name = "HasOwnerAttr")
    private boolean hasOwnerAttr;

    @ModelProperty(name = "HasChangedByAttr")
    private boolean hasChangedByAttr;

    @ModelProperty(name = "HasCreatedDateAttr")
    private boolean hasCreatedDateAttr;

    @ModelProperty(name = "HasChangedDateAttr")
    private boolean hasChangedDateAttr;

    public ModelNoGeneralization(UUID id, ModelElement container) {
        super(id, container);
    }

    public boolean getHasOwnerAttr() {
        return hasOwnerAttr;
    }

    public boolean getHasChangedByAttr() {
        return hasChangedByAttr;
    }

    public boolean getHasCreatedDateAttr() {
        return hasCreatedDateAttr;
    }

    public boolean getHasChangedDateAttr() {
        return hasChangedDateAttr;
    }

    /**
     * An empty string rather than null, so callers can test for emptiness without a null check.
     */
    @Override
    public String getGeneralization() {
        return "";
    }
}

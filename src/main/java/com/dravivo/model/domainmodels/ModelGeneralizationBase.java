package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Whether an entity specializes another entity. Generalization is the qualified name of the super
 * entity, or empty if there is none.
 */
public abstract class ModelGeneralizationBase extends ModelElement {

    @ModelProperty(name = "Persistable")
    private boolean persistable;

    public ModelGeneralizationBase(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public boolean getPersistable() {
        return persistable;
    }

    public abstract String getGeneralization();

    public abstract boolean getHasOwnerAttr();

    public abstract boolean getHasChangedByAttr();

    public abstract boolean getHasCreatedDateAttr();

    public abstract boolean getHasChangedDateAttr();
}

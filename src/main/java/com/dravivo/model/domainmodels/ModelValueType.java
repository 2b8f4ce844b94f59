package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * How the value of an attribute is obtained: stored or calculated.
 */
public abstract class ModelValueType extends ModelElement {

    public ModelValueType(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }
}

/*
 * Abstract base for the rule kinds a validation rule holds; it records only the id and the
 * container.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * What a validation rule checks.
 */
public abstract class ModelRuleInfo extends ModelElement {

    public ModelRuleInfo(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }
}

package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * The attribute must have a value.
 */
public class ModelRequiredRuleInfo extends ModelRuleInfo {

    public ModelRequiredRuleInfo(UUID id, ModelElement container) {
        super(id, container);
    }
}

package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * The attribute value must be unique.
 */
public class ModelUniqueRuleInfo extends ModelRuleInfo {

    public ModelUniqueRuleInfo(UUID id, ModelElement container) {
        super(id, container);
    }
}

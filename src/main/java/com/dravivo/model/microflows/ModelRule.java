package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * A rule: a microflow that decides an exclusive split through a rule call.
 */
public class ModelRule extends ModelMicroflowBase {

    public ModelRule(UUID id, ModelElement container) {
        super(id, container);
    }
}

package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * Ends the current iteration of a loop.
 */
public class ModelContinueEvent extends ModelMicroflowObjectImpl {

    public ModelContinueEvent(UUID id, ModelElement container) {
        super(id, container);
    }
}

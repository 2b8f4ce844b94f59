package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * Ends a microflow by rethrowing the error being handled.
 */
public class ModelErrorEvent extends ModelMicroflowObjectImpl {

    public ModelErrorEvent(UUID id, ModelElement container) {
        super(id, container);
    }
}

package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * The first object whose attribute has the value.
 */
public class ModelFind extends ModelInspectAttribute {

    public ModelFind(UUID id, ModelElement container) {
        super(id, container);
    }
}

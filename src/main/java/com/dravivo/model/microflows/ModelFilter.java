package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * The objects whose attribute has the value.
 */
public class ModelFilter extends ModelInspectAttribute {

    public ModelFilter(UUID id, ModelElement container) {
        super(id, container);
    }
}

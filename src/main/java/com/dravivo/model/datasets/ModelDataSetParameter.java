package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * A parameter of a data set.
 */
public class ModelDataSetParameter extends ModelElement {

    public ModelDataSetParameter(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }
}

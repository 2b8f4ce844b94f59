package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * Where the rows of a data set come from.
 */
public abstract class ModelDataSetSource extends ModelElement {

    public ModelDataSetSource(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }
}

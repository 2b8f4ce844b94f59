package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * A column of a data set.
 */
public class ModelDataSetColumn extends ModelElement {

    public ModelDataSetColumn(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }
}

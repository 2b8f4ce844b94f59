package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * The access to a data set.
 */
public class ModelDataSetAccess extends ModelElement {

    public ModelDataSetAccess(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }
}

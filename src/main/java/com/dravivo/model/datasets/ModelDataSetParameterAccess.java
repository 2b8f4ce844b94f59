package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * The access of a module role to one parameter of a data set.
 */
public class ModelDataSetParameterAccess extends ModelElement {

    public ModelDataSetParameterAccess(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }
}

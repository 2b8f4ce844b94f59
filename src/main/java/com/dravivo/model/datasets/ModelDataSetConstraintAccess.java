package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * The constraint on a data set parameter for a module role.
 */
public class ModelDataSetConstraintAccess extends ModelElement {

    public ModelDataSetConstraintAccess(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }
}

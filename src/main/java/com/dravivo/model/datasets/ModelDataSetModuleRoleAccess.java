package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * The access of one module role to a data set.
 */
public class ModelDataSetModuleRoleAccess extends ModelElement {

    public ModelDataSetModuleRoleAccess(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }
}

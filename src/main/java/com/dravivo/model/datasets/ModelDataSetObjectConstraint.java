/*
 * An object parameter constraint that adds no state; ModelDataSetConstraintAccess sets its ID and
 * container.
 */
package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * An object parameter constraint.
 */
public class ModelDataSetObjectConstraint extends ModelDataSetConstraintAccess {

    public ModelDataSetObjectConstraint(UUID id, ModelElement container) {
        super(id, container);
    }
}

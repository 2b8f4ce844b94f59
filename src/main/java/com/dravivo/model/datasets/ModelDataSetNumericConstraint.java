/*
 * A numeric parameter constraint that adds no state; ModelDataSetConstraintAccess sets its ID and
 * container.
 */
package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * A numeric parameter constraint.
 */
public class ModelDataSetNumericConstraint extends ModelDataSetConstraintAccess {

    public ModelDataSetNumericConstraint(UUID id, ModelElement container) {
        super(id, container);
    }
}

/*
 * A date/time parameter constraint that adds no state; ModelDataSetConstraintAccess sets its ID
 * and container.
 */
package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * A date/time parameter constraint.
 */
public class ModelDataSetDateTimeConstraint extends ModelDataSetConstraintAccess {

    public ModelDataSetDateTimeConstraint(UUID id, ModelElement container) {
        super(id, container);
    }
}

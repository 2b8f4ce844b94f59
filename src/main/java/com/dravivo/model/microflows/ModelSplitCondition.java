/*
 * Abstract base of split conditions; it adds no state, and subclasses such as the rule-based
 * condition carry the deciding data.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;

import java.util.UUID;

/**
 * What an exclusive split decides on.
 */
public abstract class ModelSplitCondition extends ModelElementImpl {

    public ModelSplitCondition(UUID id, ModelElement container) {
        super(id, container);
    }
}

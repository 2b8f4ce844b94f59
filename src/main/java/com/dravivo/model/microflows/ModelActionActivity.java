/*
 * An activity that holds the single microflow action it runs, on top of the caption inherited from
 * ModelActivity.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * An activity that runs one action.
 */
public class ModelActionActivity extends ModelActivity {

    /**
     * The concrete action is a ModelMicroflowAction subclass, such as ModelAggregateAction or
     * ModelChangeAction.
     */
    @ModelProperty(name = "Action")
    private ModelMicroflowAction action;

    public ModelActionActivity(UUID id, ModelElement container) {
        super(id, container);
    }

    public ModelMicroflowAction getAction() {
        return action;
    }
}

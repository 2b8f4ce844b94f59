/*
 * Activity that runs a nested ModelMicroflowObjectCollection once for each object of a list
 * variable. It names both the iterated list and the loop variable, and has its own error handling
 * type.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * An activity that runs its body for each object of a list.
 */
public class ModelLoopedActivity extends ModelActivity {

    /**
     * The body, run once for each object of the list.
     */
    @ModelProperty(name = "ObjectCollection")
    private ModelMicroflowObjectCollection objectCollection;

    @ModelProperty(name = "LoopVariableName")
    private String loopVariableName;

    @ModelProperty(name = "IteratedListVariableName")
    private String iteratedListVariableName;

    /**
     * Separate from the error handling type that each ModelMicroflowAction inside the body
     * carries.
     */
    @ModelProperty(name = "ErrorHandlingType")
    private ModelErrorHandlingType errorHandlingType;

    public ModelLoopedActivity(UUID id, ModelElement container) {
        super(id, container);
    }

    public ModelMicroflowObjectCollection getObjectCollection() {
        return objectCollection;
    }

    public String getLoopVariableName() {
        return loopVariableName;
    }

    public String getIteratedListVariableName() {
        return iteratedListVariableName;
    }

    public ModelErrorHandlingType getErrorHandlingType() {
        return errorHandlingType;
    }

    /**
     * An alias of getLoopVariableName: both return the same field, so either name may be used.
     */
    public String getIteratorVariableName() {
        return loopVariableName;
    }

    /**
     * An alias of getIteratedListVariableName, returning the same field.
     */
    public String getListVariableName() {
        return iteratedListVariableName;
    }
}

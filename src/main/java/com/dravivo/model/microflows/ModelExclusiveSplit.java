/*
 * Microflow object that picks one outgoing flow. The decision lives in a ModelSplitCondition,
 * which can be an expression condition, and a caption and an error handling type sit beside it.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Chooses one outgoing flow by the value of an expression or a rule.
 */
public class ModelExclusiveSplit extends ModelMicroflowObjectImpl {

    @ModelProperty(name = "Caption")
    private String caption;

    /**
     * Declared as the abstract ModelSplitCondition, so callers test for
     * ModelExpressionSplitCondition or another subclass before reading it.
     */
    @ModelProperty(name = "SplitCondition")
    private ModelSplitCondition splitCondition;

    @ModelProperty(name = "ErrorHandlingType")
    private ModelErrorHandlingType errorHandlingType;

    public ModelExclusiveSplit(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getCaption() {
        return caption;
    }

    public ModelSplitCondition getSplitCondition() {
        return splitCondition;
    }

    public ModelErrorHandlingType getErrorHandlingType() {
        return errorHandlingType;
    }
}

package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A flow from one microflow object to another.
 */
public class ModelSequenceFlow extends ModelElementImpl {

    @ModelProperty(name = "OriginPointer", isPointer = true)
    private ModelMicroflowObject originPointer;

    @ModelProperty(name = "DestinationPointer", isPointer = true)
    private ModelMicroflowObject destinationPointer;

    /**
     * The split outcome this flow is taken for.
     */
    @ModelProperty(name = "NewCaseValue")
    private ModelCaseValue newCaseValue;

    /**
     * True for the flow taken when the origin fails with custom error handling.
     */
    @ModelProperty(name = "IsErrorHandler")
    private boolean isErrorHandler;

    public ModelSequenceFlow(UUID id, ModelElement container) {
        super(id, container);
    }

    public ModelMicroflowObject getOriginPointer() {
        return originPointer;
    }

    public ModelMicroflowObject getDestinationPointer() {
        return destinationPointer;
    }

    public ModelCaseValue getNewCaseValue() {
        return newCaseValue;
    }

    public boolean getIsErrorHandler() {
        return isErrorHandler;
    }
}

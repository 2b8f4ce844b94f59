/*
 * Abstract base of the actions an action activity runs. It holds only the error handling type,
 * which subclasses such as ModelCommitAction inherit along with its getter.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The action of an action activity.
 */
public abstract class ModelMicroflowAction extends ModelElementImpl {

    @ModelProperty(name = "ErrorHandlingType")
    private ModelErrorHandlingType errorHandlingType;

    public ModelMicroflowAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public ModelErrorHandlingType getErrorHandlingType() {
        return errorHandlingType;
    }
}

/*
 * Microflow action that retrieves objects from a ModelRetrieveSource, such as
 * ModelDatabaseRetrieveSource, and names the variable the result goes into.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Retrieves objects.
 */
public class ModelRetrieveAction extends ModelMicroflowAction {

    /**
     * Of an abstract type; the data type of the result comes from the source's getType.
     */
    @ModelProperty(name = "RetrieveSource")
    private ModelRetrieveSource retrieveSource;

    @ModelProperty(name = "ResultVariableName")
    private String resultVariableName;

    public ModelRetrieveAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public ModelRetrieveSource getRetrieveSource() {
        return retrieveSource;
    }

    public String getResultVariableName() {
        return resultVariableName;
    }
}

package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * The case value of a flow that does not leave a split.
 */
public class ModelNoCase extends ModelCaseValue {

    public ModelNoCase(UUID id, ModelElement container) {
        super(id, container);
    }

    @Override
    public String getStringRepresentation() {
        return "";
    }
}

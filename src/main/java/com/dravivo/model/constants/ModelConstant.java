package com.dravivo.model.constants;

import com.dravivo.model.projects.ModelModuleDocument;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A constant document; its value is configured at runtime and parsed with the data type.
 */
public class ModelConstant extends ModelModuleDocument {

    @ModelProperty(name = "Type")
    private String dataType;

    public ModelConstant(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getDataType() {
        return dataType;
    }
}

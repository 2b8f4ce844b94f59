package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The objects an object refers to over an association.
 */
public class ModelAssociationRetrieveSource extends ModelRetrieveSource {

    @ModelProperty(name = "StartVariableName")
    private String startVariableName;

    /**
     * Qualified name of the association followed.
     */
    @ModelProperty(name = "AssociationId")
    private String associationId;

    public ModelAssociationRetrieveSource(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getStartVariableName() {
        return startVariableName;
    }

    public String getAssociationId() {
        return associationId;
    }
}

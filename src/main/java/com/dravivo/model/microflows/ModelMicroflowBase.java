package com.dravivo.model.microflows;

import com.dravivo.model.projects.ModelModuleDocument;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A microflow or rule document: its objects and the sequence flows between them.
 */
public abstract class ModelMicroflowBase extends ModelModuleDocument {

    @ModelProperty(name = "Documentation")
    private String documentation;

    /**
     * Data type of the value the end events return, e.g. "Boolean" or "Nothing".
     */
    @ModelProperty(name = "ReturnType")
    private String returnType;

    /**
     * When false the microflow runs in sudo mode, without the entity access rules.
     */
    @ModelProperty(name = "ApplyEntityAccess")
    private boolean applyEntityAccess;

    @ModelProperty(name = "ObjectCollection")
    private ModelMicroflowObjectCollection objectCollection;

    /**
     * Every sequence flow of the microflow, also those inside loops.
     */
    @ModelProperty(name = "SequenceFlows", elementType = ModelSequenceFlow.class)
    private List<ModelSequenceFlow> sequenceFlows = new ArrayList<ModelSequenceFlow>();

    public ModelMicroflowBase(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getDocumentation() {
        return documentation;
    }

    public String getReturnType() {
        return returnType;
    }

    public boolean getApplyEntityAccess() {
        return applyEntityAccess;
    }

    public ModelMicroflowObjectCollection getObjectCollection() {
        return objectCollection;
    }

    public List<ModelSequenceFlow> getSequenceFlows() {
        return sequenceFlows;
    }
}

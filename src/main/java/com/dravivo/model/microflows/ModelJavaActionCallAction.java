/*
 * Model element for a microflow action that calls a Java action. It holds the action's qualified
 * name, one ModelJavaActionParameterMapping per argument and the name of the result variable.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Calls a Java action.
 */
public class ModelJavaActionCallAction extends ModelMicroflowAction {

    /**
     * Qualified name of the Java action.
     */
    @ModelProperty(name = "JavaAction")
    private String javaAction;

    /**
     * Starts as an empty ArrayList and is never reassigned here, so the getter does not return
     * null. Entries keep their insertion order.
     */
    @ModelProperty(name = "ParameterMappings", elementType = ModelJavaActionParameterMapping.class)
    private List<ModelJavaActionParameterMapping> parameterMappings = new ArrayList<ModelJavaActionParameterMapping>();

    @ModelProperty(name = "ResultVariableName")
    private String resultVariableName;

    public ModelJavaActionCallAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getJavaAction() {
        return javaAction;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers alter this element.
     */
    public List<ModelJavaActionParameterMapping> getParameterMappings() {
        return parameterMappings;
    }

    public String getResultVariableName() {
        return resultVariableName;
    }
}

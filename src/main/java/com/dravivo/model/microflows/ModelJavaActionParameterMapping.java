package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The argument given to one parameter of a Java action.
 */
public class ModelJavaActionParameterMapping extends ModelElementImpl {

    /**
     * Qualified name of the parameter, e.g. "MyModule.MyJavaAction.Amount".
     */
    @ModelProperty(name = "Parameter")
    private String parameter;

    /**
     * Expression for the value.
     */
    @ModelProperty(name = "Argument")
    private String argument;

    public ModelJavaActionParameterMapping(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getParameter() {
        return parameter;
    }

    public String getArgument() {
        return argument;
    }
}

package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The argument given to one parameter of a rule.
 */
public class ModelRuleCallParameterMapping extends ModelElementImpl {

    /**
     * Qualified name of the parameter, e.g. "MyModule.MyRule.Amount".
     */
    @ModelProperty(name = "Parameter")
    private String parameter;

    /**
     * Expression for the value.
     */
    @ModelProperty(name = "Argument")
    private String argument;

    public ModelRuleCallParameterMapping(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getParameter() {
        return parameter;
    }

    public String getArgument() {
        return argument;
    }
}

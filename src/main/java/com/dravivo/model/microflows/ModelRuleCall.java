package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A call of a rule with its arguments.
 */
public class ModelRuleCall extends ModelElementImpl {

    /**
     * Qualified name of the rule.
     */
    @ModelProperty(name = "Rule")
    private String rule;

    @ModelProperty(name = "ParameterMappings", elementType = ModelRuleCallParameterMapping.class)
    private List<ModelRuleCallParameterMapping> parameterMappings = new ArrayList<ModelRuleCallParameterMapping>();

    public ModelRuleCall(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getRule() {
        return rule;
    }

    public List<ModelRuleCallParameterMapping> getParameterMappings() {
        return parameterMappings;
    }

    /**
     * The rule runs as a microflow, so this is the qualified name of the rule.
     */
    public String getMicroflow() {
        return rule;
    }
}

package com.dravivo.model.domainmodels;

import com.dravivo.model.texts.ModelText;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A validation rule of an entity on one attribute (given by its qualified name); the rule info says
 * what is checked.
 */
public class ModelValidationRule extends ModelElement {

    @ModelProperty(name = "Attribute")
    private String attribute;

    @ModelProperty(name = "ErrorMessage")
    private ModelText message;

    @ModelProperty(name = "RuleInfo")
    private ModelRuleInfo ruleInfo;

    public ModelValidationRule(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public String getAttribute() {
        return attribute;
    }

    public ModelText getMessage() {
        return message;
    }

    public ModelRuleInfo getRuleInfo() {
        return ruleInfo;
    }
}

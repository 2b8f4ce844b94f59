/*
 * Stores the attribute name, the literal value and the UseValue flag of an equals-to rule; the
 * class keeps all three and does not itself choose between attribute and value.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The attribute must equal a value or another attribute.
 */
public class ModelEqualsToRuleInfo extends ModelRuleInfo {

    @ModelProperty(name = "EqualsToAttribute")
    private String equalsToAttribute;

    @ModelProperty(name = "Value")
    private String value;

    /**
     * A primitive boolean, so it reads false until it is set.
     */
    @ModelProperty(name = "UseValue")
    private boolean useValue;

    public ModelEqualsToRuleInfo(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getEqualsToAttribute() {
        return equalsToAttribute;
    }

    public String getValue() {
        return value;
    }

    public boolean getUseValue() {
        return useValue;
    }
}

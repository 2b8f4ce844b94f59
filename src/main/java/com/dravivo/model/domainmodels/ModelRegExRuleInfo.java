package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The attribute must match a regular expression document, given by its qualified name; the
 * expression itself is filled in when the component model store is built.
 */
public class ModelRegExRuleInfo extends ModelRuleInfo {

    @ModelProperty(name = "RegularExpression")
    private String regExIdentifier;

    private String regexExpression;

    public ModelRegExRuleInfo(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getRegExIdentifier() {
        return regExIdentifier;
    }

    public String getRegexExpression() {
        return regexExpression;
    }

    public void setRegexExpression(String regexExpression) {
        this.regexExpression = regexExpression;
    }
}

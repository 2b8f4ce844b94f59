/*
 * Split condition that decides through a rule: it holds one rule call, which names the rule and
 * maps the rule's parameters to argument expressions.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A rule that an exclusive split decides on.
 */
public class ModelRuleSplitCondition extends ModelSplitCondition {

    @ModelProperty(name = "RuleCall")
    private ModelRuleCall ruleCall;

    public ModelRuleSplitCondition(UUID id, ModelElement container) {
        super(id, container);
    }

    public ModelRuleCall getRuleCall() {
        return ruleCall;
    }
}

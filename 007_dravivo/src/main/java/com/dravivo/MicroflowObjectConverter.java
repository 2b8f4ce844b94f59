/*
 * Converts model microflow objects (exclusive and inheritance splits, looped activities and action
 * activities) into runtime microflow actions for one component. Splits are built here with their
 * parsed condition expressions or rule call arguments, loops get their body registered with the
 * microflow engine as a separately named structure, and action activities are handed to an
 * ActivityActionFactory. The engine is read from the component once in the constructor and reused
 * for every loop conversion.
 */
package com.dravivo;

import com.google.common.collect.Maps;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.languages.LanguageParser;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.model.microflows.ModelActionActivity;
import com.dravivo.model.microflows.ModelErrorHandlingType;
import com.dravivo.model.microflows.ModelExclusiveSplit;
import com.dravivo.model.microflows.ModelExpressionSplitCondition;
import com.dravivo.model.microflows.ModelInheritanceSplit;
import com.dravivo.model.microflows.ModelLoopedActivity;
import com.dravivo.model.microflows.ModelMicroflowObject;
import com.dravivo.model.microflows.ModelMicroflowObjectCollection;
import com.dravivo.model.microflows.ModelRuleCall;
import com.dravivo.model.microflows.ModelRuleCallParameterMapping;
import com.dravivo.model.microflows.ModelRuleSplitCondition;
import com.dravivo.modules.microflowengine.MicroflowEngineModule;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.actions.other.NestedLoopedMicroflowAction;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class MicroflowObjectConverter {

    private final MicroflowEngineModule engine;
    private final ActivityActionFactory activityActionFactory;

    /**
     * Set only in the constructor, and used to parse expressions and build every action this
     * converter creates.
     */
    private LocalComponent component;

    public MicroflowObjectConverter(LocalComponent component, ActivityActionFactory activityActionFactory) {
        this.component = component;
        this.engine = component.microflowEngine();
        this.activityActionFactory = activityActionFactory;
    }

    public LocalComponent getComponent() {
        return component;
    }

    /**
     * Chooses the conversion by the object's type; any other kind of object stops with an
     * exception.
     */
    public MicroflowAction createAction(ModelMicroflowObject microflowObject, ActivityNode node,
            final String microflowName) {
        MicroflowAction action = null;
        if (microflowObject instanceof ModelExclusiveSplit || microflowObject instanceof ModelInheritanceSplit) {
            action = createSplitAction(microflowObject);
        } else if (microflowObject instanceof ModelLoopedActivity) {
            action = createLoopedAction(node, (ModelLoopedActivity) microflowObject, microflowName);
        } else if (microflowObject instanceof ModelActionActivity) {
            // The component given at construction, not the node or the microflow name, is what the
            // activity factory receives.
            action = activityActionFactory.createActivityAction(this.component, (ModelActionActivity) microflowObject);
        } else {
            throw new DravivoRuntimeException("Unexpected microflow object '" + microflowObject);
        }

        return action;
    }

    private MicroflowAction createSplitAction(ModelMicroflowObject microflowObject) {
        MicroflowAction result = null;
        if (microflowObject instanceof ModelExclusiveSplit) {
            ModelExclusiveSplit exclusiveSplit = (ModelExclusiveSplit) microflowObject;
            // A split has either a rule condition or an expression condition; with a rule
            // condition the expression string is empty and so becomes null, and with an expression
            // condition the rule call is null, leaving the rule name null and the argument map
            // empty.
            ModelRuleCall ruleCall = exclusiveSplit.getSplitCondition() instanceof ModelRuleSplitCondition
                    ? ((ModelRuleSplitCondition) exclusiveSplit.getSplitCondition()).getRuleCall()
                    : null;
            String expressionStr = exclusiveSplit.getSplitCondition() instanceof ModelExpressionSplitCondition
                    ? ((ModelExpressionSplitCondition) exclusiveSplit.getSplitCondition()).getExpression()
                    : "";
            MxExpression expression = ("".equals(expressionStr)) ? null
                    : LanguageParser.parseMxExpression(this.component, expressionStr);
            String ruleQualifiedName = null;
            Map<String, MxExpression> arguments = Maps.newHashMap();
            if (ruleCall != null) {
                ruleQualifiedName = ruleCall.getMicroflow();
                for (ModelRuleCallParameterMapping mapping : ruleCall.getParameterMappings()) {
                    // Rule parameters are keyed by the text after the last dot, e.g.
                    // "Mod.Rule.order" becomes "order"; a name with no dot becomes the empty
                    // string.
                    String simpleParameterName = StringUtils.substringAfterLast(mapping.getParameter(), ".");
                    arguments.put(simpleParameterName,
                            LanguageParser.parseMxExpression(this.component, mapping.getArgument()));
                }
            }

            ExclusiveSplitAction exclusiveAction = new ExclusiveSplitAction(this.component,
                    exclusiveSplit.getSplitCondition(), expression, ruleQualifiedName, arguments);
            // The exclusive split keeps the error handling and caption set in the model.
            exclusiveAction.setErrorHandlingType(exclusiveSplit.getErrorHandlingType());
            exclusiveAction.setCaption(exclusiveSplit.getCaption());
            result = exclusiveAction;

        } else if (microflowObject instanceof ModelInheritanceSplit) {
            ModelInheritanceSplit inheritanceSplit = (ModelInheritanceSplit) microflowObject;
            InheritanceSplitAction inheritanceAction = new InheritanceSplitAction(
                    inheritanceSplit.getSplitVariableName());
            // An inheritance split always gets ROLLBACK error handling, whatever the model says.
            inheritanceAction.setErrorHandlingType(ModelErrorHandlingType.ROLLBACK);
            result = inheritanceAction;
        }
        return result;
    }

    private MicroflowAction createLoopedAction(ActivityNode node, ModelLoopedActivity microflowObject,
            String parentMicroflowName) {
        MicroflowAction action = null;
        ModelLoopedActivity loopedActivity = microflowObject;

        ModelMicroflowObjectCollection objectCollection = loopedActivity.getObjectCollection();
        // The loop body is registered as its own microflow structure under a derived name
        String nestedMicroflowName = parentMicroflowName + ".nested." + loopedActivity.getId();
        MicroflowDefinition nestedMicroflowStructure = engine.getMicroflowStructureFactory().createMicroflowStructure(nestedMicroflowName,
                objectCollection);
        // The body structure is registered before the action is built, because the nested action
        // refers to the body only by this name.
        engine.putMicroflowStructure(nestedMicroflowName, nestedMicroflowStructure);

        // The iterator and list variable names come straight from the model; the node is passed
        // along to the nested action unchanged.
        action = new NestedLoopedMicroflowAction(this.component, node, nestedMicroflowName,
                loopedActivity.getIteratorVariableName(), loopedActivity.getListVariableName());
        action.setErrorHandlingType(loopedActivity.getErrorHandlingType());

        return action;
    }

}

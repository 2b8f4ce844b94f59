/*
 * Turns model microflow objects into executable MicroflowAction instances. createAction dispatches
 * on the object's runtime type: exclusive and inheritance splits become split actions, looped
 * activities become a nested looped action backed by a freshly registered microflow structure, and
 * other action activities go to ActionActivityFactory. Any other object throws
 * DravivoRuntimeException. The component supplies the context for parsing expressions and the
 * engine module in which nested structures are registered.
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

/**
 *         Factory class to create action objects based on the MicroflowObject
 *         object
 */
public final class MicroflowActionFactory {


	/**
	 * Taken from the component once, at construction; used only to build and register nested loop
	 * structures.
	 */
	private final MicroflowEngineModule engineModule;
	private final ActionActivityFactory factory;

	private LocalComponent component;

	public MicroflowActionFactory(LocalComponent component, ActionActivityFactory factory) {
		this.component = component;
		this.engineModule = component.microflowEngine();
		this.factory = factory;
	}

	public LocalComponent getComponent() {
		return component;
	}

	/**
	 * Split types are tested first, then looped activities, then plain action activities, so an
	 * object matching an earlier test never reaches a later branch. The prefix is used only for
	 * loops, where it starts the nested namespace.
	 */
	public MicroflowAction createAction(ModelMicroflowObject mx, ActionContext actionContext, String prefix) {
		MicroflowAction action = null;
		if (mx instanceof ModelExclusiveSplit || mx instanceof ModelInheritanceSplit) {
			action = createSplitAction(mx);
		} else if (mx instanceof ModelLoopedActivity) {
			action = createLoopAction(actionContext, (ModelLoopedActivity) mx, prefix);
		} else if (mx instanceof ModelActionActivity) {
			action = this.factory.create(component, (ModelActionActivity) mx);
		} else {
			throw new DravivoRuntimeException("Unexpected microflow object '" + mx);
		}
		return action;
	}

	private MicroflowAction createSplitAction(ModelMicroflowObject mx) {
		MicroflowAction action = null;

		ModelRuleCall ruleCall = null;
		MxExpression mxExpression = null;
		String subMicroflowName = null;
		Map<String, MxExpression> parameters = null;

		if (mx instanceof ModelExclusiveSplit) {
			ModelExclusiveSplit decision = (ModelExclusiveSplit) mx;

			// Only a rule split condition yields a rule call; otherwise ruleCall stays null, so no
			// sub-microflow name or parameters are collected.
			ruleCall = decision.getSplitCondition() instanceof ModelRuleSplitCondition ? ((ModelRuleSplitCondition) decision.getSplitCondition()).getRuleCall() : null;

			String expressionString = (decision.getSplitCondition() instanceof ModelExpressionSplitCondition ) ? ((ModelExpressionSplitCondition) decision.getSplitCondition()).getExpression() : "";
			// A condition that is not an expression maps to the empty string, which leaves
			// mxExpression null instead of parsing an empty expression.
			mxExpression = "".equals(expressionString) ? null : LanguageParser.parseMxExpression(component, expressionString);

			subMicroflowName = null;

			parameters = Maps.newHashMap();
			if (ruleCall != null) {
				subMicroflowName = ruleCall.getMicroflow();

				// get parameters from the ruleCall
				for (ModelRuleCallParameterMapping p : ruleCall.getParameterMappings()) {
					// Keeps only the text after the last dot, e.g. "Module.Rule.amount" becomes
					// "amount"; a name with no dot becomes the empty key.
					String parameterName = StringUtils.substringAfterLast(p.getParameter(), ".");
					// Each argument is parsed now; a repeated short name overwrites the earlier
					// entry in the map.
					parameters.put(parameterName, LanguageParser.parseMxExpression(component, p.getArgument()));
				}
			}

			action = new ExclusiveSplitAction(component, decision.getSplitCondition(), mxExpression, subMicroflowName, parameters);
			action.setErrorHandlingType(decision.getErrorHandlingType());
			action.setCaption(decision.getCaption());
		} else if (mx instanceof ModelInheritanceSplit) {
			ModelInheritanceSplit decision = (ModelInheritanceSplit) mx;
			action = new InheritanceSplitAction(decision.getSplitVariableName());
			// Inheritance splits always get ROLLBACK error handling and no caption, whatever the
			// model holds.
			action.setErrorHandlingType(ModelErrorHandlingType.ROLLBACK);
		}

		return action;
	}

	private MicroflowAction createLoopAction(ActionContext actionContext,
			ModelLoopedActivity mx, String prefix) {
		MicroflowAction action = null;

		ModelMicroflowObjectCollection moc = mx.getObjectCollection();
		
		/* Attach the microflow structure object */
		String namespace = prefix + ".nested." + mx.getId();
		MicroflowStructure nestedMicroflowStructure = engineModule.getMicroflowStructureFactory().createStructure(namespace, moc);
		// The action is handed only the namespace, under which this structure is registered first.
		engineModule.putMicroflowStructure(namespace, nestedMicroflowStructure);

		action = new NestedLoopedMicroflowAction(component, actionContext, namespace, mx.getIteratorVariableName(), mx.getListVariableName());
		action.setErrorHandlingType(mx.getErrorHandlingType());
		
		return action;
	}

}

/*
 * Turns model microflow objects into runtime MicroflowAction instances for one component.
 * createMicroflowAction sorts objects three ways. Exclusive and inheritance splits become gateway
 * actions built here. Looped activities get a nested microflow structure that is built and
 * registered with the engine module. Action activities are handed to the action registry, and any
 * other object type throws.
 */
package com.dravivo.modules.microflowengine.actions.impl;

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
import com.dravivo.modules.microflowengine.actions.other.GatewayAction;
import com.dravivo.modules.microflowengine.actions.other.InheritanceSplitAction;
import com.dravivo.modules.microflowengine.actions.other.NestedLoopedMicroflowAction;
import com.dravivo.modules.microflowengine.microflow.impl.Activity;
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class MicroflowActionBuilder {
	/**
	 * Component passed to every action built here and used when parsing expressions.
	 */
	private LocalComponent m_component;
	private final MicroflowEngineModule m_microflowEngine;
	private final MicroflowActionRegistry m_actionRegistry;

	public MicroflowActionBuilder(MicroflowEngineModule microflowEngine,
			LocalComponent component, MicroflowActionRegistry actionRegistry) {
		m_component = component;
		m_microflowEngine = microflowEngine;
		m_actionRegistry = actionRegistry;
	}

	public LocalComponent getComponent() { return m_component; }

	/**
	 * structureId names the structure the object belongs to; it is used only to derive nested
	 * structure ids for loops.
	 */
	public MicroflowAction createMicroflowAction(ModelMicroflowObject object,
			Activity activity, String structureId) {
		MicroflowAction action = null;
		if (object instanceof ModelExclusiveSplit
				|| object instanceof ModelInheritanceSplit) {
			action = createGatewayAction(object);
		} else if (object instanceof ModelLoopedActivity) {
			action = createLoopedNestedMicroflowAction(activity,
					(ModelLoopedActivity) object, structureId);
		} else if (object instanceof ModelActionActivity) {
			action = m_actionRegistry.createMicroflowAction(m_component,
					(ModelActionActivity) object);
		} else {
			throw new DravivoRuntimeException(
					"Unexpected microflow object '" + object);
		}
		return action;
	}

	private MicroflowAction createGatewayAction(ModelMicroflowObject object) {
		MicroflowAction action = null;
		if (object instanceof ModelExclusiveSplit) {
			ModelExclusiveSplit modelExclusiveSplit = (ModelExclusiveSplit) object;
			// The rule call and the expression are each read only when the split condition has the
			// matching type. Otherwise the rule call is null and the expression string is empty,
			// which skips parsing.
			ModelRuleCall modelRuleCall = modelExclusiveSplit.getSplitCondition() instanceof ModelRuleSplitCondition
					? ((ModelRuleSplitCondition) modelExclusiveSplit
							.getSplitCondition()).getRuleCall()
					: null;
			String expressionValue = modelExclusiveSplit
					.getSplitCondition() instanceof ModelExpressionSplitCondition
							? ((ModelExpressionSplitCondition) modelExclusiveSplit
									.getSplitCondition()).getExpression()
							: "";
			MxExpression expression = "".equals(expressionValue) ? null
					: LanguageParser.parseMxExpression(m_component,
							expressionValue);
			String ruleName = null;
			Map<String, MxExpression> parameterMap = Maps.newHashMap();
			if (modelRuleCall != null) {
				ruleName = modelRuleCall.getRule();
				List<ModelRuleCallParameterMapping> parameterMappings = modelRuleCall
						.getParameterMappings();
				// Rule parameter names keep only the part after the last dot, so 'Mod.Rule.age'
				// becomes 'age'; a later mapping with the same key replaces an earlier one.
				for (ModelRuleCallParameterMapping mapping : parameterMappings) {
					parameterMap.put(
							StringUtils.substringAfterLast(mapping.getParameter(), "."),
							LanguageParser.parseMxExpression(m_component,
									mapping.getArgument()));
				}
			}
			action = new GatewayAction(m_component,
					modelExclusiveSplit.getSplitCondition(), expression,
					ruleName, parameterMap);
			// Error handling and caption both come from the exclusive split itself.
			action.setErrorHandlingType(modelExclusiveSplit.getErrorHandlingType());
			action.setCaption(modelExclusiveSplit.getCaption());
		} else if (object instanceof ModelInheritanceSplit) {
			ModelInheritanceSplit modelInheritanceSplit = (ModelInheritanceSplit) object;
			action = new InheritanceSplitAction(
					modelInheritanceSplit.getSplitVariableName());
			// An inheritance split takes no error handling setting from the model; it is fixed to
			// ROLLBACK.
			action.setErrorHandlingType(ModelErrorHandlingType.ROLLBACK);
		}

		return action;
	}

	private MicroflowAction createLoopedNestedMicroflowAction(
			Activity activity, ModelLoopedActivity modelLoopedActivity,
			String structureId) {
		MicroflowAction microflowAction = null;
		ModelMicroflowObjectCollection objectCollection = modelLoopedActivity.getObjectCollection();
		// The nested id extends the parent id, so a loop with id 'L1' in structure 'Flow' gets
		// 'Flow.nested.L1'.
		String nestedStructureId = structureId + ".nested." + modelLoopedActivity.getId();
		MicroflowStructure microflowStructure = m_microflowEngine
				.getMicroflowStructureFactory().createMicroflowStructure(
						nestedStructureId, objectCollection);
		// The nested structure is registered under the same id that NestedLoopedMicroflowAction
		// receives, since the action is given the id rather than the structure itself.
		m_microflowEngine.putMicroflowStructure(nestedStructureId, microflowStructure);
		// The action also gets the enclosing runtime Activity, the loop variable name and the name
		// of the list variable being iterated.
		microflowAction = new NestedLoopedMicroflowAction(
				m_component, activity,
				nestedStructureId,
				modelLoopedActivity.getLoopVariableName(),
				modelLoopedActivity.getIteratedListVariableName());
		// Error handling for the loop comes from the looped activity in the model.
		microflowAction.setErrorHandlingType(modelLoopedActivity
				.getErrorHandlingType());

		return microflowAction;
	}
}

/*
 * Produces the value that decides which branch a microflow split takes, reported under the gateway
 * output variable name. With an expression condition, the split expression is evaluated directly
 * in the calling microflow. With a rule condition, a separate rule microflow is built from the
 * named structure, and each of its input parameters is filled by evaluating the matching entry of
 * inputExpressions in the caller. The rule is then run synchronously, and its result becomes the
 * gateway value.
 */
package com.dravivo.modules.microflowengine.actions.other

import com.dravivo.core.component.LocalComponent
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.model.microflows.ModelExpressionSplitCondition
import com.dravivo.model.microflows.ModelRuleSplitCondition
import com.dravivo.model.microflows.ModelSplitCondition
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl

class GatewayAction(component: LocalComponent, condition: ModelSplitCondition, expression: MxExpression, microflowName: String, inputExpressions: java.util.Map[String, MxExpression]) extends MicroflowAction {

  override def getName: String = MicroflowActionConstants.GATEWAY

  override def getInputVariableNames: java.util.Set[String] = {
     import scala.collection.JavaConversions._     
     // The inputs are the variables read by every parameter mapping, plus those of the split
     // expression when there is one; for example, mappings that read a and b together with an
     // expression that reads b give {a, b}.
     val parameterVariables = inputExpressions.values.flatMap(_.referencedVariables)
     var variables = if (expression == null) parameterVariables else parameterVariables ++ expression.referencedVariables
     setAsJavaSet(variables.toSet)     
  }

  override def getOutputVariableName: String = MicroflowActionConstants.GATEWAY_OUTPUT_VARIABLE_NAME

  override def getInputConstants: java.util.Map[String, Object] = {
    import scala.collection.JavaConversions._
    mapAsJavaMap(Map[String, Object]((MicroflowActionConstants.MICROFLOW_STRUCTURE_NAME, microflowName), (MicroflowActionConstants.EXPRESSION, expression), (MicroflowActionConstants.PARAMETER_MAPPING, inputExpressions), (MicroflowActionConstants.EXCLUSIVE_SPLIT_TYPE, condition)))
  }
  
  def execute(microflow: Microflow): Any = {    
    import scala.collection.JavaConversions._
    var context = microflow.getContext
    condition match {
      case e:ModelExpressionSplitCondition => {
        expression.evaluate(microflow.getContext, microflow.getScopeVariables)
      }
      case r:ModelRuleSplitCondition => {
        val microflowStructure = component.microflowEngine.getMicroflowStructure(microflowName)
        val ruleMicroflow = new MicroflowImpl(component, context, microflowStructure, false, true)

        // Handle input expression
        microflowStructure.getInputParameters.foreach(parameter => {
          var parameterName = parameter.getName
          // Parameters are looked up by name, so each input parameter of the rule needs an entry
          // in inputExpressions; a missing name makes apply on the converted map throw
          // NoSuchElementException.
          var value = inputExpressions(parameterName).evaluate(context, microflow.getScopeVariables)
          ruleMicroflow.setVariable(parameterName, value)
        })

        component.core.executeSync[MicroflowImpl, AnyRef](ruleMicroflow)
      }
    }
  }

}

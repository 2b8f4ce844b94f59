/*
 * Assigns a value to a named variable in the running microflow's scope: the expression's result,
 * or null when no expression is given. The name and the expression are also published as input
 * constants, and the variables the expression reads are reported as the action's inputs.
 */
package com.dravivo

import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow

class SetVariableAction(variableName: String, expression: MxExpression) extends MicroflowAction {

  def getName: String = ActionNames.changeVariableAction
  override def getInputConstants: java.util.Map[String, Object] = {
    import scala.collection.JavaConversions._
    mapAsJavaMap(Map[String, Object]((ActionNames.variableNameKey, variableName), (ActionNames.valueKey, expression)))
  }
  def getInputVariableNames: java.util.Set[String] = {
    import scala.collection.JavaConversions._
    // Without an expression there are none; duplicate references collapse in the Set.
    setAsJavaSet(if (expression == null) Set[String]() else expression.referencedVariables.toSet)
  }

  /**
   * The expression is evaluated before the write, against the scope variables as they stand, so an
   * expression that reads variableName sees its old value.
   */
  def assignVariable(microflow: Microflow): Unit = {
    val value = if (expression == null) {
      null
    } else {
      expression.evaluate(microflow.getContext, microflow.getScopeVariables)
    }
    microflow.getScope.setVariable(variableName, value)
  }
  def execute(microflow: Microflow): Any = assignVariable(microflow)
}

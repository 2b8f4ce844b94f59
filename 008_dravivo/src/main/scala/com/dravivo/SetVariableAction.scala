/*
 * Defines a microflow action that assigns a value to a named scope variable. Execute evaluates the
 * expression against the microflow's context and scope variables and stores the result with
 * setVariable, or stores null when there is no expression. No type conversion is applied to the
 * result.
 */
package com.dravivo

import java.util

import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow

import scala.collection.JavaConversions._

class SetVariableAction(name: String, expression: MxExpression) extends MicroflowAction[Unit] {
  override def getName: String = ActionKeys.setVariableName
  override def getInputConstants: util.Map[String, Object] = {
    mapAsJavaMap(Map[String, Object](ActionKeys.name->name, ActionKeys.expression->expression))
  }
  override def getInputVariableNames: util.Set[String] = {
    if (expression == null) new util.HashSet[String]() else expression.referencedVariables.toSet[String]
  }
  override def execute(microflow: Microflow): Unit = {
    val value: Object = if (expression == null) {
      null
    } else {
      expression.evaluate(microflow.getContext, microflow.getScopeVariables)
    }
    microflow.getScope.setVariable(name, value)
  }

}

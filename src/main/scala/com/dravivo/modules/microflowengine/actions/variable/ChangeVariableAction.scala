/*
 * Defines a microflow action that assigns a scope variable the value of an expression.
 * getInputConstants exposes the name and expression under constant keys, and getInputVariableNames
 * reports the variables the expression reads. execute evaluates the expression against the
 * microflow's context and scope variables, then stores the result under the name.
 */
package com.dravivo.modules.microflowengine.actions.variable

import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow

import scala.collection.JavaConversions._

/**
 * change [variable] $variableName$, set = [expression] $expr$
 */
class ChangeVariableAction(variableName: String, expr: MxExpression) extends MicroflowAction {

  override def getName: String = MicroflowActionConstants.CHANGE_VARIABLE

  override def getInputConstants: java.util.Map[String, Object] =
    Map(
      MicroflowActionConstants.VARIABLE_NAME -> variableName,
      MicroflowActionConstants.EXPRESSION -> expr
    )

  override def getInputVariableNames: java.util.Set[String] = {
    if (expr == null) Set[String]() else expr.referencedVariables.toSet[String]
  }

  override def execute(microflow: Microflow): Unit = {
    // A missing expression sets the variable to null rather than failing.
    val value = if (expr == null) null else expr.evaluate(microflow.getContext, microflow.getScopeVariables)
    microflow.getScope.setVariable(variableName, value)
  }

}

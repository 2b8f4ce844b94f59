/*
 * Defines a microflow action that introduces a named variable into the current scope. The declared
 * data type and an optional initial expression decide its starting value. Its name, constants and
 * referenced variables serve as metadata, and execute stores the chosen value with setVariable.
 */
package com.dravivo

import java.util

import com.google.common.collect.Lists
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IDataType

import scala.collection.JavaConversions._

class CreateVariableAction(name: String, dataType: IDataType, expression: MxExpression) extends MicroflowAction[Unit] {
  override def getName: String = ActionKeys.createVariableName
  override def getInputConstants: util.Map[String, Object] = {
    mapAsJavaMap(Map[String, Object](ActionKeys.name->name, ActionKeys.dataType->dataType, ActionKeys.initialExpression->expression))
  }
  /**
   * Reports no input variables when there is no initial expression.
   */
  override def getInputVariableNames: util.Set[String] = {
    (if (expression == null) Set() else expression.referencedVariables.toSet[String])
  }
  override def execute(microflow: Microflow): Unit = {
    val value: Object = if (dataType.isList) {
      // List variables always start as an empty list
      Lists.newArrayList()
    } else if (expression == null) {
      // Without an initial expression the variable starts as null
      null
    } else {
      // The expression is evaluated against the microflow's context and current scope variables. A
      // null result skips the type conversion below.
      val evaluated = expression.evaluate(microflow.getContext, microflow.getScopeVariables)
      if (evaluated == null) {
        null
      } else {
        // For example, an Integer 5 for a Currency variable is stored as 5.0. A result that is not
        // a Number fails the cast with a ClassCastException.
        dataType.getType match {
          // Float and Currency values are stored as Double
          case IDataType.DataTypeEnum.Float => evaluated.asInstanceOf[Number].doubleValue().asInstanceOf[java.lang.Double]
          case IDataType.DataTypeEnum.Currency => evaluated.asInstanceOf[Number].doubleValue().asInstanceOf[java.lang.Double]
          case _ => evaluated
        }
      }
    }
    microflow.getScope.setVariable(name, value)
  }

}

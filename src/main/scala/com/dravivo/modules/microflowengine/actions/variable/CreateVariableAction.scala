/*
 * Declares a typed variable in the microflow scope and sets its initial value. The input constants
 * expose the name, data type and initial-value expression, and getInputVariableNames lists the
 * variables that expression reads, or none when there is no expression.
 */
package com.dravivo.modules.microflowengine.actions.variable

import com.google.common.collect.Lists
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

import scala.collection.JavaConversions._

/**
 * Create [$dataType$] [variable] $variableName$ = [expression] $initValExpr$
 */
class CreateVariableAction(variableName: String, dataType: IDataType, initValExpr: MxExpression) extends MicroflowAction {

  override def getName: String = MicroflowActionConstants.CREATE_VARIABLE

  override def getInputConstants: java.util.Map[String, Object] =
    Map(
      MicroflowActionConstants.VARIABLE_NAME -> variableName,
      MicroflowActionConstants.DATA_TYPE -> dataType,
      MicroflowActionConstants.INITIAL_VALUE -> initValExpr
    )

  override def getInputVariableNames: java.util.Set[String] = {
    if (initValExpr == null)
      Set[String]()
    else
      initValExpr.referencedVariables.toSet[String]
  }

  override def execute(microflow: Microflow): Unit = {
    // List types always start as a new empty ArrayList, and the initial expression is never
    // evaluated for them.
    val initialValue = if (dataType.isList)
      Lists.newArrayList()
    else {
      if (initValExpr == null)
        null
      else {
        initValExpr.evaluate(microflow.getContext, microflow.getScopeVariables) match {
          case null => null
          // Float and Currency results are widened to a boxed Double, so an expression yielding
          // the integer 5 stores 5.0. The cast throws if the result is not a Number.
          case number if DataTypeEnum.Float == dataType.getType || DataTypeEnum.Currency == dataType.getType =>
            Double.box(number.asInstanceOf[Number].doubleValue())

          case other => other
        }
      }
    }

    microflow.getScope.setVariable(variableName, initialValue)
  }

}

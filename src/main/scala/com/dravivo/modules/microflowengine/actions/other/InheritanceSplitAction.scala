/*
 * Splits on the runtime type of an object variable: the variable is read from the microflow,
 * converted to an object through MicroflowUtil, and its type is returned as the gateway output.
 */
package com.dravivo.modules.microflowengine.actions.other

import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.microflow.Microflow

class InheritanceSplitAction(variableName: String) extends MicroflowAction {

  override def getName: String = MicroflowActionConstants.GATEWAY
  override def getInputVariableNames: java.util.Set[String] = {
    import scala.collection.JavaConversions._
    setAsJavaSet(Set(variableName))
  }
  override def getOutputVariableName: String = MicroflowActionConstants.GATEWAY_OUTPUT_VARIABLE_NAME

  def execute(microflow: Microflow): Any = {
    val objectVariable = MicroflowUtil.translateVariableValueToObj(microflow.getVariable(variableName))
    // A variable that converts to null yields null rather than a type.
    if (objectVariable == null)
      null
    else
      objectVariable.getType
  }

}

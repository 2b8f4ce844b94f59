/*
 * Passes an object variable through unchanged. execute reads the variable named variableName from
 * the microflow, converts its value with MicroflowUtil.translateVariableValueToObj, and returns
 * that object as the result stored under outputVariableName. No type check appears here.
 */
package com.dravivo.modules.microflowengine.actions.mxobject

import com.dravivo.systemwideinterfaces.core._
import scala.collection.JavaConverters._
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.microflow.Microflow

class CastAction(variableName: String, outputVariableName: String) extends MicroflowAction {

  override def getName: String = MicroflowActionConstants.CAST

  override def getInputVariableNames: java.util.Set[String] = Set(variableName).asJava

  override def getOutputVariableName: String = outputVariableName

  def getVariableObject(microflow: Microflow): IDravivoObject =
    MicroflowUtil.translateVariableValueToObj(microflow.getVariable(variableName))

  override def execute(microflow: Microflow): AnyRef =
    getVariableObject(microflow)

}

/*
 * Represents the end of a microflow. Executing it evaluates the optional return expression and
 * stores the result as the microflow's return value, then returns null instead of a next element.
 * Evaluation runs through ErrorHandlingRunner, with which each instance registers when
 * constructed, and failures go to MicroflowUtil.processException.
 */
package com.dravivo

import java.util
import java.util.UUID

import com.dravivo.core.component.ICore
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.microflow.Microflow

import scala.collection.JavaConversions._

class EndEvent(core: ICore, list: util.List[MicroflowFlow], uuid: UUID, returnExpression: MxExpression = null) extends MicroflowElement(list, List.empty, uuid) with ErrorHandlingAction {
  ErrorHandlingRunner.register(this)

  /**
   * Builds an end event without a return expression, so the stored return value is null.
   */
  def this(core: ICore, list: util.List[MicroflowFlow], uuid: UUID) = {
    this(core, list, uuid, null)
  }
  override def executeWithErrorHandling(action: () => Unit, microflow: Microflow, onError: (Exception, Microflow) => Unit): Unit = {
    ErrorHandlingRunner.executeWithErrorHandling(this, action, microflow, onError)
  }
  def runEnd(context: MicroflowExecutionContext): Null = {
    executeWithErrorHandling(() => evaluateReturnValue(context), context, MicroflowUtil.processException)
    null
  }
  override def toString: String = {
    "End"
  }
  override def execute(context: MicroflowExecutionContext): MicroflowElement = {
    runEnd(context)
    null
  }
  final def evaluateReturnValue(context: MicroflowExecutionContext): Unit = {
    val returnValue =
      if (returnExpression == null) {
        null
      } else {
        returnExpression.evaluate(context.getContext, context.getScopeVariables)
      }
    context.setReturnValue(returnValue)
  }
}

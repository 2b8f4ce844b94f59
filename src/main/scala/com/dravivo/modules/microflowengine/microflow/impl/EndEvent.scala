/*
 * Defines a terminal microflow node with no outgoing flows. Executing it evaluates the optional
 * return expression against the microflow's context and scope variables, stores the result as the
 * return value, and returns null as the next object. With no expression, null is stored.
 * Exceptions from evaluating or storing go to MicroflowUtil.processException instead of
 * propagating from finish.
 */
package com.dravivo.modules.microflowengine.microflow.impl

import java.util.UUID
import java.{util ⇒ ju}

import com.dravivo.core.component.ICore
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.microflow.Microflow

import com.dravivo.MicroflowErrorRunner

import scala.collection.JavaConverters._

class EndEvent(
    core: ICore, nodes: ju.List[Flow],
    id: UUID, val returnValueExpr: MxExpression = null)
  extends MicroflowObject(nodes, List.empty[Flow].asJava, id)
  with MicroflowErrorRunner {

  def this(core: ICore, nodes: ju.List[Flow], id: UUID) = {
    // Expression could be null.
    this(core, nodes, id, null)
  }

  def runWithHandler(body: () ⇒ Unit, microflow: Microflow,
      handler: (Exception, Microflow) ⇒ Unit): Unit = {
    try body() catch { case e: Exception ⇒ handler(e, microflow) }
  }

  def finish(microflow: MicroflowImpl): Null = {
    def evaluateResult() {
      val result = returnValueExpr match {
        case null ⇒ null
        case e ⇒ e.evaluate(microflow.getContext, microflow.getScopeVariables)
      }
      microflow.setReturnValue(result)
    }
    runWithHandler(evaluateResult, microflow, MicroflowUtil.processException)
    null
  }

  override def toString = "End"

  override def execute(microflow: MicroflowImpl): MicroflowObject = finish(microflow)
}

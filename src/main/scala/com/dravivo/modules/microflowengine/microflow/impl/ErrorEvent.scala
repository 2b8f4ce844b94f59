/*
 * Defines a terminal microflow node that rethrows the scope's latest error, so executing it never
 * returns normally. A MicroflowException is rethrown as is. Any other Throwable is wrapped in one
 * together with the microflow context. Any other value produces a MicroflowException whose message
 * names that value.
 */
package com.dravivo.modules.microflowengine.microflow.impl

import java.util.UUID
import java.{util ⇒ ju}

import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.microflow.Microflow

import com.dravivo.MicroflowErrorRunner

import scala.collection.JavaConverters._

class ErrorEvent(
    nodes: ju.List[Flow], id: UUID)
  extends MicroflowObject(nodes, List.empty[Flow].asJava, id)
  with MicroflowErrorRunner {

  def runWithHandler(body: () ⇒ Unit,
                     microflow: Microflow,
                     handler: (Exception, Microflow) ⇒ Unit): Unit = {
    try body() catch { case e: Exception ⇒ handler(e, microflow) }
  }

  def throwError(microflow: MicroflowImpl): Null = {
    findLatestError(microflow)
    null
  }

  override def toString = "Error"

  override def execute(microflow: MicroflowImpl): MicroflowObject = {
    throwError(microflow)
  }

  /**
   * The declared type is Nothing because every branch throws. A null latest error matches no type
   * pattern and falls to the last case, which gives the message "Unexpected type 'null'".
   */
  private def findLatestError(microflow: MicroflowImpl): Nothing = {
    val lastError = microflow.getScope.getLatestError
    lastError match {
      case e: MicroflowException ⇒ throw e
      case e: Throwable ⇒ throw new MicroflowException(microflow.getContext, e)
      case _ ⇒ throw new MicroflowException(microflow.getContext,
        String.format("Unexpected type '%s'", lastError))
    }
  }
}

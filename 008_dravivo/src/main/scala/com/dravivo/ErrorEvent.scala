/*
 * Represents an error end of a microflow. Executing it rethrows the latest error recorded in the
 * scope as a MicroflowException, so execute never returns normally. Like EndEvent, it registers
 * with ErrorHandlingRunner on construction and delegates executeWithErrorHandling to it.
 */
package com.dravivo

import java.util
import java.util.UUID

import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.microflow.Microflow

import scala.collection.JavaConversions._

class ErrorEvent(list: util.List[MicroflowFlow], uuid: UUID) extends MicroflowElement(list, List.empty, uuid) with ErrorHandlingAction {
  ErrorHandlingRunner.register(this)
  override def executeWithErrorHandling(action: () => Unit, microflow: Microflow, onError: (Exception, Microflow) => Unit): Unit = {
    ErrorHandlingRunner.executeWithErrorHandling(this, action, microflow, onError)
  }
  def throwError(context: MicroflowExecutionContext): Null = {
    throwLatestError(context)
  }
  override def toString: String = "Error"
  override def execute(context: MicroflowExecutionContext): MicroflowElement = {
    throwError(context)
    null
  }
  private def throwLatestError(context: MicroflowExecutionContext): Nothing = {
    val latestError = context.getScope.getLatestError
    var me: Exception = null
    // An existing MicroflowException is rethrown unchanged. A null latest error produces a new
    // exception whose message reads "Unexpected type 'null'".
    if (latestError.isInstanceOf[MicroflowException]) {
      me = latestError.asInstanceOf[MicroflowException]
    } else if (latestError == null) {
      me = new MicroflowException(context.getContext, "Unexpected type '%s'".format(latestError))
    } else {
      // any other error is wrapped in a MicroflowException
      me = new MicroflowException(context.getContext, latestError)
    }
    throw me
  }
}

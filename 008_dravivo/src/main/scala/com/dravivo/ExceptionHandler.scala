/*
 * A serializable (Exception, Microflow) => Unit function that forwards each call, through apply or
 * handle, to MicroflowUtil.processException.
 */
package com.dravivo

import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.microflow.Microflow

class ExceptionHandler extends Function2[Exception, Microflow, Unit] with Serializable {

  def handle(e: Exception, microflow: Microflow): Unit = {
    MicroflowUtil.processException(e, microflow)
  }

  override def apply(e: Exception, microflow: Microflow): Unit = {
    handle(e, microflow)
  }
}

/*
 * Contract for elements that run an action against a microflow, passing any Exception to a
 * callback.
 */
package com.dravivo

import com.dravivo.modules.microflowengine.microflow.Microflow

trait ErrorHandlingAction {
  def executeWithErrorHandling(action: () => Unit, microflow: Microflow, onError: (Exception, Microflow) => Unit): Unit
}

/*
 * Declares a hook taking a body, the microflow and a handler for exceptions.
 */
package com.dravivo

import com.dravivo.modules.microflowengine.microflow.Microflow

trait MicroflowErrorRunner {
  def runWithHandler(body: () ⇒ Unit,
                     microflow: Microflow,
                     handler: (Exception, Microflow) ⇒ Unit): Unit
}

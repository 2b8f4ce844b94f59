package com.dravivo.core.session

import java.util.UUID
import com.dravivo.systemwideinterfaces.core.IContext

class NoActionDispatching extends ActionDispatching {
  /**
   * Runs the action on the caller's thread, recorded on the context as Worker does; garbage
   * collection and dispatcher teardown do nothing here.
   */
  def handleAction[R](context: IContext, execute: () => R): R = {
    context.setExecutionThread(Thread.currentThread())
    execute.apply
  }

  def collectGarbage(sessionId: UUID) {}

  def destroyDispatcher(sessionId: UUID) {}
}

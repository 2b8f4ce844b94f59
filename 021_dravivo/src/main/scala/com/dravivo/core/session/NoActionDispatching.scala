package com.dravivo.core.session

import java.util.UUID
import com.dravivo.systemwideinterfaces.core.IContext

class NoActionDispatching extends ActionDispatching {
  /**
   * Runs the action on the caller's thread; garbage collection and dispatcher teardown do nothing
   * here.
   */
  def handleAction[R](context: IContext, execute: () => R): R = execute.apply

  def collectGarbage(sessionId: UUID) {}

  def destroyDispatcher(sessionId: UUID) {}
}

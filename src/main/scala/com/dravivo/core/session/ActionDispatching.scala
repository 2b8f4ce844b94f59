/*
 * Picks the dispatching strategy from configuration: clustered components run each action directly
 * on the caller's thread, and all others hand actions to per-session actors.
 */
package com.dravivo.core.session

import java.util.UUID
import com.dravivo.core.component.LocalComponent
import akka.actor.ActorSystem
import com.dravivo.systemwideinterfaces.core.IContext

trait ActionDispatching {
  def handleAction[R](context: IContext, execute: () => R): R

  def collectGarbage(sessionId: UUID)

  def destroyDispatcher(sessionId: UUID)
}

object ActionDispatching {
  def apply(component: LocalComponent, system: ActorSystem): ActionDispatching = {
    if (component.configuration.isClustered) new NoActionDispatching
    else new ActionDispatchingActorSystem(component, system)
  }
}

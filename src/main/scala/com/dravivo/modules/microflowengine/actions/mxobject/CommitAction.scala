/*
 * Commits the objects held in one microflow variable and can tell listeners to refresh each of
 * them. execute runs commitVariable, which turns the variable's value into an object list. It then
 * commits that list through the core, with or without commit events depending on commitWithEvents.
 * Only after the commit, and only when sendRefreshEvent is set, does it send object refresh
 * events.
 */
package com.dravivo.modules.microflowengine.actions.mxobject

import com.dravivo.core.component.LocalComponent
import com.dravivo.core.event.EventConstants
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.microflow.Microflow
import org.osgi.service.event.Event

import scala.collection.JavaConversions._

class CommitAction(component: LocalComponent, variableName: String, commitWithEvents: Boolean,
                           sendRefreshEvent: Boolean)
  extends MicroflowAction {

  override def getInputVariableNames: java.util.Set[String] = {
    Set(variableName)
  }

  def commitVariable(microflow: Microflow): Unit = {
    val context = microflow.getContext
    val core = component.core
    val objects = MicroflowUtil.translateVariableValueToObjectList(microflow.getVariable(variableName))
    if (commitWithEvents) {
      core.commit(microflow.getContext, objects)
    } else {
      core.commitWithoutEvents(microflow.getContext, objects)
    }
    if (sendRefreshEvent) {
      val eventAdmin = component.runtime.getEventAdmin
      // one refresh event per committed object
      objects.foreach { dravivoObject =>
        // sendEvent delivers synchronously, so listeners handle one object's event before the next
        // is sent. The id is converted with toLong for the Guid property, and an empty list sends
        // no events.
        eventAdmin.sendEvent(new Event(EventConstants.RefreshObjectTopic, Map(
          EventConstants.Context -> context,
          EventConstants.Guid -> dravivoObject.getId.toLong
        )))
      }
    }
  }

  override def execute(microflow: Microflow) = {
    commitVariable(microflow)
  }

  override def getName = MicroflowActionConstants.COMMIT
}

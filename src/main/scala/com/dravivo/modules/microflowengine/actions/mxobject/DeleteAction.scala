/*
 * Deletes the objects held in one microflow variable. execute runs deleteVariable, which turns the
 * variable's value into an object list. Only if that list is non-empty does it ask the core to
 * delete the objects, and it may then send a class refresh.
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

class DeleteAction(component: LocalComponent, variableName: String, refreshEvents: java.lang.Boolean)
  extends MicroflowAction {

  override def getName = MicroflowActionConstants.DELETE

  override def getInputConstants: java.util.Map[String, AnyRef] = Map(
    MicroflowActionConstants.REFRESH_IN_CLIENT -> refreshEvents
  )

  override def getInputVariableNames: java.util.Set[String] = Set(variableName)

  def deleteVariable(microflow: Microflow) : Unit = {
    val objects = MicroflowUtil.translateVariableValueToObjectList(microflow.getVariable(variableName))
    if (objects.size > 0) {
      // The variable is removed from the scope only when the core reports that the delete
      // succeeded. The refresh below is sent either way.
      if (component.core.delete(microflow.getContext, objects)) {
        microflow.getScopeVariables.remove(variableName)
      }
      if (refreshEvents) {
        // The entity name comes from the first object's type alone. For example, deleting three
        // objects of one entity gives a single refresh for that entity.
        component.runtime.getEventAdmin.sendEvent(new Event(EventConstants.RefreshClassTopic, Map(
          EventConstants.Context -> microflow.getContext,
          EventConstants.EntityName -> objects(0).getType
        )))
      }
    }
  }

  override def execute(microflow: Microflow) = {
    deleteVariable(microflow)
  }
}

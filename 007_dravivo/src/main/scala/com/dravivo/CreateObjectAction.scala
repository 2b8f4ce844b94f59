/*
 * Creates one object of the configured entity as a microflow step and returns it as the step's
 * result. execute delegates to createObject, which asks the core to create the object in the
 * microflow's context and then, if refreshEvents is set, sends a class refresh for that entity.
 * The entity name and refresh flag are also reported as input constants, and outputVariable is
 * reported as the output variable name.
 */
package com.dravivo

import com.dravivo.core.component.LocalComponent
import com.dravivo.core.event.EventConstants
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import org.osgi.service.event.Event

import scala.collection.JavaConversions._

class CreateObjectAction(component: LocalComponent, entityName: String,
                         outputVariable: String, refreshEvents: java.lang.Boolean)
  extends MicroflowAction {

  /**
   * The Scala Map becomes a java.util.Map through the JavaConversions implicit import, so
   * refreshEvents goes in boxed.
   */
  override def getInputConstants: java.util.Map[String, AnyRef] =
    Map(
      ActionNames.EntityNameKey -> entityName,
      ActionNames.RefreshKey -> refreshEvents
    )

  override def getOutputVariableName = outputVariable

  override def getName = ActionNames.CreateActionName

  def createObject(microflow: Microflow): IDravivoObject = {
    val created = component.core.create(microflow.getContext, entityName)
    // The class refresh is sent after the object is created. A null refreshEvents would throw
    // NullPointerException when unboxed here.
    if (refreshEvents) {
      component.runtime.getEventAdmin.sendEvent(new Event(EventConstants.RefreshClassTopic, Map(
        EventConstants.Context -> microflow.getContext,
        EventConstants.EntityName -> entityName
      )))
    }
    created
  }

  override def execute(microflow: Microflow) = {
    createObject(microflow)
  }
}

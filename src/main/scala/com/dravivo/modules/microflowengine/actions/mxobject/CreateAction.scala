/*
 * Microflow action that creates an object of the given entity in the microflow's context. It
 * reports the entity name and refresh flag as input constants and names the output variable. When
 * the refresh flag is set, it also sends a refresh event for that entity.
 */
package com.dravivo.modules.microflowengine.actions.mxobject

import java.util

import com.dravivo.core.component.LocalComponent
import com.dravivo.core.event.EventConstants
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import org.osgi.service.event.Event

class CreateAction (
                     component: LocalComponent,
                     entityName: String,
                     outputVariableName: String,
                     refreshInClient: java.lang.Boolean) extends MicroflowAction {

  override def getName: String = {
    MicroflowActionConstants.CREATE
  }

  import collection.JavaConverters._
  /**
   * Each call wraps a new Scala immutable map, so the returned Java map rejects put and remove.
   */
  override def getInputConstants: util.Map[String, Object] = {
    Map[String,Object](
      MicroflowActionConstants.OBJECT_TYPE -> entityName,
      MicroflowActionConstants.REFRESH_IN_CLIENT -> refreshInClient
    ).asJava
  }

  override def getOutputVariableName: String = {
    outputVariableName
  }

  override def execute(microflow: Microflow): IDravivoObject = {
    val created = component.core.instantiate(microflow.getContext, entityName)
    // The event carries only the context and entity name, not the created object itself.
    if (refreshInClient) {
      val eventAdmin = component.runtime.getEventAdmin
      // sendEvent is synchronous, so refresh handlers run after the object is created above.
      eventAdmin.sendEvent(new Event(EventConstants.RefreshClassTopic, Map[String, Any](
        EventConstants.Context -> microflow.getContext,
        EventConstants.EntityName -> entityName
      ).asJava))
    }
    created
  }
}

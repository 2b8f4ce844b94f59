/*
 * Rolls back the object held in a microflow variable and writes the rolled back result into the
 * scope, or removes the variable when nothing comes back. It can also send refresh events through
 * the runtime's event admin. execute only delegates to rollbackVariable, so the action yields no
 * value.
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

class RollbackAction(
    private val component: LocalComponent,
    private val objectVariableName: String,
    private val refreshAfterRollback: java.lang.Boolean)
  extends
    MicroflowAction {

  override def getName: String = {
    MicroflowActionConstants.ROLLBACK
  }
  
  override def getInputVariableNames: java.util.Set[String] = {
    Set(this.objectVariableName)
  }
  
  override def getInputConstants: java.util.Map[String, AnyRef] = {
    mapAsJavaMap(Map[String, AnyRef](MicroflowActionConstants.REFRESH_IN_CLIENT -> this.refreshAfterRollback))
  }
  
  def rollbackVariable(microflow: Microflow) {
    val inputVariableValue = microflow.getVariable(this.objectVariableName)
    MicroflowUtil.translateVariableValueToObj(inputVariableValue) match {
      // A variable holding no object is left untouched and no events are sent.
      case null =>
      case objectToRollback =>
        val context = microflow.getContext
        // The rollback is performed with the sudo version of the microflow's context.
        val sudoContext = context.getSudoContext
        val refreshedObj = this.component.core.rollback(sudoContext, objectToRollback)
        // A rolled back object that no longer exists is dropped from the scope
        refreshedObj match {
          case null =>
            microflow.getScopeVariables.remove(this.objectVariableName)
          case x =>
            // Otherwise the variable is rebound to the object returned by the rollback.
            microflow.getScope.setVariable(this.objectVariableName, x)
        }
        // The entity-level refresh event is sent whenever the flag is set. It uses the original
        // object's type because the returned object may be null. The object-level event follows
        // only when an object came back, and it carries that object's id as a long.
        if (this.refreshAfterRollback) {
          val eventAdmin = this.component.runtime.getEventAdmin
          eventAdmin.sendEvent(new Event(EventConstants.RefreshClassTopic, Map[String, AnyRef](EventConstants.Context -> microflow.getContext, EventConstants.EntityName -> objectToRollback.getType): java.util.Map[String, AnyRef]))
          refreshedObj match {
            case null =>
            case obj =>
              eventAdmin.sendEvent(new Event(EventConstants.RefreshObjectTopic, Map[String, Any](EventConstants.Context -> context, EventConstants.Guid -> obj.getId.toLong): java.util.Map[String, Any]))
          }
        }
    }
  }
  
  override def execute(microflow: Microflow): Any = {
    this.rollbackVariable(microflow)
  }
}

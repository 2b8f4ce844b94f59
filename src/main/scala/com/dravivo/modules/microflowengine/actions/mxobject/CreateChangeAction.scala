/*
 * Instantiates a new object of the meta object's entity and applies a list of ChangeActionItem
 * changes to it as one microflow step. instantiateObject creates the object in the microflow's
 * context. It passes the object, the changes, the commit mode and the refresh flag to applyChange
 * from ChangeObjectSupport. If requested, it then sends a class refresh. The toId and toIdList
 * overrides supply ChangeObjectSupport with the conversion of variable values into identifiers
 * through MicroflowUtil.
 */
package com.dravivo.modules.microflowengine.actions.mxobject

import com.dravivo.core.actionmanagement.ActionManager
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.event.EventConstants
import com.dravivo.core.objectmanagement.DravivoObject
import com.dravivo.ChangeObjectSupport
import com.dravivo.model.microflows.ModelCommitEnum
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import org.osgi.service.event.Event

import scala.collection.JavaConversions._

class CreateChangeAction(component: LocalComponent, metaObject: IMetaObject, commitMode: ModelCommitEnum,
                               outputVariable: String, changes: java.util.List[ChangeActionItem], refreshEvents: java.lang.Boolean)
  extends ChangeObjectSupport with MicroflowAction {

  /**
   * The action manager is fetched once, when the action is built.
   */
  val actionManager: ActionManager = component.actionManager()

  /**
   * Gives ChangeObjectSupport the component it works with.
   */
  override def getComponent: LocalComponent = this.component

  override def getName = MicroflowActionConstants.CREATE_AND_CHANGE

  override def getOutputVariableName = outputVariable

  def instantiateObject(microflow: Microflow) : DravivoObject = {
    val context = microflow.getContext
    val sudoContext = context.getSudoContext
    val scope = microflow.getScope
    // The cast lets a null result through but fails with ClassCastException for any other
    // IDravivoObject implementation.
    val dravivoObject = component.core.instantiate(context, metaObject.getName).asInstanceOf[DravivoObject]

    // When instantiate returns null, the changes are skipped, but the refresh event below is still
    // sent and null is returned as the step's result.
    if (dravivoObject != null) {
      applyChange(component, microflow, dravivoObject, changes, commitMode, refreshEvents)
    }

    // refreshEvents is unboxed here, so it must be non-null. The event names the meta object's
    // entity rather than the new instance.
    if (refreshEvents) {
      component.runtime.getEventAdmin.sendEvent(new Event(EventConstants.RefreshClassTopic, Map(
        EventConstants.Context -> context,
        EventConstants.EntityName -> metaObject.getName
      )))
    }

    dravivoObject
  }

  override def toIdList(variableValue: Any): java.util.List[IDravivoIdentifier] = {
    MicroflowUtil.translateVariableValueToIdList(variableValue)
  }

  override def toId(variableValue: Any): IDravivoIdentifier = {
    MicroflowUtil.translateVariableValueToId(variableValue)
  }

  override def execute(microflow: Microflow) = {
    instantiateObject(microflow)
  }
}

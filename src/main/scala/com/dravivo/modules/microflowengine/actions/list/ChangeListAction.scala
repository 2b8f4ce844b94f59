/*
 * Applies one list change (add, clear, remove or set) to the list held in a microflow variable.
 * The reported inputs are the list variable plus any variables the expression references.
 * `execute` delegates to `applyChange`, which reads the list and evaluates the expression against
 * the scope variables only when the operation needs objects.
 */
package com.dravivo.modules.microflowengine.actions.list

import java.{util => ju}

import com.google.common.collect.Lists
import com.dravivo.core.component.LocalComponent
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.model.microflows.ModelChangeListActionType
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.collection.JavaConversions._

class ChangeListAction(component: LocalComponent, listVariableName: String, changeType: ModelChangeListActionType, expression: MxExpression)
  extends MicroflowAction {

  override def getName: String = MicroflowActionConstants.CHANGE_LIST

  override def getInputConstants: ju.Map[String, Object] = Map[String, Object](MicroflowActionConstants.CHANGE_LIST_ACTIONTYPE -> changeType, MicroflowActionConstants.EXPRESSION -> expression)

  /**
   * A null expression contributes no names, and the set merges duplicates with the list name.
   */
  override def getInputVariableNames: ju.Set[String] = Set(listVariableName) ++ (if (expression == null) new ju.ArrayList[String]() else expression.referencedVariables())

  def applyChange(microflow: Microflow): Unit = {
    val context: IContext = microflow.getContext
    val list = MicroflowUtil.translateVariableValueToObjectList(microflow.getVariable(listVariableName))
    // A single identifier is retrieved as one object; anything else is read as a list of objects.
    def resolveObjects() : ju.List[IDravivoObject] = {
      expression.evaluate(context, microflow.getScopeVariables) match {
        case imo: IDravivoIdentifier => Lists.newArrayList(component.core.retrieveId(context, imo))
        case other => MicroflowUtil.translateVariableValueToObjectList(other)
      }
    }

    // `CLEAR` never calls `resolveObjects`, so only it can run with a null expression; the other
    // three evaluate the expression once each.
    changeType match {
      case ModelChangeListActionType.ADD => list.addAll(resolveObjects())
      case ModelChangeListActionType.CLEAR => list.clear()
      // `removeAll` drops every equal occurrence, so `[a, b, a]` minus `[a]` leaves `[b]`.
      case ModelChangeListActionType.REMOVE => list.removeAll(resolveObjects())
      // The expression is evaluated and copied before the list is cleared.
      case ModelChangeListActionType.SET =>
        val newObjects = new ju.ArrayList[IDravivoObject](resolveObjects())
        list.clear()
        list.addAll(newObjects)
    }
  }

  /**
   * The change is the only effect; the returned value is `Unit`.
   */
  override def execute(microflow: Microflow): Any = applyChange(microflow)
}

/*
 * Applies one change to a list held in a microflow variable: it adds objects, removes them, clears
 * the list, or replaces its contents with the objects an expression yields. execute calls
 * applyChange and returns BoxedUnit.UNIT, so the action produces no output value. The list is
 * changed in place, as returned by MicroflowUtil.translateVariableValueToObjectList.
 */
package com.dravivo

import java.util

import com.google.common.collect.Lists
import com.dravivo.core.component.LocalComponent
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.model.microflows.ModelChangeListActionType
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

import scala.collection.JavaConversions._
import scala.runtime.BoxedUnit

class ChangeListAction(component:LocalComponent,listVariableName: String, changeType: ModelChangeListActionType, valueExpression: MxExpression) extends MicroflowAction {

  override def getName = ActionKeys.CHANGE_LIST_NAME

  override def getInputConstants: util.Map[String, AnyRef] = mapAsJavaMap(Map(
    ActionKeys.CHANGE_TYPE -> changeType,
    ActionKeys.VALUE_EXPRESSION -> valueExpression))

  /**
   * The list variable is always an input. When valueExpression is null, the union adds an empty
   * list, so the list variable is the only input.
   */
  override def getInputVariableNames: util.Set[String] = Set(listVariableName) ++ (if (valueExpression == null) new util.ArrayList[String]() else valueExpression.referencedVariables)

  def applyChange(microflow: Microflow):Unit = {

    val context = microflow.getContext()
    val list = MicroflowUtil.translateVariableValueToObjectList(microflow.getVariable(listVariableName))

    // This is a def, not a val, so the expression is evaluated only by the branches that call it;
    // CLEAR never evaluates it. An identifier result is fetched through component.core.retrieveId
    // and wrapped in a one-element list. Any other result, such as a single object or a list, goes
    // through translateVariableValueToObjectList.
    def evaluateObjects: util.List[IDravivoObject] = {
      valueExpression.evaluate(context, microflow.getScopeVariables) match {
        case id: IDravivoIdentifier =>
          Lists.newArrayList(component.core.retrieveId(context, id))
        case obj =>
          MicroflowUtil.translateVariableValueToObjectList(obj)
      }
    }

    changeType match {
      case ModelChangeListActionType.ADD => list.addAll(evaluateObjects)
      case ModelChangeListActionType.CLEAR => list.clear()
      // java.util.List.removeAll drops every element equal to any evaluated object, so duplicates
      // in the list are all removed.
      case ModelChangeListActionType.REMOVE => list.removeAll(evaluateObjects)
      // Evaluates and copies before clearing, so the list ends up holding exactly the evaluated objects.
      case ModelChangeListActionType.SET =>
        val newObjects = new util.ArrayList[IDravivoObject](evaluateObjects)
        list.clear()
        list.addAll(newObjects)
    }
  }

  override def execute(microflow: Microflow): AnyRef = {
    applyChange(microflow)
    BoxedUnit.UNIT
  }
}

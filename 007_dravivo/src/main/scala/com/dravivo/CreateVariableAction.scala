/*
 * Defines a microflow action that stores one variable in the microflow scope. It reports its name,
 * data type and expression as input constants, and the variables the expression references as its
 * inputs. On execute it computes a value and stores it under variableName.
 */
package com.dravivo

import java.{util ⇒ ju}

import com.google.common.collect.Lists
import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow

import scala.collection.JavaConversions.{mapAsJavaMap, setAsJavaSet}
import scala.collection.JavaConverters._

class CreateVariableAction(
    variableName: String, dataType: IDataType, expression: MxExpression) extends MicroflowAction {

  override def getName = ActionNames.createVariable

  override def getInputConstants: ju.Map[String, Object] = {
    val consts = Map[String, Object](
      ActionNames.variableName → variableName,
      ActionNames.dataType → dataType,
      ActionNames.expression → expression)
    mapAsJavaMap(consts)
  }

  override def getInputVariableNames: ju.Set[String] = {
    // With a null expression the action reads no variables. Otherwise it reads exactly the
    // variables the expression refers to.
    val vars = expression match {
      case null ⇒ Set.empty[String]
      case e: MxExpression ⇒ e.referencedVariables.asScala.toSet
    }
    setAsJavaSet(vars)
  }

  def assignVariable(microflow: Microflow) {
    // List types always start as a new empty ArrayList, and the expression is never evaluated for
    // them.
    val value = if (dataType.isList) {
      Lists.newArrayList
    } else {
      expression match {
        case null ⇒ null
        case expr ⇒ expr.evaluate(microflow.getContext, microflow.getScopeVariables) match {
          case null ⇒ null
          case value ⇒ dataType.getType match {
            // Float and Currency results are cast to Number and widened to double, so an Integer 3
            // is stored as 3.0. A result that is not a Number fails the cast.
            case IDataType.DataTypeEnum.Float | IDataType.DataTypeEnum.Currency ⇒
              value.asInstanceOf[Number].doubleValue()
            case _ ⇒ value
          }
        }
      }
    }
    microflow.getScope.setVariable(variableName, value)
  }

  override def execute(microflow: Microflow) {
    assignVariable(microflow)
  }
}

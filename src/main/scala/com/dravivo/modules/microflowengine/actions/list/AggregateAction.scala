/*
 * Computes COUNT, MAXIMUM, MINIMUM, AVERAGE or SUM over one attribute of the objects in a list
 * variable, in memory. execute resolves the attribute path and whether the attribute is decimal,
 * then dispatches on the function. Every value-based function reads through collectReadableValues.
 * That method skips objects whose member is not readable in the context, and it drops null values.
 * So an empty list, or one with no readable non-null values, yields null for max, min and average
 * and a typed zero for sum.
 */
package com.dravivo.modules.microflowengine.actions.list

import java.math.{BigDecimal, MathContext}
import java.util

import com.dravivo.core.component.LocalComponent
import com.dravivo.model.microflows.ModelAggregateFunctionEnum
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.util.paths.Paths

import scala.collection.JavaConversions._

class AggregateAction(component:LocalComponent, listVariableName: String, function: ModelAggregateFunctionEnum, attributeName: String, outputVariableName: String) extends MicroflowAction {

  override def getName = MicroflowActionConstants.AGGREGATE

  override def getInputConstants: util.Map[String, AnyRef] = mapAsJavaMap(Map(
    MicroflowActionConstants.AGGREGATE_FUNCTION -> function,
    MicroflowActionConstants.ATTRIBUTE_NAME -> attributeName
  ))

  override def getInputVariableNames: util.Set[String] = Set(listVariableName)

  override def getOutputVariableName: String = outputVariableName

  override def execute(microflow: Microflow): AnyRef = {
    val context = microflow.getContext()

    val list = MicroflowUtil.translateVariableValueToObjectList(microflow.getVariable(listVariableName))
    // An empty attributeName gives an empty path. The && then short-circuits, so isDecimal is
    // false without a metadata lookup. The lookup takes attributeName, not the shortened
    // attributePath.
    val attributePath = if (!attributeName.isEmpty) Paths.getAttributeName(attributeName) else ""
    val isDecimal = !attributePath.isEmpty &&
      component.core.getMetaPrimitive(attributeName).isDecimal

    function match {
      // COUNT uses the raw list size, so it includes objects that are unreadable or have a null
      // value.
      case ModelAggregateFunctionEnum.COUNT => list.size.asInstanceOf[Number]
      case ModelAggregateFunctionEnum.MAXIMUM => maxValue(context, list, attributePath, isDecimal)
      case ModelAggregateFunctionEnum.MINIMUM => minValue(context, list, attributePath, isDecimal)
      case ModelAggregateFunctionEnum.AVERAGE => average(context, list, attributePath)
      case ModelAggregateFunctionEnum.SUM => sum(context, list, attributePath, isDecimal)
    }
  }

  private def maxValue(context: IContext, list: util.List[_], attributePath: String, isDecimal: Boolean): Number = {
    val buffer = collectReadableValues(context, list, attributePath)

    if (buffer.size == 0)
      null
    else {
      // Values are compared by doubleValue and the winner is then converted by attribute type. For
      // example, values 3 and 7.9 on a non-decimal attribute give 7, because longValue truncates.
      val result = buffer.maxBy(value => value.doubleValue)
      if (isDecimal) result.doubleValue else result.longValue
    }
  }

  private def minValue(context: IContext, list: util.List[_], attributePath: String, isDecimal: Boolean): Number = {
    val buffer = collectReadableValues(context, list, attributePath)

    if (buffer.size == 0)
      null
    else {
      val result = buffer.minBy(value => value.doubleValue)
      if (isDecimal) result.doubleValue else result.longValue
    }
  }

  private def average(context: IContext, list: util.List[_], attributePath: String): java.lang.Double = {
    val buffer = toBigDecimals(context, list, attributePath)

    if (buffer.size == 0)
      null
    else {
      // Summing in BigDecimal avoids rounding at each step. MathContext.DECIMAL128 is needed for
      // the divide, because an exact quotient such as 5/3 (values 1, 2, 2) never terminates and
      // would otherwise throw. The result is always a Double, whatever the attribute type.
      val total = buffer.foldLeft(BigDecimal.ZERO)((x, y) => x.add(y))
      total.divide(new BigDecimal(buffer.size), MathContext.DECIMAL128).doubleValue()
    }
  }

  private def sum(context: IContext, list: util.List[_], attributePath: String, isDecimal: Boolean): Number = {
    val buffer = toBigDecimals(context, list, attributePath)

    if (buffer.size == 0)
      // An empty sum still returns a Double or a Long that matches the attribute type, never null.
      if (isDecimal) java.lang.Double.valueOf(0.0) else java.lang.Long.valueOf(0)
    else {
      val total = buffer.foldLeft(BigDecimal.ZERO)((x, y) => x.add(y))
      // longValue truncates the fraction. For example, 2.5 + 1 = 3.5 becomes 3 on the non-decimal
      // path.
      if (isDecimal) total.doubleValue() else total.longValue()
    }
  }

  /**
   * The read-access check runs before getValue, so unreadable members are never read. Each value
   * must be a Number, or the cast fails. Nulls are filtered only after the cast, which lets a null
   * value pass through.
   */
  private def collectReadableValues(context: IContext, list: util.List[_], attributePath: String): scala.collection.mutable.Buffer[Number] = {
    list.asInstanceOf[util.List[IDravivoObject]]
      .filter(obj => obj.getMember(context, attributePath).hasReadAccess(context))
      .map(obj => obj.getValue(context, attributePath).asInstanceOf[Number])
      .filter(num => num != null)
  }

  /**
   * Each value goes through double first, so any precision beyond a double is lost.
   * BigDecimal.valueOf(double) uses the double's shortest string form, so 0.1 becomes exactly 0.1
   * and not its binary expansion.
   */
  private def toBigDecimals(context: IContext, list: util.List[_], attributePath: String): scala.collection.mutable.Buffer[BigDecimal] = {
    collectReadableValues(context, list, attributePath)
      .map(value => BigDecimal.valueOf(value.doubleValue))
  }
}

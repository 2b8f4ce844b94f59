/*
 * Computes a count, maximum, minimum, average or sum over the list held in a microflow variable
 * and returns it as the action's result. execute reads the input variable, resolves the attribute
 * name and whether its metadata marks it as decimal, then dispatches on the aggregate function.
 * Every numeric helper starts from getNumericValues, which keeps only objects whose member is
 * readable in the context and whose value is non-null. Average and sum then convert those values
 * to BigDecimal before adding them.
 */
package com.dravivo

import com.dravivo.core.component.LocalComponent
import com.dravivo.model.microflows.ModelAggregateFunctionEnum
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import java.math.{BigDecimal, MathContext}
import collection.mutable.Buffer

class AggregateListAction(component: LocalComponent, inputVariableName: String, function: ModelAggregateFunctionEnum, attributePath: String, outputVariableName: String) extends MicroflowAction {
  import scala.collection.JavaConverters._

  override def getName: String = ActionNames.AggregateListActionName
  /**
   * Reports the aggregate function and attribute path under ActionNames keys, next to the single
   * input variable name.
   */
  override def getInputConstants: java.util.Map[String, AnyRef] = Map[String, AnyRef](
      ActionNames.AggregateFunctionKey -> function,
      ActionNames.AttributeKey -> attributePath
    ).asJava
  override def getInputVariableNames: java.util.Set[String] = Set(inputVariableName).asJava
  override def getOutputVariableName: String = outputVariableName
  override def execute(microflow: Microflow): AnyRef = {
    implicit val context: IContext = microflow.getContext
    val list: java.util.List[IDravivoObject] = MicroflowUtil.translateVariableValueToObjectList(microflow.getVariable(inputVariableName))
    // An empty attribute path gives an empty attribute name, which also forces isDecimal to false
    // and skips the metadata lookup; COUNT depends on this, since it needs no attribute.
    val attributeName = if (attributePath.isEmpty) "" else com.dravivo.util.paths.Paths.getAttributeName(attributePath)
    val isDecimal = if (attributeName.isEmpty) false else component.core.getMetaPrimitive(attributePath).isDecimal
    this.function match {
      case ModelAggregateFunctionEnum.COUNT =>
        // COUNT counts every list element, including those the other functions would skip for
        // lacking read access or a value.
        Integer.valueOf(list.size)
      case ModelAggregateFunctionEnum.MAXIMUM => getMaximum(list, attributeName, isDecimal)
      case ModelAggregateFunctionEnum.MINIMUM => getMinimum(list, attributeName, isDecimal)
      case ModelAggregateFunctionEnum.AVERAGE => getAverage(list, attributeName)
      case ModelAggregateFunctionEnum.SUM => getSum(list, attributeName, isDecimal)
    }
  }

  private def getMaximum(list: java.util.List[IDravivoObject], attributeName: String, isDecimal: Boolean)(implicit context: IContext): Number = {
    val buffer: Buffer[Number] = getNumericValues(list, attributeName)
    // No readable non-null values gives null rather than a number.
    if (buffer.size == 0) {
      null
    } else {
      // Values are compared by doubleValue and the result is boxed by isDecimal; for example,
      // values 3 and 7 on a non-decimal attribute give Long 7.
      val max = buffer.maxBy(_.doubleValue)
      if (isDecimal) Double.box(max.doubleValue)
      else Long.box(max.longValue)
    }
  }

  private def getMinimum(list: java.util.List[IDravivoObject], attributeName: String, isDecimal: Boolean)(implicit context: IContext): Number = {
    val buffer: Buffer[Number] = getNumericValues(list, attributeName)
    if (buffer.size == 0) {
      null
    } else {
      val min = buffer.minBy(_.doubleValue)
      if (isDecimal) Double.box(min.doubleValue)
      else Long.box(min.longValue)
    }
  }

  private def getAverage(list: java.util.List[IDravivoObject], attributeName: String)(implicit context: IContext): Number = {
    val buffer: Buffer[BigDecimal] = getDecimalValues(list, attributeName)
    if (buffer.size == 0) {
      null
    } else {
      val sum: BigDecimal = buffer.foldLeft(BigDecimal.ZERO)((a, b) => a.add(b))
      // DECIMAL128 rounds the quotient to 34 digits, so non-terminating results do not throw; for
      // example, 1, 2 and 4 sum to 7 and give Double 2.333….
      Double.box(sum.divide(new BigDecimal(buffer.size), MathContext.DECIMAL128).doubleValue)
    }
  }

  private def getSum(list: java.util.List[IDravivoObject], attributeName: String, isDecimal: Boolean)(implicit context: IContext): Number = {
    val buffer: Buffer[BigDecimal] = getDecimalValues(list, attributeName)
    if (buffer.size == 0) {
      // Unlike maximum, minimum and average, an empty sum is zero, typed as Double or Long by
      // isDecimal.
      if (isDecimal) Double.box(0d)
      else Long.box(0l)
    } else {
      val sum: BigDecimal = buffer.foldLeft(BigDecimal.ZERO)((a, b) => a.add(b))
      // For example, 1.5 and 2.25 sum to 3.75, which is returned as Double 3.75 for a decimal
      // attribute or truncated by longValue to Long 3 otherwise.
      if (isDecimal) Double.box(sum.doubleValue)
      else Long.box(sum.longValue)
    }
  }

  // Values of readable members only, skipping empty ones
  private def getNumericValues(list: java.util.List[IDravivoObject], attributeName: String)(implicit context: IContext): Buffer[Number] = {
    // Read access is checked before the value is read, so getValue is never called on unreadable
    // members; the cast assumes the attribute holds numbers.
    list.asScala
      .filter(dravivoObject => dravivoObject.getMember(context, attributeName).hasReadAccess(context))
      .map(dravivoObject => dravivoObject.getValue(context, attributeName).asInstanceOf[Number]).filter(_ != null)
  }

  private def getDecimalValues(list: java.util.List[IDravivoObject], attributeName: String)(implicit context: IContext): Buffer[BigDecimal] = {
    // BigDecimal.valueOf goes through Double's canonical string, so 0.1 becomes exactly 0.1 rather
    // than its binary expansion.
    getNumericValues(list, attributeName).map(d => BigDecimal.valueOf(d.doubleValue))
  }
}

/*
 * Builds an XPath aggregate expression for a count, maximum, minimum, average or sum over an
 * entity and runs it in the component core, without loading the objects into the microflow.
 * execute resolves microflow variables inside the constraint and wraps the entity path in the
 * aggregate function. It then picks either the double aggregate query or the other one.
 */
package com.dravivo

import com.dravivo.core.component.LocalComponent
import com.dravivo.languages.LanguageParser
import com.dravivo.model.microflows.ModelAggregateFunctionEnum
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IContext

class AggregateXPathAction(component: LocalComponent, entityName: String, xpathConstraint: String, function: ModelAggregateFunctionEnum, attributePath: String, outputVariableName: String) extends MicroflowAction {
  import scala.collection.JavaConverters._

  override def getName: String = ActionNames.AggregateXPathActionName
  override def getInputConstants: java.util.Map[String, AnyRef] = Map[String, AnyRef](
      ActionNames.AggregateFunctionKey -> function,
      ActionNames.AttributeKey -> attributePath,
      ActionNames.EntityKey -> entityName,
      ActionNames.XPathConstraintKey -> xpathConstraint
    ).asJava
  override def getOutputVariableName: String = outputVariableName
  override def execute(microflow: Microflow): AnyRef = {
    implicit val context: IContext = microflow.getContext

    val attributeName = if (attributePath.isEmpty) "" else com.dravivo.util.paths.Paths.getAttributeName(attributePath)
    val isDecimal = if (attributeName.isEmpty) false else component.core.getMetaPrimitive(attributePath).isDecimal
    // An empty constraint skips resolution; otherwise references to scope variables are resolved
    // against the microflow before the text is appended directly after the entity name.
    val resolvedConstraint = if (xpathConstraint.isEmpty) "" else LanguageParser.resolveMxPathConstraintVariables(context, microflow.getScopeVariables, xpathConstraint)
    val xpathEntity = "//%s%s".format(entityName, resolvedConstraint)
    // For example, entity Order, constraint [Total > 5] and SUM on attribute Total give
    // sum(//Order[Total > 5]/Total).
    val xpath = this.function match {
      case ModelAggregateFunctionEnum.COUNT =>
        "count(%s)".format(xpathEntity)
      case ModelAggregateFunctionEnum.MAXIMUM =>
        "max(%s/%s)".format(xpathEntity, attributeName)
      case ModelAggregateFunctionEnum.MINIMUM =>
        "min(%s/%s)".format(xpathEntity, attributeName)
      case ModelAggregateFunctionEnum.AVERAGE =>
        "avg(%s/%s)".format(xpathEntity, attributeName)
      case ModelAggregateFunctionEnum.SUM =>
        "sum(%s/%s)".format(xpathEntity, attributeName)
    }
    // Decimal attributes and averages need the floating-point query
    if (isDecimal || function == ModelAggregateFunctionEnum.AVERAGE) {
       component.core.retrieveXPathQueryAggregateDouble(context, xpath)
    } else {
      // COUNT with an empty attribute path always lands here, because isDecimal is then false.
      component.core.retrieveXPathQueryAggregate(context, xpath)
    }
  }
}

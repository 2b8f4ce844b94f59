/*
 * Computes the same aggregates as the in-memory version, but in the database, by building an
 * XPath-style query string. execute resolves scope variables inside the constraint and prefixes
 * the entity path. It wraps the path in count, max, min, avg or sum and asks component.core for
 * the aggregate. A double is fetched for decimal attributes and for AVERAGE; otherwise the
 * integral aggregate call is used.
 */
package com.dravivo.modules.microflowengine.actions.list

import java.util

import com.dravivo.core.component.LocalComponent
import com.dravivo.languages.LanguageParser
import com.dravivo.model.microflows.ModelAggregateFunctionEnum
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.util.paths.Paths

import scala.collection.JavaConversions._

class AggregateUsingDatabaseAction(component:LocalComponent, entityName: String, constraint: String,
                     function: ModelAggregateFunctionEnum, attributeName: String, outputVariableName: String) extends MicroflowAction {

  override def getName = MicroflowActionConstants.AGGREGATE_DATABASE

  override def getInputConstants: util.Map[String, AnyRef] = mapAsJavaMap(Map(
    MicroflowActionConstants.AGGREGATE_FUNCTION -> function,
    MicroflowActionConstants.ATTRIBUTE_NAME -> attributeName,
    MicroflowActionConstants.OBJECT_TYPE -> entityName,
    MicroflowActionConstants.XPATH_CONSTRAINT -> constraint
  ))

  override def getOutputVariableName: String = outputVariableName

  override def execute(microflow: Microflow): AnyRef = {
    val context = microflow.getContext()

    val attributePath = if (!attributeName.isEmpty) Paths.getAttributeName(attributeName) else ""
    val isDecimal = !attributePath.isEmpty &&
      component.core.getMetaPrimitive(attributeName).isDecimal

    // The constraint text has microflow scope variables substituted before it is placed in the
    // query. An empty constraint skips this and adds nothing to the path.
    val resolvedConstraint =
      if (!constraint.isEmpty)
        LanguageParser.resolveMxPathConstraintVariables(context, microflow.getScopeVariables,
          constraint)
      else ""

    // With entityName "Shop.Order" and a resolved constraint "[Total > 5]", the path is
    // "//Shop.Order[Total > 5]". SUM on attribute path "Total" then gives "sum(//Shop.Order[Total
    // > 5]/Total)".
    val entityPath = "//%s%s".format(entityName, resolvedConstraint)
    val query = function match {
      // COUNT does not use attributePath, so it works with an empty attributeName.
      case ModelAggregateFunctionEnum.COUNT => "count(%s)".format(entityPath)
      case ModelAggregateFunctionEnum.MAXIMUM => "max(%s/%s)".format(entityPath, attributePath)
      case ModelAggregateFunctionEnum.MINIMUM => "min(%s/%s)".format(entityPath, attributePath)
      case ModelAggregateFunctionEnum.AVERAGE => "avg(%s/%s)".format(entityPath, attributePath)
      case ModelAggregateFunctionEnum.SUM => "sum(%s/%s)".format(entityPath, attributePath)
    }

    // AVERAGE is always fetched as a double, because the mean of integer values can be fractional.
    if (isDecimal || function == ModelAggregateFunctionEnum.AVERAGE) {
      component.core.retrieveXPathQueryAggregateDouble(context, query)
    } else {
      component.core.retrieveXPathQueryAggregate(context, query)
    }
  }
}

/*
 * Builds an XPath query from an entity type and an optional constraint, resolves the constraint's
 * variables against the running microflow, and retrieves either one object or a page of objects
 * through the component's core. The amount and offset expressions are evaluated at execution time
 * against the microflow scope. The variable names they reference are gathered at construction and
 * reported as the action's inputs. Static settings such as return type, sort arguments and the
 * single-object flag are exposed through getInputConstants.
 */
package com.dravivo.modules.microflowengine.actions.mxobject

import com.dravivo.core.component.LocalComponent
import com.dravivo.languages.LanguageParser
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.Limitable
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType}

import scala.collection.JavaConversions._

class RetrieveByXPathAction(
    private val component: LocalComponent,
    private val retrieveFirst: java.lang.Boolean,
    private val xpathConstraint: String,
    private val arguments: java.util.Map[String, String],
    private val dataType: IDataType,
    private val outputVariableName: String,
    private val amountExpression: MxExpression,
    private val offsetExpression: MxExpression)
  extends
    Limitable with MicroflowAction {

  /**
   * A missing amount or offset expression yields an empty name list, so getInputVariableNames can
   * union the lists without null checks.
   */
  private val amountVariableNames: java.util.List[_ <: String] = amountExpression match {
    case null =>
      new java.util.ArrayList[String]
    case _ =>
      amountExpression.referencedVariables
  }
  
  private val offsetVariableNames: java.util.List[_ <: String] = offsetExpression match {
    case null =>
      new java.util.ArrayList[String]
    case _ =>
      offsetExpression.referencedVariables
  }
  
  def getAmountVariableNames: java.util.List[_ <: String] = {
    this.amountVariableNames
  }
  
  def getOffsetVariableNames: java.util.List[_ <: String] = {
    this.offsetVariableNames
  }
  
  override def getName: String = {
    MicroflowActionConstants.RETRIEVE_BY_XPATH
  }
  
  /**
   * Converting to a Scala set merges the two lists, so a variable used by both expressions appears
   * once; an amount referencing n and an offset referencing n and p give {n, p}.
   */
  override def getInputVariableNames: java.util.Set[String] = {
    setAsJavaSet(getAmountVariableNames.toSet[String] ++ getOffsetVariableNames)
  }
  
  /**
   * FROM_CACHE is false here, which marks a query, as opposed to the association path read of the
   * cache retrieve action.
   */
  override def getInputConstants: java.util.Map[String, AnyRef] = {
    mapAsJavaMap(Map[String, AnyRef](
      MicroflowActionConstants.FROM_CACHE -> new java.lang.Boolean(false),
      MicroflowActionConstants.RETURN_TYPE -> this.dataType,
      MicroflowActionConstants.XPATH_CONSTRAINT -> this.xpathConstraint,
      MicroflowActionConstants.SORT -> this.arguments,
      MicroflowActionConstants.SINGLE_OBJECT -> this.retrieveFirst,
      // The factory passes the limit expression first and the offset expression second.
      MicroflowActionConstants.LIMIT_EXPRESSION -> this.amountExpression,
      MicroflowActionConstants.OFFSET_EXPRESSION -> this.offsetExpression))
  }
  
  override def getOutputVariableName: String = {
    this.outputVariableName
  }
  
  override def execute(microflow: Microflow): AnyRef = {
    val context = microflow.getContext
    val scopeVariables = microflow.getScopeVariables
    // An empty constraint skips variable resolution and adds nothing after the type.
    val resolvedXPathConstraint = this.xpathConstraint.isEmpty match {
      case true =>
        ""
      case false =>
        LanguageParser.resolveMxPathConstraintVariables(context, scopeVariables, this.xpathConstraint)
    }
    // For object type Shop.Order and resolved constraint [Paid = true()] this produces
    // //Shop.Order[Paid = true()].
    val xpath = "//%s%s".format(this.dataType.getObjectType, resolvedXPathConstraint)
    if (this.retrieveFirst) {
      // Single mode ignores the amount and offset expressions and asks for one result with offset
      // -1. It yields the first object, or null when the query finds none.
      this.component.core.retrieveXPathQuery(context, xpath, 1, -1, this.arguments, 0).headOption.orNull
    } else {
      // List mode passes the evaluated amount and offset, each -1 when its expression is absent.
      this.component.core.retrieveXPathQuery(context, xpath, evaluateLimit(this.amountExpression, context, scopeVariables), evaluateLimit(this.offsetExpression, context, scopeVariables), this.arguments, 0)
    }
  }
  
  /**
   * Evaluates a paging expression to an Int, with -1 standing for an absent expression.
   */
  private def evaluateLimit(expression: MxExpression, context: IContext, map: java.util.Map[String, AnyRef]): Int = {
    expression match {
      case null =>
        -1
      case _ =>
        // A result that is not a Number fails the cast; a decimal such as 10.7 is truncated to 10
        // by intValue.
        expression.evaluate(context, map).asInstanceOf[Number].intValue
    }
  }
}

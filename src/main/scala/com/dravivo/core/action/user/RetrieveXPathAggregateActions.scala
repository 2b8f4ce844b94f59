/*
 * Runs an aggregate XPath query through the connection bus and turns the first cell of the first
 * row into a Long, Double or BigDecimal. A shared trait builds a limited or a normal XPath text
 * request, asks for entity results and reads the value. Each action class supplies a default and a
 * converter, and records its type and query in metaInfo.
 */
package com.dravivo.core.action.user

import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType
import java.math.BigDecimal

import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus
import com.dravivo.systemwideinterfaces.core.{IContext, UserAction}
import org.json.JSONObject

import scala.collection.JavaConverters._

trait AggregateCalculator {

  /**
   * Abstract here; each action class supplies it through its constructor.
   */
  private[user] val connectionBus : ConnectionBus
  private[user] val limitedXPath : Boolean = false

  private[user] def calculateAggregate[T <: Number](context: IContext, xpath: String, defaultValue: T, toNumberSubtype : Number => T): T = {

    val request  = if (limitedXPath)  {
      connectionBus.createLimitedXPathTextGetRequest
    } else {
      connectionBus.createXPathTextGetRequest
    }

    request.setResultType(ResultType.ENTITY)
    request.setQuery(xpath)

    val tables = connectionBus.doRequest(context, request).getTables.asScala
    val aggregateValue: Option[Any] = for {
      ts <- tables.headOption
      row <- ts.getRows.asScala.headOption
      // Option(...) turns a null cell into None, so no tables, no rows and a null value all reach
      // the fallback branch.
      value <- Option(row.getValue[AnyRef](context, 0))
    } yield value

    aggregateValue
      .map(value => { toNumberSubtype(value.asInstanceOf[Number])})
      .getOrElse({
      // Without a value, SUM yields the default; other aggregates yield null
      if (xpath.startsWith("SUM") || xpath.startsWith("sum")) {
        defaultValue
      }
      else {
        // Null is cast to T, so callers get a null boxed number rather than an exception.
        null.asInstanceOf[T]
      }
    })
  }
}

class RetrieveXPathAggregateActionLong(_context: IContext, xpath: String, override val connectionBus : ConnectionBus, override val limitedXPath: Boolean = false)
  extends UserAction[java.lang.Long](_context) with AggregateCalculator {

  metaInfo = new JSONObject().put("type", "RetrieveXPathAggregateActionLong").put("xpath", xpath)

  override def executeAction(): java.lang.Long = {
    calculateAggregate[java.lang.Long](getContext, xpath, 0l, (n: Number) => n.longValue())

  }
}

class RetrieveXPathAggregateActionDouble(_context: IContext, xpath: String, override val connectionBus : ConnectionBus, override val limitedXPath: Boolean = false)
  extends UserAction[java.lang.Double](_context) with AggregateCalculator {

  metaInfo = new JSONObject().put("type", "RetrieveXPathAggregateActionDouble").put("xpath", xpath)

  override def executeAction(): java.lang.Double = {
    calculateAggregate[java.lang.Double](getContext, xpath, 0d, (n: Number) => n.doubleValue())
  }
}

/**
 * This class takes no limitedXPath parameter, so the trait's false applies and it always makes a
 * normal XPath request.
 */
class RetrieveXPathAggregateActionDecimal(_context: IContext, val xpath: String, override val connectionBus : ConnectionBus)
  extends UserAction[BigDecimal](_context) with AggregateCalculator {

  metaInfo = new JSONObject().put("type", "RetrieveXPathAggregateAction").put("xpath", xpath)
  override def executeAction(): BigDecimal = {
    // Going through toString keeps the decimal text, so a Double 0.1 becomes BigDecimal 0.1 rather
    // than its exact binary expansion.
    calculateAggregate(getContext, xpath, BigDecimal.valueOf(0), (n: Number) => new BigDecimal(n.toString))
  }

}

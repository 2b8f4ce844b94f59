/*
 * Defines a microflow action that writes one formatted log entry. The node expression is evaluated
 * to pick the logger, and the parameter expressions are evaluated and formatted into the message.
 * The entry is logged at the configured level, optionally with the scope's latest error.
 */
package com.dravivo

import java.util

import com.dravivo.core.component.ICore
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.logging.LogLevel
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import scala.collection.JavaConversions._

class LogMessageAction(core: ICore, level: LogLevel, node: MxExpression, message: String, parameters: util.List[MxExpression], includeLatestStackTrace: java.lang.Boolean) extends MicroflowAction[Unit] {
  override def getName: String = "LogMessage"
  override def getInputConstants: util.Map[String, Object] = {
    mapAsJavaMap(Map(
      "level" -> level,
      "node"->node,
      "message"->message,
      "parameters"->parameters,
      "includeLatestStackTrace"->includeLatestStackTrace
    ))
  }
  /**
   * Collects the variables referenced by the node expression and by every non-null parameter
   * expression; null entries in the parameter list are skipped.
   */
  override def getInputVariableNames: util.Set[String] = (node.referencedVariables().toSet ++ parameters.filter(_ != null).flatMap(e => e.referencedVariables())).toSet[String]
  def logMessage(microflow: Microflow) = {
    val nodeName = node.evaluate(microflow.getContext, microflow.getScopeVariables).asInstanceOf[String]
    val values = MicroflowUtil.translateMicroflowExpressionListToEvaluatedValueArray(microflow, parameters)
    val formattedMessage = MicroflowUtil.formatMessage(message, values)
    // When the flag is false, null is passed as the error argument.
    val latestError = if (includeLatestStackTrace) microflow.getScope.getLatestError else null
    core.getLogger(nodeName).log(level, formattedMessage, latestError)
  }
  override def execute(microflow: Microflow): Unit = {
    logMessage(microflow)
  }
}

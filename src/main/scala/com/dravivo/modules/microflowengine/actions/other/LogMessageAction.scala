/*
 * Writes a log line from a microflow. The node expression is evaluated to choose the logger, and
 * each parameter expression is evaluated into an argument array that MicroflowUtil formats into
 * messageText. When requested, the scope's latest error is attached as the stack trace. The same
 * settings are exposed as input constants, and the variables read by the node and parameter
 * expressions are reported as inputs.
 */
package com.dravivo.modules.microflowengine.actions.other

import java.util

import com.dravivo.core.component.ICore
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.logging.LogLevel
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow

import scala.collection.JavaConversions._

class LogMessageAction(core: ICore,
                       level: LogLevel,
                       nodeExpression: MxExpression,
                       messageText: String,
                       parameters: util.List[MxExpression],
                       includeStackTrace: java.lang.Boolean) extends MicroflowAction {

  override def getName: String = "LogMessage"

  override def getInputConstants: java.util.Map[String, Object] = {
    Map[String, Object](
      ("level", level),
      ("node", nodeExpression),
      ("message", messageText),
      ("parameters", parameters),
      ("includeLatestStackTrace", includeStackTrace)
    )
  }

  override def getInputVariableNames: java.util.Set[String] = {
    var nodeVars: Set[String] = nodeExpression.referencedVariables.toSet

    // Null entries in the parameter list are skipped here, so they add no input variables.
    val paramVars: Set[String] = parameters
      .filter(_ != null)
      .flatMap(_.referencedVariables)
      .toSet

    setAsJavaSet(nodeVars ++ paramVars)
  }

  def logMessage(microflow: Microflow): Unit = {
    val msgNode: String = nodeExpression.evaluate(microflow.getContext,
      microflow.getScopeVariables).asInstanceOf[String]
    val msgArgs: Array[Object] = MicroflowUtil
      .translateMicroflowExpressionListToEvaluatedValueArray(microflow, parameters)
    val finalMessage: String = MicroflowUtil.formatMessage(messageText, msgArgs)

    // Without the flag, the log call receives null as its throwable.
    val latestStacktrace: Throwable = if (includeStackTrace) microflow.getScope.getLatestError else null

    core.getLogger(msgNode).log(level, finalMessage, latestStacktrace)
  }

  def execute(microflow: Microflow): Any = logMessage(microflow)
}

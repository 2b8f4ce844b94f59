package com.dravivo.modules.microflowengine.actions

import com.google.common.collect.Maps
import com.google.common.collect.Sets
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.model.microflows.ModelErrorHandlingType
import com.dravivo.modules.microflowengine.microflow.Microflow

/**
 * One step of a microflow. An action runs against the microflow it belongs to and returns its
 * result (stored under getOutputVariableName) or a CustomReturnType marker.
 */
trait MicroflowAction {

  // Every action starts with breakpoint off, no breakpoint condition, ROLLBACK error handling and
  // an empty caption.
  var breakpointEnabled: Boolean = false
  var breakpointCondition: MxExpression = null
  var errorHandlingType: ModelErrorHandlingType = ModelErrorHandlingType.ROLLBACK
  var caption: String = ""

  def execute(microflow: Microflow): Any

  def setErrorHandlingType(errorHandlingType: ModelErrorHandlingType): Unit = {
    this.errorHandlingType = errorHandlingType
  }

  def setCaption(caption: String): Unit = {
    this.caption = caption
  }

  /**
   * Returns an empty string, not null, for actions with no name of their own.
   */
  def getName: String = ""

  /**
   * Each call returns a new, empty, mutable map, so filling it changes nothing held by the action.
   */
  def getInputConstants: java.util.Map[String, Object] = Maps.newHashMap[String, Object]()

  def getInputVariableNames: java.util.Set[String] = Sets.newHashSet[String]()

  def getOutputVariableName: String = ""

  def isBreakpoint: Boolean = breakpointEnabled

  /**
   * Returns null until a condition is stored, so callers must handle a breakpoint that has no
   * condition.
   */
  def getBreakpointCondition: MxExpression = breakpointCondition

  def getErrorHandlingType: ModelErrorHandlingType = errorHandlingType

  def getCaption: String = caption
}

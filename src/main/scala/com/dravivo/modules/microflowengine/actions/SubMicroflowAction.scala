package com.dravivo.modules.microflowengine.actions

import com.dravivo.core.component.LocalComponent
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IDataType

import scala.collection.JavaConverters._

/**
 * Calls another microflow with parameters evaluated in the calling microflow, inside the caller's
 * transaction, and returns the called microflow's return value.
 */
class SubMicroflowAction(component: LocalComponent,
                         microflowName: String,
                         parameters: java.util.Map[String, MxExpression],
                         outputVariableName: String) extends MicroflowAction {

  override def getName: String = MicroflowActionConstants.SUB_MICROFLOW

  override def getInputConstants: java.util.Map[String, Object] =
    Map[String, Object](
      MicroflowActionConstants.MICROFLOW_STRUCTURE_NAME -> microflowName,
      MicroflowActionConstants.PARAMETER_MAPPING -> parameters
    ).asJava

  override def getInputVariableNames: java.util.Set[String] =
    parameters.values.asScala.filter(_ != null).flatMap(_.referencedVariables.asScala).toSet.asJava

  override def getOutputVariableName: String = outputVariableName

  /**
   * The declared return type of the called microflow, or None when that microflow is unknown.
   */
  def getReturnType: Option[IDataType] =
    Option(component.microflowEngine.getMicroflowReturnType(microflowName))

  override def execute(microflow: Microflow): Any = {
    val context = microflow.getContext
    val called = component.microflowEngine.constructMicroflow(context, microflowName, false)
    if (called == null) {
      throw new DravivoRuntimeException("Microflow '" + microflowName + "' could not be found")
    }
    parameters.asScala.foreach { case (name, expression) =>
      called.setVariable(name, if (expression == null) null else expression.evaluate(context, microflow.getScopeVariables))
    }
    val result: AnyRef = component.core.executeSync[MicroflowImpl, AnyRef](called)
    getReturnType match {
      // The called microflow returns an enumeration value by its identifier; it is turned back
      // into the enumeration value.
      case Some(returnType) if returnType.getType == IDataType.DataTypeEnum.Enumeration && result.isInstanceOf[String] =>
        returnType.getEnumeration.getEnumValues.get(result)
      case _ => result
    }
  }
}

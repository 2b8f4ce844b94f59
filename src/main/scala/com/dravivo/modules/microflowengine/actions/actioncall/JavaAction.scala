/*
 * Defines a microflow action that calls a named Java action through the component's core. Each
 * parameter expression is evaluated in parameterNames order against the microflow's context and
 * scope variables, and some value types are converted. The context is passed first, followed by
 * those values. For an enumeration return type the raw result is looked up in the enumeration's
 * values. Any other result is returned unchanged.
 */
package com.dravivo.modules.microflowengine.actions.actioncall

import java.{util ⇒ ju}

import com.dravivo.core.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.microflow.Microflow

import scala.collection.JavaConversions.{mapAsJavaMap, setAsJavaSet}
import scala.collection.JavaConverters._

class JavaAction(component: LocalComponent,
      javaActionName: String,
      parameterNames: ju.List[String],
      parameterExpressions: ju.Map[String, MxExpression],
      returnType: IDataType,
      outputVariableName: String) extends MicroflowAction {

  override def getName = MicroflowActionConstants.JAVA_ACTION

  override def getInputConstants: ju.Map[String, Object] = {
    mapAsJavaMap(Map[String, Object](
      MicroflowActionConstants.ACTION_NAME → javaActionName,
      MicroflowActionConstants.JAVA_ACTION_PARAMETERS → parameterNames,
      MicroflowActionConstants.PARAMETER_MAPPING → parameterExpressions,
      MicroflowActionConstants.RETURN_TYPE → returnType))
  }

  override def getInputVariableNames: ju.Set[String] = {
    // Collects the variables referenced by every parameter expression. Names shared between
    // expressions collapse into one entry in the set.
    val vars = parameterExpressions.values.asScala.flatMap {
      e ⇒ e.referencedVariables.asScala
    }
    setAsJavaSet(vars.toSet)
  }

  override def getOutputVariableName = outputVariableName

  override def execute(microflow: Microflow): Object = {
    val context = microflow.getContext
    val parameterValues = parameterNames.asScala.map { name ⇒
      // Every entry of parameterNames needs an expression in parameterExpressions. A missing key
      // makes the Scala map apply throw NoSuchElementException.
      val expression = parameterExpressions.asScala(name)
      val value = expression.evaluate(context, microflow.getScopeVariables)
      value match {
        // An Integer is widened to Long, so 5 is passed as 5L. An enum value is replaced by its
        // identifier. Everything else is passed as evaluated.
        case i: Integer ⇒ java.lang.Long.valueOf(i.toLong)
        case ev: IMetaEnumValue ⇒ ev.getIdentifier
        case _ ⇒ value
      }
    }
    // The call receives (context, p1, p2, …), so the Java action's first argument is always the
    // context.
    val result = component.core.execute[AnyRef](
      context, javaActionName, Seq(context.asInstanceOf[AnyRef]) ++ parameterValues : _*)
    returnType.getType match {
      case IDataType.DataTypeEnum.Enumeration ⇒
        // Uses the raw result as the key into the enumeration's values.
        returnType.getEnumeration.getEnumValues.get(result)
      case _ ⇒
        result
    }
  }
}

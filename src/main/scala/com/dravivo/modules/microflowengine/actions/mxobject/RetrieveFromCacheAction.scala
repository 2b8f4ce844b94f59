/*
 * Reads the objects reached from an input variable's object along an association path. It returns
 * one object or the whole result, depending on whether the return type is a list. It reports the
 * input variable as its only input and marks itself as a cache retrieve in its constants.
 */
package com.dravivo.modules.microflowengine.actions.mxobject

import com.dravivo.core.component.LocalComponent
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IDataType

import scala.collection.JavaConversions._

class RetrieveFromCacheAction(
    private val component: LocalComponent,
    private val dataType: IDataType,
    private val outputVariableName: String,
    private val inputVariableName: String,
    private val associationPath: String)
  extends
    MicroflowAction {

  override def getName: String = {
    MicroflowActionConstants.RETRIEVE_FROM_CACHE
  }
  
  override def getInputVariableNames: java.util.Set[String] = {
    Set(inputVariableName)
  }
  
  override def getInputConstants: java.util.Map[String, AnyRef] = {
    mapAsJavaMap(Map[String, AnyRef](
      MicroflowActionConstants.FROM_CACHE -> new java.lang.Boolean(true),
      MicroflowActionConstants.RETURN_TYPE -> this.dataType,
      MicroflowActionConstants.ASSOCIATION_NAME -> this.associationPath))
  }
  
  override def getOutputVariableName: String = {
    this.outputVariableName
  }
  
  override def execute(microflow: Microflow): AnyRef = {
    val inputVariableValue = microflow.getVariable(this.inputVariableName)
    // When the variable holds no object, null is returned and no retrieval is made.
    MicroflowUtil.translateVariableValueToObj(inputVariableValue) match {
      case null =>
        null
      case obj =>
        val retrieved = this.component.core.retrieveByPath(microflow.getContext, obj, this.associationPath)
        // A non-list return type keeps only the first retrieved object, or null if the path
        // reaches none.
        this.dataType.isList match {
          case false =>
            retrieved.headOption.orNull
          case true =>
            retrieved
        }
    }
  }
}

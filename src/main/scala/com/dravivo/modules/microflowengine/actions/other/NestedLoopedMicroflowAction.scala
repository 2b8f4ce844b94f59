package com.dravivo.modules.microflowengine.actions.other

import com.dravivo.core.component.LocalComponent
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.microflow.Break
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.modules.microflowengine.microflow.impl.Activity
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

import scala.collection.JavaConverters._

/**
 * A loop: runs the nested microflow structure once per object of the iterated list, with the
 * loop variable set to that object. The body shares the variables of the calling microflow, so
 * what it changes stays visible after the loop. A break event in the body ends the loop.
 */
class NestedLoopedMicroflowAction(component: LocalComponent,
                                  activity: Activity,
                                  nestedStructureId: String,
                                  loopVariableName: String,
                                  iteratedListVariableName: String) extends MicroflowAction {

  override def getName: String = MicroflowActionConstants.NESTED_LOOPED_MICROFLOW

  override def getInputConstants: java.util.Map[String, Object] =
    Map[String, Object](
      MicroflowActionConstants.MICROFLOW_STRUCTURE_NAME -> nestedStructureId,
      MicroflowActionConstants.ITERABLE_ELEMENT_VARIABLE_NAME -> loopVariableName,
      MicroflowActionConstants.VARIABLE_NAME -> iteratedListVariableName
    ).asJava

  override def getInputVariableNames: java.util.Set[String] = Set(iteratedListVariableName).asJava

  def getActivity: Activity = activity

  override def execute(microflow: Microflow): Any = {
    val structure = component.microflowEngine.getMicroflowStructure(nestedStructureId)
    if (structure == null) {
      throw new DravivoRuntimeException("Loop structure '" + nestedStructureId + "' could not be found")
    }
    // The list is copied, so objects the body adds to or removes from it do not change the
    // iterations of this run.
    val objects = MicroflowUtil.translateVariableValueToObjectList(microflow.getVariable(iteratedListVariableName)).asScala.toList
    val iterations = objects.size
    val it = objects.iterator
    var index = 0
    var broken = false
    while (!broken && it.hasNext) {
      val obj = it.next()
      index += 1
      val body = new MicroflowImpl(component, microflow.getContext, structure, false, true)
      body.setActionName(nestedStructureId)
      body.setScope(microflow.getScope)
      body.setVariable(loopVariableName, obj)
      body.metaInfo.put(MicroflowImpl.ITERATION, index).put(MicroflowImpl.ITERATIONS, iterations)
      component.core.executeSync[MicroflowImpl, AnyRef](body)
      broken = body.getReturnValue == Break.instance
    }
    null
  }
}

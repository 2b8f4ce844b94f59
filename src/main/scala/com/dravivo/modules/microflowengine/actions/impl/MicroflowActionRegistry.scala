/*
 * Maps model action classes to factories that build runtime microflow actions. Each class is
 * registered once, either alone or as part of a set that shares one factory. createMicroflowAction
 * picks a factory by the activity's action class and builds the action with it. It then copies the
 * activity's caption and the action's error handling type onto the result.
 */
package com.dravivo.modules.microflowengine.actions.impl

import com.dravivo.core.component.LocalComponent
import com.dravivo.model.microflows._
import com.dravivo.modules.microflowengine.actions.{MicroflowAction, MicroflowActionFactory}

import scala.collection.JavaConverters._

class MicroflowActionRegistry {

  /**
   * Keys are exact runtime classes, and createMicroflowAction looks up action.getClass, so a subclass of a
   * registered class is not found.
   */
  private var factories: Map[
      Class[_ <: ModelMicroflowAction], MicroflowActionFactory] = Map.empty

  def getFactories = factories

  def setFactories(newFactories: Map[
      Class[_ <: ModelMicroflowAction], MicroflowActionFactory]) {
    factories = newFactories
  }

  /**
   * Classes are registered one at a time. If a class is already present, the call stops with
   * IllegalArgumentException, and any classes from the set registered before it stay registered.
   */
  def registerMicroflowActionFactory(factory: MicroflowActionFactory,
                        set: java.util.Set[Class[_ <: ModelMicroflowAction]]) {
    set.asScala.foreach(c ⇒ registerFactory(c, factory))
  }

  def registerFactory(clazz: Class[_ <: ModelMicroflowAction],
                      factory: MicroflowActionFactory) {
    require(clazz != null, "clazz should not be null.")
    // Registering the same class twice fails with IllegalArgumentException instead of replacing
    // the existing factory.
    require(!getFactories.contains(clazz),
      String.format("MicroflowActionRegistry already contains a class '%s'.",
        clazz.getName))
    // Replaces the field with a new immutable map that adds the entry. The old map is not
    // modified.
    setFactories(getFactories + (clazz → factory))
  }

  def createMicroflowAction(component: LocalComponent, activity: ModelActionActivity): MicroflowAction = {
    val action = activity.getAction
    val clazz = action.getClass
    // An action class with no factory fails here with IllegalArgumentException naming that class.
    require(getFactories.contains(clazz),
      String.format("MicroflowActionRegistry does not contain class '%s'.", clazz.getName))
    val microflowAction = getFactories(clazz).createMicroflowAction(component, action)
    // The caption comes from the activity, while the error handling type comes from the model
    // action it wraps.
    microflowAction.setCaption(activity.getCaption)
    microflowAction.setErrorHandlingType(action.getErrorHandlingType)
    microflowAction
  }
}

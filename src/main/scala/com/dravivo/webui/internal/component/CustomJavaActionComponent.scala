/*
 * Lets code outside the component model obtain the bound CustomJavaActionDelegate. The immediate
 * component registers itself in CustomJavaActionObject when constructed, the container injects the
 * delegate, and createDelegate reads it on each call. Deactivation clears the registration, so a
 * later instance passes the already-wired check.
 */
package com.dravivo.webui.internal.component

import aQute.bnd.annotation.component.{Component, Deactivate, Reference}

object CustomJavaActionObject {
  private[component] var component: Option[CustomJavaActionComponent] = None
  def createDelegate() = handlerComponent().customJavaActionDelegate

  private def handlerComponent(): CustomJavaActionComponent = component.getOrElse(
    throw new IllegalStateException("CustomJavaActionComponent not wired!")
  )
}

@Component(immediate = true)
private class CustomJavaActionComponent() {
  // Only a single instance may register itself with CustomJavaActionObject
  if (CustomJavaActionObject.component.isDefined) throw new IllegalStateException("CustomJavaActionComponent already wired!")
  CustomJavaActionObject.component = Some(this)

  private var handler: Option[CustomJavaActionDelegate] = None

  @Reference
  def setCustomJavaActionDelegate(delegate: CustomJavaActionDelegate) {
    handler = Some(delegate)
  }

  @Deactivate
  def deactivate() {
    // Clears the field only when the registered instance is this one, compared by reference.
    if (CustomJavaActionObject.component.exists(_ eq this)) CustomJavaActionObject.component = None
  }

  /**
   * Throws NoSuchElementException until setCustomJavaActionDelegate has run.
   */
  def customJavaActionDelegate: CustomJavaActionDelegate = handler.get
}

/*
 * Exposes the bound EmailModuleDelegate to code outside the component model. The immediate
 * component registers itself in EmailModuleObject when it is constructed, the container then sets
 * the delegate, and createDelegate resolves the delegate again on each call.
 */
package com.dravivo.modules.email.internal

import aQute.bnd.annotation.component.{Component, Reference}

object EmailModuleObject {
  private[internal] var maybeComponent: Option[EmailModuleComponent] = None
  def createDelegate() = component().delegate

  private def component(): EmailModuleComponent = maybeComponent.getOrElse(
    throw new IllegalStateException("EmailModuleComponent not wired!")
  )
}

@Component(immediate = true)
private class EmailModuleComponent() {
  // Only a single instance may register itself with EmailModuleObject
  if (EmailModuleObject.maybeComponent.isDefined) throw new IllegalStateException("EmailModuleComponent already wired!")
  EmailModuleObject.maybeComponent = Some(this)

  private var maybeDelegate: Option[EmailModuleDelegate] = None

  @Reference
  def setDelegate(delegate: EmailModuleDelegate) {
    maybeDelegate = Some(delegate)
  }

  /**
   * Throws IllegalStateException until setDelegate has run.
   */
  def delegate = maybeDelegate.getOrElse(
    throw new IllegalStateException("EmailModuleDelegate not set")
  )
}

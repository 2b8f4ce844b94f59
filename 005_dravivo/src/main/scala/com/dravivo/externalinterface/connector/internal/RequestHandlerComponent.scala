/*
 * Lets code outside the component model reach the RequestHandlerDelegate bound by the OSGi
 * container. The immediate component stores itself in this object when it is constructed, and
 * createDelegate reads the delegate through it on each call, so construction and binding must both
 * happen first.
 */
package com.dravivo.externalinterface.connector.internal

import aQute.bnd.annotation.component.{Component, Reference}

object RequestHandlerObject {
  private[internal] var rhc: Option[RequestHandlerComponent] = None
  def createDelegate() = handlerComponent().requestHandlerDelegate

  private def handlerComponent(): RequestHandlerComponent = rhc.getOrElse(
    throw new IllegalStateException("RequestHandlerComponent not wired!")
  )
}

@Component(immediate = true)
private class RequestHandlerComponent() {
  // Only a single instance may register itself with RequestHandlerObject
  if (RequestHandlerObject.rhc.isDefined) throw new IllegalStateException("RequestHandlerComponent already wired!")
  RequestHandlerObject.rhc = Some(this)

  private var handler: Option[RequestHandlerDelegate] = None

  @Reference
  def setRequestHandlerDelegate(rhDelegate: RequestHandlerDelegate) {
    handler = Some(rhDelegate)
  }

  def requestHandlerDelegate: RequestHandlerDelegate = {
    // Throws NoSuchElementException until setRequestHandlerDelegate has run.
    handler.get
  }
}

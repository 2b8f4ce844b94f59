/*
 * Makes the bound ExcelExporterDelegate reachable from outside the component model. Constructing
 * the immediate component stores it in ExcelExporterObject, the container's setDelegate call binds
 * the delegate, and createDelegate goes from component to delegate on every call.
 */
package com.dravivo.modules.exportmanager.excel.internal

import aQute.bnd.annotation.component.{Reference, Component}

object ExcelExporterObject {
  private[internal] var maybeComponent: Option[ExcelExportComponent] = None
  /**
   * Throws IllegalArgumentException while no component is registered, whereas a registered
   * component with no delegate throws IllegalStateException.
   */
  private[internal] def component = maybeComponent.getOrElse(
    throw new IllegalArgumentException("ExcelExporterModule not wired")
  )
  def createDelegate() = component.delegate
}

@Component(immediate = true)
private class ExcelExportComponent() {
  // Only a single instance may register itself with ExcelExporterObject
  if (ExcelExporterObject.maybeComponent.isDefined)
    throw new IllegalStateException("ExcelExporterComponent already wired!")
  ExcelExporterObject.maybeComponent = Some(this)

  private var maybeDelegate: Option[ExcelExporterDelegate] = None

  @Reference
  def setDelegate(delegate: ExcelExporterDelegate) {
    maybeDelegate = Some(delegate)
  }

  def delegate = maybeDelegate.getOrElse(
    throw new IllegalStateException("ExcelExporterDelegate not set")
  )
}

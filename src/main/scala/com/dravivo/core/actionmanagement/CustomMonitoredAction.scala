/*
 * Lets a core action run under monitoring as a custom action. CustomMonitoredAction carries the
 * context, action name and execution type, and a CustomActionMonitor runs the action through it.
 */
package com.dravivo.core.actionmanagement

import com.dravivo.core.component.MxRuntime
import com.dravivo.systemwideinterfaces.core.{IContext, IMonitoredAction}
import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType

/**
  * Runs a core action monitored as a custom action.
  */
object CustomActionMonitorImpl extends CustomActionMonitor {
  def run[R](monitoredAction: CustomMonitoredAction[R], runtime: MxRuntime, action: CoreAction[R]): R =  {
    // The call is passed as a function, so monitor decides when it runs. This method returns
    // whatever monitor returns.
    monitoredAction.monitor(runtime)(() => action.call())
  }
}

class CustomMonitoredAction[R](
                                override val monitorContext: IContext,
                                override val monitorActionName: String,
                                override val executionType: ExecutionType = ExecutionType.CUSTOM
                              ) extends IMonitoredAction[R] {}

trait CustomActionMonitor {
  def run[R](monitoredAction: CustomMonitoredAction[R], runtime: MxRuntime, action: CoreAction[R]): R
}

/*
 * Default Async: passes asyncAction.monitor a thunk that hands the task to the executor and yields
 * that same FutureTask, then returns monitor's result.
 */
package com.dravivo.core.actionmanagement

import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.ThreadPoolExecutor

import com.dravivo.core.component.MxRuntime

object AsyncImpl extends Async {
  override def run[R](asyncAction:AsyncAction[R], runtime:MxRuntime, tpe:ThreadPoolExecutor, task:FutureTask[R]):Future[R] = {
    asyncAction.monitor(runtime, () => {
      tpe.execute(task)
      task
    })
  }
}

/*
 * Contract for running a FutureTask on a given thread pool under an AsyncAction's monitoring,
 * returning a Future.
 */
package com.dravivo.core.actionmanagement

import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.ThreadPoolExecutor

import com.dravivo.core.component.MxRuntime

trait Async {
  def run[R](asyncAction:AsyncAction[R], runtime:MxRuntime, tpe:ThreadPoolExecutor, task:FutureTask[R]):Future[R]
}

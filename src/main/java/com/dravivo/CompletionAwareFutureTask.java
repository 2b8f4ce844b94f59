/*
 * Wraps a Callable as a FutureTask that calls release on the scheduler it was built with when the
 * task finishes, whether it ends normally, fails or is cancelled, before running FutureTask's own
 * done hook.
 */
package com.dravivo;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class CompletionAwareFutureTask<V> extends FutureTask<V>
{
  private RequestScheduler executor;

  public CompletionAwareFutureTask(RequestScheduler executor, Callable<V> callable)
  {
    super(callable);
    this.executor = executor;
  }

  @Override
  protected void done()
  {
    this.executor.release();
    super.done();
  }
}

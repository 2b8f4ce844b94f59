/*
 * FutureTask that calls release on its QueryExecutor when the task completes, fails or is
 * cancelled, then runs the default done.
 */
package com.dravivo;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ExecutorFutureTask<V> extends FutureTask<V>
{
	private QueryExecutor executor;

	public ExecutorFutureTask(QueryExecutor executor, Callable<V> callable)
	{
		super(callable);
		this.executor = executor;
	}
	
	@Override
	protected void done()
	{
		executor.release();
		super.done();
	}
}

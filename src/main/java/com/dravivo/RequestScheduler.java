package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

/**
 * Submits data store requests to a ConnectionBus, limiting the number of requests that run at the same time. Every submitted task takes a permit;
 * release() gives one back.
 */
public class RequestScheduler {
	private final ConnectionBus connectionBus;
	private final IContext context;

	/**
	 * Default limit on concurrent requests, used when the configuration gives no value.
	 */
	private int maxThreads = 20;
	private final Semaphore semaphore;

	public RequestScheduler(ConnectionBus connectionBus, IContext context) {
		this.connectionBus = connectionBus;
		this.context = context;

		if (connectionBus.getComponent().core().getConfiguration().getMaxThreadsPerDataStoreRequest() != null)
			maxThreads = connectionBus.getComponent().core().getConfiguration().getMaxThreadsPerDataStoreRequest();

		// A fair semaphore, so waiting submitters get permits in arrival order.
		this.semaphore = new Semaphore(maxThreads, true);
	}

	/**
	 * @return Future object for the scheduled request
	 */
	public Future<DataSetImpl> submitRequest(QueryExpression queryData) throws ConnectionBusException {
		return submit(new DataStoreRetrieveAction(context, connectionBus.getDataStore(), queryData));
	}

	/**
	 * Blocks until a permit is free. If interrupted while waiting, no permit is taken and the
	 * interruption is rethrown as ConnectionBusException. A permit taken here stays held until
	 * release() is called.
	 */
	public <V> Future<V> submit(Callable<V> task) throws ConnectionBusException {
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			throw new ConnectionBusException(e);
		}

		boolean submitted = false;
		try {
			CompletionAwareFutureTask<V> future = new CompletionAwareFutureTask<>(this, task);
			connectionBus.submitTask(future);
			submitted = true;
			return future;
		} finally {
			if (!submitted)
				semaphore.release();
		}
	}

	public void release() {
		semaphore.release();
	}
}

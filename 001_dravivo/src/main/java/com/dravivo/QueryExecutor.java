/*
 * Caps how many submissions to the connection bus can hold a permit at once, using a fair
 * semaphore sized from the configured per-request thread limit, or 20 when that setting is null.
 * submit blocks until a permit is free, wraps the callable in an ExecutorFutureTask that is given
 * this executor, and hands the task to the bus. After a successful hand-over the permit stays
 * taken until release() is called.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

public class QueryExecutor {

	private final ConnectionBus dataStore;
	private final IContext context;
	private int maxThreads = 20;

	private final Semaphore semaphore; 
	
	public QueryExecutor(ConnectionBus dataStore, IContext context) {
		this.dataStore = dataStore;
		this.context = context;
		
		if (dataStore.getComponent().core().getConfiguration().getMaxThreadsPerDataStoreRequest() != null)
			this.maxThreads = dataStore.getComponent().core().getConfiguration().getMaxThreadsPerDataStoreRequest();

		// fair semaphore, so waiting submitters are served in arrival order
		this.semaphore = new Semaphore(maxThreads, true);
	}
	
	public Future<DataSetImpl> submitQuery(SelectQuery query) throws ConnectionBusException{
		Callable<DataSetImpl> action = new DataStoreRetrieveAction(context, dataStore.getStore(), query);
		return submit(action);
	}
	
	public <V> Future<V> submit(Callable<V> action) throws ConnectionBusException {
	    
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			
			throw new ConnectionBusException(e);
		}
		
		boolean submitted = false;
		try {
			ExecutorFutureTask<V> task = new ExecutorFutureTask<V>(this, action);
			dataStore.submit(task);
			submitted = true;
			return task;
		} finally {
			// The permit is returned here only when building or submitting the task threw, so a
			// failed hand-over never leaks a permit.
			if (!submitted)
				semaphore.release();
		}
	}

	public void release() {
		semaphore.release();
	}
	
}

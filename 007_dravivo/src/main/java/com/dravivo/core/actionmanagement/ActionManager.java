package com.dravivo.core.actionmanagement;

import com.google.common.collect.Lists;
import com.dravivo.BackgroundJobCleaner;
import com.dravivo.ExceptionHandlerAction;
import com.dravivo.ExtendedContext;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.scheduledevents.ModelScheduledEvent;
import com.dravivo.model.scheduledevents.ModelTimeZoneEnum;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.systemwideinterfaces.core.BackgroundJob;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The manager responsible for handling Dravivo core actions.
 * 
 * @see CoreAction
 */
public class ActionManager
{
	private ThreadPoolExecutor pool = null;
	private ScheduledThreadPoolExecutor scheduledPool = null;
	private List<Future<?>> nonUserFutures = null;
	/**
	 * Keyed by the exact runtime class of an action; a listener registered for a superclass is not
	 * found for a subclass action.
	 */
	private Map<Class<? extends CoreAction<?>>, List<ActionListener<? extends CoreAction<?>>>> actionListeners = null;	

	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock readLock = readWriteLock.readLock();
	private final Lock writeLock = readWriteLock.writeLock();	
	private final ILogNode logger;
	/**
	 * One list of background jobs per session id. Lists are created and pruned only under this
	 * object's monitor.
	 */
	private final Map<UUID, List<BackgroundJob>> backgroundJobs = new ConcurrentHashMap<>();
	
	private final LocalComponent component;
	private final Async async;
	
	public ActionManager(LocalComponent component, Async async, int scheduledPoolSize)
	{
		this.component = component;
		this.async = async;
		
		this.logger = component.core().getLogger("ActionManager");
		
		// The scheduled pool needs at least one core thread, so zero or negative sizes are
		// rejected before any executor is built.
		if (scheduledPoolSize < 1)
		{
			throw new IllegalArgumentException("Scheduled pool size should be larger than zero");
		}
		
		pool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		scheduledPool = new ScheduledThreadPoolExecutor(scheduledPoolSize);
		actionListeners = new HashMap<>(100, 0.75f);
		nonUserFutures = new ArrayList<>();
	}

	/**
	 * Schedules the Dravivo core action to be executed as soon as possible (asynchronously) without reference to which thread started it.
	 * This method maps to {@link #executeWithAsyncId(CoreAction, long, Object...)} with long value -1 as parameter
	 * 
	 * @param coreAction
	 *            The Dravivo core action that should be executed.
	 * @return A future of the result, if any, of the execution.
	 */
	public <T extends CoreAction<R>, R> Future<R> execute(T coreAction, Object... eventObjects)
	{
		// An async identifier of -1 means the job is not tied to a caller-supplied operation.
		return executeWithAsyncId(coreAction, -1, eventObjects);
	}
	
	/**
	 * Schedules the Dravivo core action to be executed as soon as possible (asynchronously) with reference to which thread started it. Construct
	 * either with an identifier of the context and operation being using this function.
	 * 
	 * If the supplied action has attached {@link ActionListener}s, these will be executed as well.
	 * 
	 * @param coreAction
	 *            The Dravivo core action that should be executed.
	 * @param asyncIdentifer
	 *            To be supplied by the caller
	 * @param eventObjects
	 *            An arbritrary list of objects that serve as input of the event. For instance the commit event
	 * @return A future of the result, if any, of the execution.
	 */
	public <T extends CoreAction<R>, R> Future<R> executeWithAsyncId(T coreAction, long asyncIdentifer, Object... eventObjects)
	{
		if (coreAction == null)
			throw new IllegalArgumentException("Action should not be null");

		// The caller keeps its own context; the async run gets a clone marked CLIENT_ASYNC, so the
		// new thread never shares transaction or execution state with the caller.
		if (coreAction.getContext() != null)
		{
			ExtendedContext extContext = (ExtendedContext) coreAction.getContext().clone();
			extContext.setExecutionType(IContext.ExecutionType.CLIENT_ASYNC);
			extContext.resetExecution(); //do not record current memory-allocations in the context that belongs to the new thread.
			coreAction.setContext(extContext);
		}

		// Listeners are looked up with the action's cloned context already set, so their check
		// sees the async context.
		List<ActionListener<T>> foundActionListeners = findActionListeners(coreAction);
		AsyncAction<R> asyncAction;
		if (foundActionListeners.isEmpty())
		{
			asyncAction = new AsyncAction<R>(component.core(), coreAction, coreAction.getContext(), IContext.ExecutionType.CLIENT_ASYNC);
		}
		else
		{
			EventExtendedAction<T, R> eventExtendedAction = new AsyncEventExtendedAction<T, R>(coreAction, foundActionListeners, eventObjects);
			asyncAction = new AsyncAction<R>(component.core(), eventExtendedAction, coreAction.getContext(), IContext.ExecutionType.CLIENT_ASYNC);
		}
		// The FutureTask is built here, not inside async.run, so the same future can be stored as
		// a background job for the session before execution starts.
		FutureTask<R> future = new FutureTask<R>(asyncAction);
		// The session is read from the action's context, so an action without a session on its
		// context fails here.
		addBackgroundJob(asyncAction.getContext().getSession().getId(), new BackgroundJob(future, asyncAction.getContext(), asyncIdentifer));
		
		return async.run(asyncAction, component.runtime(), pool, future);
	}
	
	/**
	 * Executes synchronously the action {@code coreAction}. The supplied action might in turn also start sub operations in separate transactions.
	 * But any operations on the object modified by this core action should be part of the same transaction
	 * 
	 * @param coreAction
	 * 			action to be executed, must implement CoreAction&lt;R&gt;
	 * @param checkActionListeners
	 * 			indicating whether ActionListeners should be checked
	 * @param eventObjects
	 * 			An arbritrary list of objects that serve as input of the event. For instance the commit event
	 * @return
	 * 		The return value of the action
	 */
	public <T extends CoreAction<R>, R> R executeInTransactionSync(T coreAction, boolean checkActionListeners, Object... eventObjects) {
		// A null action fails here with a NullPointerException, before the argument check in
		// executeSync.
		final IContext context = coreAction.getContext();
		// Only a transaction started here is ended or rolled back here; one that was already open
		// is left for its owner to finish.
		final boolean wasInTransaction = context.isInTransaction();
		if(!wasInTransaction)
			context.startTransaction();
		
		try {
			R result = executeSync(coreAction, checkActionListeners, eventObjects);
			if (!wasInTransaction)
				context.endTransaction();
				
			return result;
		}
		catch (Exception e) {
			if(!wasInTransaction)
				context.rollbackTransAction();
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * Executes synchronously the action {@code coreAction}. Calling this method might have unexpected side-effects from within a running transaction. Uses
	 * CoreAction&lt;R&gt;.call() instead of CoreAction&lt;R&gt;.executeAction()
	 * 
	 * @param coreAction
	 *            The Dravivo core action that should be executed.
	 * @return The result, if any, of the execution.
	 */
	@SuppressWarnings("null")
	public <T extends CoreAction<R>, R> R executeSync(T coreAction, boolean checkActionListeners, Object... eventObjects)
	{
		if (coreAction == null)
			throw new IllegalArgumentException("Action should not be null");

		// With checkActionListeners false, the action runs directly and no listener is consulted.
		List<ActionListener<T>> foundActionListeners = checkActionListeners ? findActionListeners(coreAction) : new ArrayList<ActionListener<T>>();
		Future<R> future = null;
		
		try
		{
			R result;
			if (foundActionListeners.isEmpty())
			{
				result = coreAction.call();
			}
			else
			{
				final EventExtendedAction<T, R> eventExtendedAction = new SyncEventExtendedAction<T, R>(coreAction, foundActionListeners,
						eventObjects);
				result = eventExtendedAction.call();
			}

			return result;

		}
		catch (Exception e)
		{
			// MicroflowException passes through unwrapped so callers can handle microflow errors
			// directly; everything else becomes a CoreRuntimeException.
			if (e instanceof MicroflowException) {
				throw (MicroflowException) e;
			}
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * Schedules the Dravivo core action.
	 * 
	 * @param coreAction
	 *            The Dravivo core action that should be executed.
	 * @return A future of the result of the execution.
	 */
	public <R> Future<R> executeWithoutEvent(final CoreAction<R> coreAction)
	{
		// No listeners, context cloning or background-job tracking happen here. This is the path
		// used to run the main action inside an event-extended action.
		if (coreAction == null)
			throw new IllegalArgumentException("Action should not be null");

		FutureTask<R> future = new FutureTask<R>(coreAction);
		pool.execute(future);
		return future;
	}
	
	/**
	 * Finds the appropriate action listeners (if any) for an action.
	 * 
	 * @param action
	 *            The action to check.
	 * @return A list of corresponding action listeners.
	 */
	private <T extends CoreAction<?>> List<ActionListener<T>> findActionListeners(T action)
	{
		List<ActionListener<T>> actionListenerList = new ArrayList<>();
		// A read lock is enough because registration swaps list contents only under the write
		// lock.
		readLock.lock();
		
		try
		{
		    @SuppressWarnings("unchecked")
			List<ActionListener<T>> actionListeners = (List<ActionListener<T>>) (List<?>) this.actionListeners.get(action.getClass());
			
			if (actionListeners != null)
			{
				for (ActionListener<T> actionListener : actionListeners)
				{
					// Each matching listener is cloned, so per-execution state in a listener never
					// leaks into the registered instance.
					if (actionListener.check(action))
					{
						actionListenerList.add((ActionListener<T>) actionListener.clone());
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new CoreRuntimeException("An error occurred while trying to find the actionlisteners", e);
		}
		finally
		{
			readLock.unlock();
		}
			
		return actionListenerList;			
	}

	/**
	 * Schedules the Dravivo core action to be executed at date d.
	 * 
	 * @param <R>
	 *            The return type of the Dravivo core action.
	 * @param coreAction
	 *            The Dravivo core action that should be executed.
	 * @param d
	 *            The date at which the action should be started.
	 * @return The scheduled future of the execution.
	 */
	public <R> RunnableScheduledFuture<?> schedule(CoreAction<R> coreAction, Date d)
	{
		if (d == null)
			throw new IllegalArgumentException("Date should not be null");

		// A date in the past is rejected by computeDelay, not clamped to run now.
		return schedule(coreAction, computeDelay(d), TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Schedules a user scheduled action at a specific time
	 * 
	 * @param <R>
	 * 			The return type of the microflow
	 * @param microflow
	 * 			The microflow that represents the core action
	 * @param d
	 *			The date at which the action should be started
	 * @param actionName
	 * 			The name of the user scheduled action
	 * @param documentation
	 * 			The documentation of the user scheduled action
	 * @return
	 * 			The scheduled future of the execution
	 */
	public <R> RunnableScheduledFuture<?> schedule(String microflow, Date d, String actionName, String documentation, TimeZone timeZone)
	{
		if (d == null)
			throw new IllegalArgumentException("First run should not be null");
		
		UserScheduledAction<R> userAction = new UserScheduledAction<>(component, actionName, documentation, microflow, timeZone);
		return (RunnableScheduledFuture<?>) scheduledPool.schedule((Runnable) userAction, computeDelay(d), TimeUnit.MILLISECONDS);
	}
	
	private long computeDelay(Date d)
	{
		// Example: a target 5000 ms after the current time gives a delay of 5000. Any past target
		// throws.
		long delay = d.getTime() - System.currentTimeMillis();
		
		if (delay < 0L)
		{
			throw new IllegalArgumentException("Actions cannot be executed before the current moment");
		}
		return delay;
	}

	/**
	 * Schedules the Dravivo core action to be executed after delay.
	 * 
	 * @param <R>
	 *            The return type of the Dravivo core action.
	 * @param coreAction
	 *            The Dravivo core action that should be executed.
	 * @param delay
	 *            How long to wait before executing the action.
	 * @param unit
	 *            The unit of time to use.
	 * @return The scheduled future of the execution.
	 */
	public <R> RunnableScheduledFuture<?> schedule(CoreAction<R> coreAction, long delay, TimeUnit unit)
	{
		if (coreAction == null)
			throw new IllegalArgumentException("Action should not be null");

		// Zero is accepted and runs as soon as possible, despite the message text.
		if (delay < 0L)
			throw new IllegalArgumentException("Delay should be larger than zero");

		if (unit == null)
			throw new IllegalArgumentException("Time unit shoulde not be null");

		SystemScheduledAction<R> action = new SystemScheduledAction<R>(coreAction);
		return (RunnableScheduledFuture<?>) scheduledPool.schedule((Runnable) action, delay, unit);

	}

	/**
	 * Schedules the Dravivo core action to be executed each period, first execution taking place after initial delay.
	 * 
	 * @param <R>
	 *            The return type of the Dravivo core action.
	 * @param coreAction
	 *            The Dravivo core action that should be executed.
	 * @param initialDelay
	 *            How long to wait before executing the action for the first time.
	 * @param period
	 *            How long to wait between two consecutive executions of the action.
	 * @param unit
	 *            The unit of time to use.
	 */
	public <R> void scheduleAtFixedRate(CoreAction<R> coreAction, long initialDelay, long period, TimeUnit unit)
	{
		if (coreAction == null)
			throw new IllegalArgumentException("Action should not be null");

		if (initialDelay < 0L)
			throw new IllegalArgumentException("Initial delay should be larger than or equal to zero");

		if (period < 1L)
			throw new IllegalArgumentException("Period should be larger than zero");

		if (unit == null)
			throw new IllegalArgumentException("Time unit should not be null");

		SystemScheduledAction<R> action = new SystemScheduledAction<R>(coreAction);
		scheduledPool.scheduleAtFixedRate(action, initialDelay, period, unit);

	}

	/**
	 * Schedules the Dravivo core action to be executed at date {@code d} and each time {@code period} after that.
	 * 
	 * @param <R>
	 *            the return type of the action
	 * @param coreAction
	 *            The action to execute
	 * @param d
	 *            The date that serves as hint for the exact execution. First execution takes place at exactly d + k * period for an integer k >= 0
	 * @param period
	 *            How long to wait in between two executions
	 * @param unit
	 *            The time unit of the period
	 */
	public <R> void scheduleAtFixedRate(CoreAction<R> coreAction, Date d, long period, TimeUnit unit)
	{
		if (coreAction == null)
			throw new IllegalArgumentException("Action should not be null");

		if (d == null)
			throw new IllegalArgumentException("First run should not be null");

		if (period < 1L)
			throw new IllegalArgumentException("Period should be larger than zero");

		if (unit == null)
			throw new IllegalArgumentException("Time unit should not be null");

		SystemScheduledAction<R> action = new SystemScheduledAction<R>(coreAction);
		//Rounds d to an multiple (>=0) of period in the future
		TimeUnit delayUnit = TimeUnit.MILLISECONDS;
		// Everything below works in milliseconds. Example: a period of 2 HOURS becomes 7,200,000.
		period = delayUnit.convert(period, unit);
		long delay = d.getTime();

		// This steps the start forward by whole periods until it is not in the past, keeping the
		// original phase. Example: a start 10 days ago with a 7-day period moves to 4 days ahead.
		// A very old start date loops many times.
		while (delay - System.currentTimeMillis() < 0)
			delay += period;

		// The current time is read again, so the delay reflects any time spent in the loop.
		delay = delay - System.currentTimeMillis();
		scheduledPool.scheduleAtFixedRate(action, delay, period, delayUnit);
	}

	/**
	 * Schedules a user scheduled action at a particular time to be executed every period
	 * 
	 * @param <R>
	 * 			The return type of the microflow
	 * @param microflow
	 * 			The microflow that represents the user scheduled event
	 * @param d
	 * 			The date that serves as hint for the exact execution. First execution takes place at exactly d + k * period for an integer k >= 0
	 * @param period
	 * 			How long to wait in between two executions
	 * @param unit
	 * 			The time unit of the period
	 * @param actionName
	 * 			The name of the user scheduled action
	 * @param documentation
	 * 			The documentation of the user scheduled action
	 */
	public <R> void scheduleAtFixedRate(String microflow, Date d, long period, TimeUnit unit, String actionName, String documentation, TimeZone timeZone)
	{
		if (d == null)
			throw new IllegalArgumentException("First run should not be null");

		if (period < 1L)
			throw new IllegalArgumentException("Period should be larger than zero");

		if (unit == null)
			throw new IllegalArgumentException("Time unit should not be null");

		UserScheduledAction<R> action = new UserScheduledAction<>(component, actionName, documentation, microflow, timeZone);
		//Rounds d to an multiple (>=0) of period in the future
		TimeUnit delayUnit = TimeUnit.MILLISECONDS;
		// Same phase-preserving rounding as the CoreAction overload, but for a microflow run as a
		// user scheduled action.
		period = delayUnit.convert(period, unit);
		long delay = d.getTime();

		while (delay - System.currentTimeMillis() < 0)
			delay += period;

		delay = delay - System.currentTimeMillis();
		scheduledPool.scheduleAtFixedRate(action, delay, period, delayUnit);
	}

	/**
	 * Schedules the Dravivo core action to be executed repeatedly with a fixed delay between consecutive executions.
	 * 
	 * @param <R>
	 *            The return type of the Dravivo core action.
	 * @param coreAction
	 *            The Dravivo core action that should be executed.
	 * @param initialDelay
	 *            How long to wait before executing the action for the first time.
	 * @param delay
	 *            How long to wait between two consecutive executions of the action.
	 * @param unit
	 *            The unit of time to use.
	 */
	public <R> void scheduleWithFixedDelay(CoreAction<R> coreAction, long initialDelay, long delay, TimeUnit unit)
	{
		if (coreAction == null)
			throw new IllegalArgumentException("Action should not be null");

		if (initialDelay < 0L)
			throw new IllegalArgumentException("Initial delay should be larger than or equal to zero");

		if (delay < 1L)
			throw new IllegalArgumentException("Delay should be larger than zero");

		if (unit == null)
			throw new IllegalArgumentException("Time unit should not be null");

		SystemScheduledAction<R> action = new SystemScheduledAction<R>(coreAction);
		scheduledPool.scheduleWithFixedDelay(action, initialDelay, delay, unit);
	}

	/**
	 * Reschedules a scheduled core action.
	 * 
	 * @param <R>
	 *            The return type of the Dravivo core action.
	 * @param scheduledFuture
	 *            The scheduled future to remove.
	 * @param coreAction
	 *            The core action to reschedule.
	 * @param delay
	 *            How long to wait before executing the action.
	 * @param unit
	 *            The unit of time to use.
	 */
	public <R> ScheduledFuture<?> reschedule(RunnableScheduledFuture<R> scheduledFuture, CoreAction<R> coreAction, long delay, TimeUnit unit)
	{
		// Removal is attempted even when it fails, and the action is then scheduled again, so a
		// task that already started may also run on its old schedule.
		removeScheduledFuture(scheduledFuture);
		return schedule(coreAction, delay, unit);
	}

	/**
	 * Removes a scheduled core action.
	 * 
	 * @param <R>
	 *            The return type of the Dravivo core action.
	 * @param scheduledFuture
	 *            The scheduled future to remove.
	 * @return <code>true</code> if the core action was removed.
	 */
	public <R> boolean removeScheduledFuture(RunnableScheduledFuture<R> scheduledFuture)
	{
		if (scheduledFuture == null)
			throw new IllegalArgumentException("Scheduled future should not be null");

		// This only takes the task out of the queue; a run already in progress is not interrupted.
		return scheduledPool.remove(scheduledFuture);
	}

	/**
	 * Shuts down the Action Manager. Active actions are allowed to finish; delayed and periodic scheduled actions are not executed anymore.
	 */
	public void shutDown()
	{
		int activeCount = pool.getActiveCount();
		
		if (activeCount > 0)
		{
			logger.info("Shutting down ActionManager, waiting for " + activeCount + " actions to terminate...");
		}
		else
		{
			logger.debug("Shutting down ActionManager...");
		}
		
		// Listeners are cleared first, so actions started after this point run without event
		// hooks.
		unregisterAll();
		pool.shutdown();
		
		// These policies make shutdown drop queued delayed and periodic tasks instead of running
		// them out.
		scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		scheduledPool.shutdown();
	}

	/**
	 * Shuts down the Action Manager immediately. Attempts to stop active actions and does not execute delayed and scheduled actions.
	 */
	public void shutDownNow()
	{
		int activeCount = pool.getActiveCount();
		
		if (activeCount > 0)
		{
			logger.info("Shutting down ActionManager now, " + activeCount + " running actions will be terminated...");
		}
		else
		{
			logger.debug("Shutting down ActionManager...");
		}

		unregisterAll();
		// Running tasks are interrupted; whether they stop depends on their handling of
		// interruption.
		pool.shutdownNow();
		
		scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		scheduledPool.shutdownNow();
	}

	/**
	 * @return The number of actions that are currently being executed.
	 */
	public int getActiveActionCount()
	{
		return pool.getActiveCount();
	}

	/**
	 * @return The number of actions that have been completed.
	 */
	public long getCompletedActionCount()
	{
		return pool.getCompletedTaskCount();
	}

	/**
	 * @return the number of actions that are in the queue of the pool (next to be executed).
	 */
	public int getActionQueueSize()
	{
		return pool.getQueue().size();
	}

	/**
	 * @return The current number of threads in the pool.
	 */
	public int getCurrentPoolSize()
	{
		return pool.getPoolSize();
	}

	/**
	 * @return The largest number of threads that have simultaneously been in this pool.
	 */
	public int getLargestPoolSize()
	{
		return pool.getLargestPoolSize();
	}

	/**
	 * @return the number of scheduled actions in the queue of the scheduled action pool.
	 */
	public int getScheduledActionCount()
	{
		return scheduledPool.getQueue().size();
	}

	/**
	 * @param future
	 *            The future to store
	 */
	public void addFuture(Future<?> future)
	{
		if (future == null)
		{
			throw new IllegalArgumentException("Future should not be null");
		}

		// This plain ArrayList is not synchronized, so concurrent calls to add, get or remove need
		// outside coordination.
		nonUserFutures.add(future);
	}

	/**
	 * @return the number of non-user futures currently stored by the actionmanager
	 */
	public int getFuturesSize()
	{
		return nonUserFutures.size();
	}

	/**
	 * @param i
	 *            The index of the future to return.
	 * @return The future at index i.
	 */
	public Future<?> getFuture(int i)
	{
		return nonUserFutures.get(i);
	}

	/**
	 * @param future
	 *            The future to remove.
	 */
	public void removeFuture(Future<?> future)
	{
		nonUserFutures.remove(future);
	}

	/**
	 * Registers an action listener.
	 * 
	 * @param <T>
	 *            The type of the action to listen to.
	 * @param actionListener
	 *            The action listener to register.
	 */
	public <T extends CoreAction<?>> void register(ActionListener<T> actionListener)
	{
		if (actionListener == null)
		{
			throw new IllegalArgumentException("ActionListener should be != null");
		}
		
		writeLock.lock();
		try
		{
			// The list is mutated in place, then put back so a newly created list is stored.
			// Duplicate registrations are kept and both fire.
			List<ActionListener<? extends CoreAction<?>>> actionListeners = this.actionListeners.get(actionListener.getTargetClass());
			
			if (actionListeners == null)
			{
				actionListeners = new ArrayList<>();
			}
			
			actionListeners.add(actionListener);
			this.actionListeners.put(actionListener.getTargetClass(), actionListeners);
		}
		finally
		{
			writeLock.unlock();
		}
	}

	public void unregisterAll()
	{				
		writeLock.lock();

		try
		{
			// The map is replaced rather than cleared, so a reader holding the old map under the
			// read lock is unaffected.
			actionListeners = new HashMap<Class<? extends CoreAction<?>>, List<ActionListener<? extends CoreAction<?>>>>(100, 0.75f);
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * The method is synchronized so that the get-then-put for a new session cannot race and lose a
	 * job.
	 */
	private synchronized void addBackgroundJob(UUID partnerId, BackgroundJob job)
	{
		List<BackgroundJob> jobs = backgroundJobs.get(partnerId);
		if (jobs != null)
			jobs.add(job);
		else
			backgroundJobs.put(partnerId, Lists.newArrayList(job));
	}

	public synchronized List<BackgroundJob> getBackgroundJobs(UUID partnerId)
	{
		// This returns a copy so callers can iterate while jobs are added or removed.
		return (backgroundJobs.get(partnerId) != null) ? Lists.newArrayList(backgroundJobs.get(partnerId)) : new ArrayList<BackgroundJob>();
	}

	public synchronized Map<UUID, List<BackgroundJob>> getBackgroundJobs()
	{
		// The lists are copied too, so callers iterate them while jobs are added or removed.
		Map<UUID, List<BackgroundJob>> jobs = new HashMap<>();
		for (Map.Entry<UUID, List<BackgroundJob>> entry : backgroundJobs.entrySet())
			jobs.put(entry.getKey(), Lists.newArrayList(entry.getValue()));
		return jobs;
	}

	public synchronized void removeBackgroundJob(UUID partnerId, BackgroundJob job)
	{
		// A partner id with no recorded jobs throws a NullPointerException here. The list is left
		// in the map even when it becomes empty.
		Iterator<BackgroundJob> it = backgroundJobs.get(partnerId).iterator();
		while (it.hasNext())
			if (it.next().equals(job))
				it.remove();
	}
	
	/**
	 * Start scheduling all recurrent events on the platform
	 * 
	 * @param component
	 *            The component whose scheduled events should be started.
	 */
	public void startScheduledEvents(LocalComponent component)
	{
		if (component == null)
		{
			throw new IllegalArgumentException("LocalComponent should not be null");
		}
		
		ComponentModelStore cms = component.store();
		for (Map.Entry<String, ModelScheduledEvent> entry : getScheduledEventsToExecute(cms).entrySet())
		{
			scheduleEvent(entry.getKey(), entry.getValue(), component);
		}
		
		// The maintenance actions are started after the model events, with fixed delays of 2
		// minutes and 30 seconds respectively.
		scheduleWithFixedDelay(new ExceptionHandlerAction(this, component.core()), 2, 2, TimeUnit.MINUTES);
		
		scheduleWithFixedDelay(new BackgroundJobCleaner(component), 30, 30, TimeUnit.SECONDS);
	}

	private Map<String, ModelScheduledEvent> getScheduledEventsToExecute(ComponentModelStore cms)
	{
		Map<String, ModelScheduledEvent> scheduledEvents = new HashMap<>();
		
		Configuration runtimeConfig = this.component.runtime().getConfiguration();
		
		Configuration.ScheduledEventExecution actionExecutionOption = runtimeConfig.getScheduledEventExecution();
		// An execution option other than the three handled here results in no scheduled events.
		if (actionExecutionOption == Configuration.ScheduledEventExecution.ALL)
		{
			// no need to filter
			scheduledEvents.putAll(cms.getScheduledEvents());
		}
		else if (actionExecutionOption == Configuration.ScheduledEventExecution.SPECIFIED)
		{
			Set<String> myScheduledEvents = runtimeConfig.getMyScheduledEvents();
			// filter
			for (Map.Entry<String, ModelScheduledEvent> entry : cms.getScheduledEvents().entrySet())
			{
				if (myScheduledEvents.contains(entry.getKey()))
				{
					// add
					scheduledEvents.put(entry.getKey(), entry.getValue());
				}
				else
				{
					logger.info("ActionFactory: NOT scheduling " + entry.getKey() + " (not enabled in configuration)");
				}
			}
		}
		else if (actionExecutionOption == Configuration.ScheduledEventExecution.NONE)
		{
			for (String eventName : cms.getScheduledEvents().keySet())
			{
				logger.info("ActionFactory: NOT scheduling " + eventName + " (disabled in configuration)");
			}
		}
		
		return scheduledEvents;
	}

	private void scheduleEvent(String eventName, ModelScheduledEvent event, LocalComponent component)
	{
		String microflow = event.getMicroflow();
		StringBuilder sb = new StringBuilder("Scheduling ").append(eventName);
		Date date;

		// The start time is formatted in the JVM default zone and reparsed, in UTC for UTC events,
		// so the wall-clock value is kept while its zone is reinterpreted.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateStr = fmt.format(event.getStartDateTime());
		
		// For events timed in UTC, the formatted start time is parsed as a UTC date.
		if (event.getTimeZone() == ModelTimeZoneEnum.UTC) {
			fmt.setTimeZone(TimeZoneUtil.getUTCTimeZone());
		}
		
		try
		{
			date = fmt.parse(dateStr);
		}
		catch (ParseException ex)
		{
			throw new CoreRuntimeException(ex);
		}
		
		TimeZone scheduledEventTimeZone = TimeZone.getTimeZone(component.runtime().getModelProjectStore().getProjectSettings().getScheduledEventTimeZoneCode());
		
		if (event.getInterval() == 0)
		{
			// one shot
			sb.append(" at ");
			sb.append(fmt.format(date)).append(" (" + event.getTimeZone() + ")...");
			logger.info(sb.toString());
			// The 100 ms margin skips one-shot events that would be due almost immediately, since
			// computeDelay would otherwise reject them once time passes.
			if (date.getTime() < System.currentTimeMillis() + 100)
			{
				// Scheduled actions cannot be executed before now, so nothing is scheduled; only a warning is logged.
				logger.warn("Couldn\'t create scheduled action \'" + microflow+"\'. Actions cannot be executed before the current moment.");
			}
			else
			{
				schedule(microflow, date, event.getName(), event.getDocumentation(), scheduledEventTimeZone);
			}
		}
		else
		{
			// An interval type not listed leaves timeUnit null, and scheduleAtFixedRate then
			// rejects it.
			TimeUnit timeUnit = null;
			int interval = 0;

			sb.append(" every ").append(event.getInterval());
			sb.append(" ").append(event.getIntervalType().toString().toLowerCase(Locale.ENGLISH));
			// If the interval is +/- 1, appending an 's' gives incorrect English, but should not break functionality
			if (Math.abs(event.getInterval()) != 1)
			{
				sb.append("s");
			}
			sb.append(", starting from ").append(fmt.format(date)).append(" (" + event.getTimeZone() + ")");
			logger.info(sb.toString());

			switch (event.getIntervalType())
			{
				case SECOND:
					timeUnit = TimeUnit.SECONDS;
					interval = event.getInterval();
					break;
				case MINUTE:
					timeUnit = TimeUnit.MINUTES;
					interval = event.getInterval();
					break;
				case HOUR:
					timeUnit = TimeUnit.HOURS;
					interval = event.getInterval();
					break;
				case DAY:
					timeUnit = TimeUnit.DAYS;
					interval = event.getInterval();
					break;
				case WEEK:
					timeUnit = TimeUnit.DAYS;
					interval = event.getInterval() * 7;
					break;
				case MONTH:
					timeUnit = TimeUnit.DAYS;
					// Months and years are approximated as fixed 31 and 365 days, so runs drift
					// away from calendar dates. Example: an interval of 2 months becomes 62 days.
					interval = event.getInterval() * 31;
					break;
				case YEAR:
					timeUnit = TimeUnit.DAYS;
					interval = event.getInterval() * 365;
					break;
			}

			// Intervals below 1, including negative ones, are rejected by the period check.
			scheduleAtFixedRate(microflow, date, interval, timeUnit, event.getName(), event.getDocumentation(), scheduledEventTimeZone);
		}
	}
}

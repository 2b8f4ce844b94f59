package com.dravivo.core.actionmanagement;

import com.google.common.collect.Lists;
import com.dravivo.ExecutionContext;
import com.dravivo.FutureCleanupAction;
import com.dravivo.PeriodicComponentAction;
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
import java.util.concurrent.Callable;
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
 * Serves the action execution needs of LocalComponent.
 * Runs actions on a thread pool, runs scheduled actions on a scheduled pool and
 * triggers the registered action listeners.
 */
public class ActionManager {
	private ThreadPoolExecutor pool = null;
	private ScheduledThreadPoolExecutor scheduledPool = null;
	private List<Future<?>> nonUserFutures = null;
	private Map<Class<? extends CoreAction<?>>, List<ActionListener<? extends CoreAction<?>>>> actionListeners = null;
	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock readLock = readWriteLock.readLock();
	private final Lock writeLock = readWriteLock.writeLock();
	private final ILogNode logger;
	private final Map<UUID, List<BackgroundJob>> backgroundJobs = new ConcurrentHashMap<>();
	private final LocalComponent component;

	/**
	 * Contains the thread pools with the user action thread and the scheduled actions thread.
	 * 
	 * @param component
	 *            The local component.
	 * @param initialScheduledPoolSize
	 *            The number of threads to keep in the scheduledPool, even if they are idle. Should be at least one.
	 */
	public ActionManager(LocalComponent component, int initialScheduledPoolSize) {
		this.component = component;
		logger = component.core().getLogger("ActionManager");
		// Checked before any pool is created, because ScheduledThreadPoolExecutor needs a core
		// size of at least one.
		if (initialScheduledPoolSize < 1) {
			throw new IllegalArgumentException("Scheduled pool size should be larger than zero");
		}

		// The cast holds because newCachedThreadPool returns a ThreadPoolExecutor, whose
		// statistics the getters below read.
		pool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		scheduledPool = new ScheduledThreadPoolExecutor(initialScheduledPoolSize);
		actionListeners = new HashMap<>(100, 0.75f);
		nonUserFutures = new ArrayList<>();
	}

	/**
	 * Executes the given action. Automatically starts the triggered actions on the main action.
	 * 
	 * @param <R>
	 *            The return type of the action.
	 * @param <T>
	 *            The type of the action to be executed.
	 * @param action
	 *            The action to execute.
	 * @param eventDependentProperties
	 *            The properties that the action was created with.
	 * @return Future object which makes the return object of the action available.
	 */
	public <T extends CoreAction<R>, R> Future<R> execute(T action, Object... eventDependentProperties) {
		return executeWithAsyncId(action, -1L, eventDependentProperties);
	}

	/**
	 * Executes the given action. Automatically starts the triggered actions on the main action, with id given.
	 * 
	 * @param <R>
	 *            The return type of the action.
	 * @param <T>
	 *            The type of the action to be executed.
	 * @param action
	 *            The action to execute.
	 * @param id
	 *            id to call it with
	 * @param eventDependentProperties
	 *            The properties that the action was created with.
	 * @return Future object which makes the return object of the action available.
	 */
	public <T extends CoreAction<R>, R> Future<R> executeWithAsyncId(T action, long id,
			Object... eventDependentProperties) {
		if (action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}

		if (action.getContext() != null) {
			// The action runs on another thread, so it gets a clone of the caller's context with
			// its action stack cleared. This keeps the caller's context from being changed by the
			// asynchronous run.
			ExecutionContext newContext = (ExecutionContext) action.getContext().clone();
			newContext.clearActions();
			action.setContext(newContext);
		}

		// Listener lookup happens on the caller's thread, before the task is queued. A listener
		// registered after this point is not triggered for this run.
		List<ActionListener<T>> listeners = findActionListeners(action);

		AsyncAction<R> callable;
		FutureTask<R> task;
		if (listeners.isEmpty()) {
			callable = new AsyncAction<>(component.runtime(), component.core(), action);
			task = new FutureTask<>(callable);
		} else {
			CoreAction<R> putter = new AsyncEventExtendedAction<>(action, listeners, eventDependentProperties);
			callable = new AsyncAction<>(component.runtime(), component.core(), putter);
			task = new FutureTask<>(callable);
		}

		// The job is recorded under the session id before the task is handed to the pool, so it is
		// listed even if the task finishes at once. Nothing in this class removes it when the task
		// completes; only removeBackgroundJob does.
		addBackgroundJob(
				callable.getContext().getSession().getId(),
				new BackgroundJob(task, callable.getContext(), id)
		);
		pool.execute(task);
		return task;
	}

	/**
	 * Executes the given action synchronously, and if necessary start a transaction on an IContext. Automatically starts
	 * the triggered actions on the main action.
	 * 
	 * @param <R>
	 *            The return type of the action.
	 * @param <T>
	 *            The type of the action to be executed.
	 * @param action
	 *            The action to execute.
	 * @param async
	 *            Whether the registered action listeners should be triggered.
	 * @param eventDependentProperties
	 *            The properties that the action was created with.
	 * @return The result of the action.
	 */
	public <T extends CoreAction<R>, R> R executeInTransactionSync(T action, boolean async,
			Object... eventDependentProperties) {

		IContext c = action.getContext();
		// A transaction is started and ended here only if none was open. When called inside an
		// existing transaction, committing or rolling back is left to its owner, and only the
		// exception is wrapped.
		boolean ib = c.isInTransaction();

		if (!ib) {
			c.startTransaction();
		}
		try {
			R r = executeSync(action, async, eventDependentProperties);
			if (!ib) {
				c.endTransaction();
			}
			return r;
		} catch (Exception e) {
			if (!ib) {
				c.rollbackTransAction();
			}
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * Executes the given action synchronously. Automatically starts the triggered actions on the main action.
	 * 
	 * @param <R>
	 *            The return type of the action.
	 * @param <T>
	 *            The type of the action to be executed.
	 * @param action
	 *            The action to execute.
	 * @param async
	 *            Whether the registered action listeners should be triggered.
	 * @param eventDependentProperties
	 *            The properties that the action was created with.
	 * @return The result of the action.
	 */
	public <T extends CoreAction<R>, R> R executeSync(T action, boolean async, Object... eventDependentProperties) {
		if (action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}

		// With async false no listener is looked up, so the action runs bare on the calling
		// thread.
		List<ActionListener<T>> actionListenrs = async ? findActionListeners(action) : new ArrayList<>();

		Callable<R> task;
		try {
			if (actionListenrs.isEmpty()) {
				task = action;
			} else {
				task = new SyncEventExtendedAction<>(action, actionListenrs, eventDependentProperties);
			}

			return task.call();
		} catch (Exception e) {
			// A MicroflowException propagates unwrapped, so callers can catch it by type.
			// Everything else is wrapped in CoreRuntimeException.
			if (e instanceof MicroflowException) {
				throw (MicroflowException) e;
			}
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * Executes the given action but does not automatically start the action events.
	 * 
	 * @param <R>
	 *            - The type of the action result.
	 * @param action
	 *            - The action to execute.
	 * @return Future object which makes the return object of the action available.
	 */
	public <R> Future<R> executeWithoutEvent(CoreAction<R> action) {
		if (action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}

		FutureTask<R> task = new FutureTask<>(action);
		pool.execute(task);
		return task;
	}

	/**
	 * @param <T>
	 *            - The type of the action.
	 * @param action
	 *            - The action to find listeners for.
	 * @return A list with clones of all the ActionListeners whose check passes for the given action.
	 */
	private <T extends CoreAction<?>> List<ActionListener<T>> findActionListeners(T action) {
		List<ActionListener<T>> actionListeners2 = new ArrayList<>();

		readLock.lock();
		try {
			@SuppressWarnings("unchecked")
			List<ActionListener<T>> found = (List<ActionListener<T>>) actionListeners.get(action.getClass());
			if (found != null) {
				for (ActionListener<T> al : found) {
					// Only listeners whose check accepts this action instance are used. Each is
					// cloned, so per-run state does not leak into the registered listener.
					if (al.check(action)) {
						actionListeners2.add(al.clone());
					}
				}
			}
		} catch (Exception e) {
			throw new CoreRuntimeException("An error occurred while trying to find the actionlisteners", e);
		} finally {
			readLock.unlock();
		}
		return actionListeners2;
	}

	/**
	 * Schedules an action for a given date. It is not allowed to schedule an action in the past.
	 * 
	 * @param <R>
	 *            The return type of the action.
	 * @param action
	 *            The action to be executed.
	 * @param date
	 *            The date on which to execute the action.
	 * @return The futureObject for inspecting whether the action ran already, and getting the result.
	 */
	public <R> RunnableScheduledFuture<?> schedule(CoreAction<R> action, Date date) {
		if (date == null) {
			throw new IllegalArgumentException("Date should not be null");
		}

		// A delay of exactly zero is accepted and runs immediately. Any time already past is
		// rejected.
		long delay = date.getTime() - System.currentTimeMillis();
		if (delay < 0) {
			throw new IllegalArgumentException("Actions cannot be executed before the current moment");
		}
		return schedule(action, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Executes the given action on the given delay in the given timeunit.
	 * 
	 * @param <R>
	 *            The return type of the action.
	 * @param action
	 *            The action to be executed.
	 * @param delay
	 *            The time delay after which the action will be executed.
	 * @param unit
	 *            The unit of time used to specify the delay.
	 * @return The futureObject for inspecting whether the action ran already, and getting the result.
	 */
	public <R> RunnableScheduledFuture<?> schedule(CoreAction<R> action, long delay, TimeUnit unit) {
		if (action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}
		if (delay < 0) {
			throw new IllegalArgumentException("Delay should be larger than zero");
		}
		if (unit == null) {
			throw new IllegalArgumentException("Time unit shoulde not be null");
		}

		ScheduledAction<R> a = new ScheduledAction<>(action);
		// The Runnable cast selects the Runnable overload, since ScheduledAction may also be a
		// Callable. The future returned by ScheduledThreadPoolExecutor is a
		// RunnableScheduledFuture.
		return (RunnableScheduledFuture<?>) scheduledPool.schedule((Runnable) a, delay, unit);
	}

	/**
	 * Executes an action with a given period, starting with the initial delay.
	 * 
	 * @param <R>
	 *            The return type of the action to be executed.
	 * @param action
	 *            The action to be executed.
	 * @param initialDelay
	 *            The delay that will be waited until the first execution takes place.
	 * @param period
	 *            The period with which the action will be repeated.
	 * @param unit
	 *            The unit of time used to specify the delay and the period.
	 */
	public <R> void scheduleAtFixedRate(CoreAction<R> action, long initialDelay, long period, TimeUnit unit) {
		if (action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}
		if (initialDelay < 0) {
			throw new IllegalArgumentException("Initial delay should be larger than or equal to zero");
		}
		if (period < 1) {
			throw new IllegalArgumentException("Period should be larger than zero");
		}
		if (unit == null) {
			throw new IllegalArgumentException("Time unit should not be null");
		}

		ScheduledAction<R> a = new ScheduledAction<>(action);
		scheduledPool.scheduleAtFixedRate(a, initialDelay, period, unit);
	}

	/**
	 * Executes an action on a fixed rate, starting at the given time moment, round to a multiple of period in time
	 * units in the future.
	 * 
	 * @param <R>
	 *            The type of the action.
	 * @param action
	 *            The action to be executed.
	 * @param firstRun
	 *            The date on which to start the actions.
	 * @param period
	 *            The period with which to repeat the action.
	 * @param unit
	 *            The unit of time used to specify the delay and the period.
	 */
	public <R> void scheduleAtFixedRate(CoreAction<R> action, Date firstRun, long period, TimeUnit unit) {
		scheduleAtFixedRate(action, firstRun, period, unit, action.toString(), "System action");
	}

	/**
	 * Executes an action on a fixed rate, starting at the given time moment, round to a multiple of period in time
	 * units in the future.
	 * 
	 * @param <R>
	 *            The type of the action.
	 * @param action
	 *            The action to be executed.
	 * @param firstRun
	 *            The date on which to start the actions.
	 * @param period
	 *            The period with which to repeat the action.
	 * @param unit
	 *            The unit of time used to specify the delay and the period.
	 * @param name
	 *            The name of the action.
	 * @param description
	 *            The description of the action.
	 */
	public <R> void scheduleAtFixedRate(CoreAction<R> action, Date firstRun, long period, TimeUnit unit, String name,
			String description) {
		if (action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}
		if (firstRun == null) {
			throw new IllegalArgumentException("First run should not be null");
		}
		if (period < 1) {
			throw new IllegalArgumentException("Period should be larger than zero");
		}
		if (unit == null) {
			throw new IllegalArgumentException("Time unit should not be null");
		}

		ScheduledAction<R> a = new ScheduledAction<>(action);
		a.setName(name);
		a.setDescription(description);

		TimeUnit milliSecondUnit = TimeUnit.MILLISECONDS;
		long convertedPeriod = milliSecondUnit.convert(period, unit);
		long firstRunTime = firstRun.getTime();
		// Moves a start time that lies in the past forward by whole periods until it is now or
		// later. This keeps the schedule in phase with the original start. For example, with a
		// first run at 10:00, a one-hour period and now at 12:30, the first run becomes 13:00.
		while ((firstRunTime - System.currentTimeMillis()) < 0) {
			firstRunTime = firstRunTime + convertedPeriod;
		}
		// The clock is read again here, so the delay can be a few milliseconds shorter than the
		// loop saw. It is never below zero by more than that gap.
		long initialDelay = firstRunTime - System.currentTimeMillis();
		scheduledPool.scheduleAtFixedRate(a, initialDelay, convertedPeriod, milliSecondUnit);
	}

	/**
	 * Executes a microflow on a fixed rate, starting at the given time moment, round to a multiple of period in time
	 * units in the future.
	 *
	 * @param <R>
	 *            The type of the action.
	 * @param microflow
	 *            The microflow to be executed.
	 * @param firstRun
	 *            The date on which to start the actions.
	 * @param period
	 *            The period with which to repeat the action.
	 * @param unit
	 *            The unit of time used to specify the delay and the period.
	 * @param name
	 *            The name of the action.
	 * @param description
	 *            The description of the action.
	 * @param zone
	 *            The timezone for the action
	 */
	public <R> void scheduleAtFixedRate(String microflow, Date firstRun, long period, TimeUnit unit, String name,
			String description, TimeZone zone) {
		if (firstRun == null) {
			throw new IllegalArgumentException("First run should not be null");
		}
		if (period < 1) {
			throw new IllegalArgumentException("Period should be larger than zero");
		}
		if (unit == null) {
			throw new IllegalArgumentException("Time unit should not be null");
		}

		ScheduledAction<R> a = new ScheduledAction<>(component, microflow, zone);
		a.setName(name);
		a.setDescription(description);

		TimeUnit milliSecondUnit = TimeUnit.MILLISECONDS;
		long convertedPeriod = milliSecondUnit.convert(period, unit);
		long firstRunTime = firstRun.getTime();
		// Same phase-keeping loop as the CoreAction overload. A 15-minute period starting at
		// 08:00, with now at 08:40, gives 08:45 and an initial delay of about 5 minutes.
		while ((firstRunTime - System.currentTimeMillis()) < 0) {
			firstRunTime = firstRunTime + convertedPeriod;
		}
		long initialDelay = firstRunTime - System.currentTimeMillis();
		scheduledPool.scheduleAtFixedRate(a, initialDelay, convertedPeriod, milliSecondUnit);
	}

	/**
	 * Executes an action with a given delay after the previous run ends.
	 * 
	 * @param <R>
	 *            The return type of the action to be executed.
	 * @param action
	 *            The action to be executed
	 * @param initialDelay
	 *            The delay that will be waited until the first execution takes place
	 * @param delay
	 *            The delay during which the action will not be executed
	 * @param unit
	 *            The unit of time used to specify the delay
	 */
	public <R> void scheduleWithFixedDelay(CoreAction<R> action, long initialDelay, long delay, TimeUnit unit) {
		if (action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}
		if (initialDelay < 0) {
			throw new IllegalArgumentException("Initial delay should be larger than or equal to zero");
		}
		if (delay < 1) {
			throw new IllegalArgumentException("Delay should be larger than zero");
		}
		if (unit == null) {
			throw new IllegalArgumentException("Time unit should not be null");
		}

		ScheduledAction<R> a = new ScheduledAction<>(action);
		scheduledPool.scheduleWithFixedDelay(a, initialDelay, delay, unit);
	}

	/**
	 * Cancels the current schedule of the given action, and reschedules the action to be executed after the given
	 * delay.
	 * 
	 * @param <R>
	 *            The return type of the action to reschedule.
	 * @param future
	 *            The current future object, it will be removed.
	 * @param action
	 *            The action to be rescheduled.
	 * @param delay
	 *            The delay after the action to be executed again.
	 * @param unit
	 *            The unit of time used to specify the delay.
	 * @return The new future object of the rescheduled action.
	 */
	public <R> ScheduledFuture<?> reschedule(RunnableScheduledFuture<R> future, CoreAction<R> action, long delay,
			TimeUnit unit) {
		// The old future is removed first. If it was already running, that run still completes
		// alongside the new schedule.
		removeScheduledFuture(future);
		return schedule(action, delay, unit);
	}

	/**
	 * Removes the current schedule of the future action from the pool.
	 * 
	 * @param <R>
	 *            The return type of the action.
	 * @param future
	 *            The future object of the action to be removed.
	 * @return Whether the future is removed successfully.
	 */
	public <R> boolean removeScheduledFuture(RunnableScheduledFuture<R> future) {
		if (future == null) {
			throw new IllegalArgumentException("Scheduled future should not be null");
		}
		// This only takes the task out of the queue. An execution already running is not
		// interrupted, and false means the task was no longer queued.
		return scheduledPool.remove(future);
	}

	/**
	 * Shuts down the execution, stops scheduling actions and waits for the current actions to be finished.
	 */
	public void shutDown() {
		int activeCount = pool.getActiveCount();
		if (activeCount > 0) {
			logger.info("Shutting down ActionManager, waiting for " + activeCount + " actions to terminate...");
		} else {
			logger.debug("Shutting down ActionManager...");
		}

		// Listeners are dropped first, so actions still finishing do not trigger further listener
		// runs.
		unregisterAll();
		pool.shutdown();

		// With both policies false, periodic and still-delayed tasks are discarded at shutdown
		// instead of running once more.
		scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		scheduledPool.shutdown();
	}

	/**
	 * Shuts down immediately, stops any actions running and stops scheduling actions.
	 */
	public void shutDownNow() {
		int activeCount = pool.getActiveCount();
		if (activeCount > 0) {
			logger.info("Shutting down ActionManager now, " + activeCount + " running actions will be terminated...");
		} else {
			logger.debug("Shutting down ActionManager...");
		}

		unregisterAll();
		// shutdownNow interrupts running tasks; actions that ignore interruption keep running.
		pool.shutdownNow();

		scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		scheduledPool.shutdownNow();
	}

	/**
	 * Returns the count of currently running actions.
	 * 
	 * @return The number of currently running actions.
	 */
	public int getActiveActionCount() {
		return pool.getActiveCount();
	}

	/**
	 * Returns the count of completed actions.
	 * 
	 * @return The number of completed actions by the manager.
	 */
	public long getCompletedActionCount() {
		return pool.getCompletedTaskCount();
	}

	/**
	 * Returns the number of action that are queued for execution.
	 * 
	 * @return The number of action currently in the pool.
	 */
	public int getActionQueueSize() {
		return pool.getQueue().size();
	}

	/**
	 * Returns the current pool size.
	 * 
	 * @return The current size of the action pool.
	 */
	public int getCurrentPoolSize() {
		return pool.getPoolSize();
	}

	/**
	 * Returns the largest number of threads that have ever simultaneously been in the pool.
	 * 
	 * @return The largest number of threads in the action pool.
	 */
	public int getLargestPoolSize() {
		return pool.getLargestPoolSize();
	}

	/**
	 * Returns the number of scheduled actions.
	 * 
	 * @return The number of scheduled actions.
	 */
	public int getScheduledActionCount() {
		return scheduledPool.getQueue().size();
	}

	/**
	 * Adds a future to the list of non-user futures.
	 * 
	 * @param f
	 *            The future to be added.
	 */
	public void addFuture(Future<?> f) {
		if (f == null) {
			throw new IllegalArgumentException("Future should not be null");
		}

		nonUserFutures.add(f);
	}

	/**
	 * Returns the number of current futures.
	 * 
	 * @return The number of current non-user futures.
	 */
	public int getFuturesSize() {
		return nonUserFutures.size();
	}

	/**
	 * Returns a future from the list of non-user futures.
	 * 
	 * @param position
	 *            The position of the future.
	 * @return The future on the given position.
	 */
	public Future<?> getFuture(int position) {
		return nonUserFutures.get(position);
	}

	/**
	 * Removes a future from the list of non-user futures.
	 * 
	 * @param future
	 *            Future to be removed.
	 */
	public void removeFuture(Future<?> future) {
		nonUserFutures.remove(future);
	}

	/**
	 * Registers a new ActionListener. An ActionListener is a combination of a Check object and the CoreAction that
	 * should be executed where the check returns true.
	 *
	 * @param <T>
	 *            The type of the action to listen for.
	 * @param listener
	 *            The listener to be registered.
	 */
	public <T extends CoreAction<?>> void register(ActionListener<T> listener) {
		if (listener == null) {
			throw new IllegalArgumentException("ActionListener should be != null");
		}

		writeLock.lock();
		try {
			List<ActionListener<? extends CoreAction<?>>> listeners = actionListeners.get(listener.getTargetClass());

			// A list is created for the first listener of a class; the put below stores it. For an
			// existing list the put is a no-op.
			if (listeners == null) {
				listeners = new ArrayList<>();
			}

			listeners.add(listener);
			actionListeners.put(listener.getTargetClass(), listeners);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Unregisters all action listeners.
	 */
	public void unregisterAll() {
		writeLock.lock();
		try {
			// The map is replaced rather than cleared. A list obtained from the old map before the
			// write lock is no longer reachable afterwards.
			actionListeners = new HashMap<>(100, 0.75f);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Synchronized so that two first jobs for the same session cannot each create a list, with one
	 * overwriting the other.
	 */
	private synchronized void addBackgroundJob(UUID sessionId, BackgroundJob backgroundJob) {
		List<BackgroundJob> jobs = backgroundJobs.get(sessionId);
		if (jobs != null) {
			jobs.add(backgroundJob);
		} else {
			backgroundJobs.put(sessionId, Lists.newArrayList(backgroundJob));
		}
	}

	public synchronized List<BackgroundJob> getBackgroundJobs(UUID sessionId) {
		// Returns a copy, or an empty list when the session has no jobs, so callers may modify the
		// result freely.
		return backgroundJobs.get(sessionId) != null ? Lists.newArrayList(backgroundJobs.get(sessionId)) : new ArrayList<BackgroundJob>();
	}

	public synchronized Map<UUID, List<BackgroundJob>> getBackgroundJobs() {
		// The lists are copied too, so callers may iterate them while jobs are added or removed.
		Map<UUID, List<BackgroundJob>> jobs = new HashMap<>();
		for (Map.Entry<UUID, List<BackgroundJob>> entry : backgroundJobs.entrySet()) {
			jobs.put(entry.getKey(), Lists.newArrayList(entry.getValue()));
		}
		return jobs;
	}

	public synchronized void removeBackgroundJob(UUID sessionId, BackgroundJob backgroundJob) {
		// The session must already have jobs recorded; otherwise get returns null before iteration
		// starts. Every equal entry is removed, not just the first.
		Iterator<BackgroundJob> iterator = backgroundJobs.get(sessionId).iterator();
		while (iterator.hasNext()) {
			if (iterator.next().equals(backgroundJob)) {
				iterator.remove();
			}
		}
	}

	public void startScheduledEvents(LocalComponent c) {
		if (c == null) {
			throw new IllegalArgumentException("LocalComponent should not be null");
		}

		// Every selected model event is scheduled before the two internal fixed-delay tasks are
		// added.
		for (Map.Entry<String, ModelScheduledEvent> event : getScheduledEventsToExecute(c.store()).entrySet()) {
			scheduleEvent(event.getKey(), event.getValue(), c);
		}

		// every 2 minutes run the future cleanup
		scheduleWithFixedDelay(new FutureCleanupAction(this, c.core()), 2, 2, TimeUnit.MINUTES);

		// every 30 seconds run the periodic component action
		scheduleWithFixedDelay(new PeriodicComponentAction(c), 30, 30, TimeUnit.SECONDS);
	}

	private Map<String, ModelScheduledEvent> getScheduledEventsToExecute(ComponentModelStore store) {
		Map<String, ModelScheduledEvent> eventsToExecute = new HashMap<>();

		// When in development, check which ScheduledEvents are enabled.
		if (!component.core().isInDevelopment()) {
			Configuration conf = component.runtime().getConfiguration();
			Configuration.ScheduledEventExecution scheduledEventExecution = conf.getScheduledEventExecution();

			if (scheduledEventExecution == Configuration.ScheduledEventExecution.ALL) {
				eventsToExecute.putAll(store.getScheduledEvents());
			} else if (scheduledEventExecution == Configuration.ScheduledEventExecution.SPECIFIED) {
				Set<String> myEvents = conf.getMyScheduledEvents();

				for (Map.Entry<String, ModelScheduledEvent> currentEntry : store.getScheduledEvents().entrySet()) {
					if (myEvents.contains(currentEntry.getKey())) {
						eventsToExecute.put(currentEntry.getKey(), currentEntry.getValue());
					} else {
						logger.info("ActionFactory: NOT scheduling " + currentEntry.getKey() + " (not enabled in configuration)");
					}
				}
			} else if (scheduledEventExecution == Configuration.ScheduledEventExecution.NONE) {
				for (String eventToIgnore : store.getScheduledEvents().keySet()) {
					logger.info("ActionFactory: NOT scheduling " + eventToIgnore + " (disabled in configuration)");
				}
			}
		} else {
			for (Map.Entry<String, ModelScheduledEvent> currentEntry : store.getScheduledEvents().entrySet()) {
				if (currentEntry.getValue().getEnabled()) {
					eventsToExecute.put(currentEntry.getKey(), currentEntry.getValue());
				} else {
					logger.info("ActionFactory: NOT scheduling " + currentEntry.getKey() + " (disabled in model)");
				}
			}
		}

		return eventsToExecute;
	}

	private void scheduleEvent(String key, ModelScheduledEvent value, LocalComponent c) {
		String action = value.getMicroflow();
		StringBuilder text = new StringBuilder();
		text.append("Scheduling ").append(key);

		Date startDateTimeDate = null;
		// Formats the start time as a wall-clock string in the JVM default zone. The string is
		// parsed back below, possibly in another zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String startDateTime = format.format(value.getStartDateTime());

		// For UTC events the same wall-clock text is reparsed as UTC, which shifts the instant. A
		// start stored as 09:00 in the default zone becomes 09:00 UTC. For other zones the round
		// trip leaves the instant unchanged.
		if (value.getTimeZone() == ModelTimeZoneEnum.UTC) {
			format.setTimeZone(TimeZoneUtil.getUTCTimeZone());
		}

		try {
			startDateTimeDate = format.parse(startDateTime);
		} catch (ParseException e) {
			throw new CoreRuntimeException(e);
		}

		if (value.getInterval() == 0) {
			text.append(" at ");
			text.append(format.format(startDateTimeDate)).append(" (" + value.getTimeZone() + ")...");
			logger.info(text.toString());

			// Keeps a 100 ms margin, so that schedule(Date), which rejects a negative delay, is
			// not reached with a time that passes before it computes the delay.
			if (startDateTimeDate.getTime() < (System.currentTimeMillis() + 100L)) {
				logger.warn("Couldn't create scheduled action '" + action
						+ "'. Actions cannot be executed before the current moment.");
			} else {
				CoreAction<?> microflowAction = c.actionFactory().createMicroflowAction(
						c.core().createSystemContext(), action
				);
				schedule(microflowAction, startDateTimeDate);
			}
		} else {
			text.append(" every ").append(value.getInterval());
			text.append(" ").append(value.getIntervalType().toString().toLowerCase(Locale.ENGLISH));
			// Pluralises the unit in the log text for any interval other than 1 or -1.
			if (Math.abs(value.getInterval()) != 1) {
				text.append("s");
			}
			text.append(", starting from ").append(format.format(startDateTimeDate)).append(" (" + value.getTimeZone() + ")");
			logger.info(text.toString());

			TimeUnit unit = null;
			int interval = 0;

			switch (value.getIntervalType()) {
				case SECOND:
					unit = TimeUnit.SECONDS;
					interval = value.getInterval();
					break;
				case MINUTE:
					unit = TimeUnit.MINUTES;
					interval = value.getInterval();
					break;
				case HOUR:
					unit = TimeUnit.HOURS;
					interval = value.getInterval();
					break;
				case DAY:
					unit = TimeUnit.DAYS;
					interval = value.getInterval();
					break;
				case WEEK:
					unit = TimeUnit.DAYS;
					// Weeks, months and years are turned into fixed day counts: a month is 31 days
					// and a year is 365 days. Repeated runs therefore drift away from calendar
					// dates; for example, a monthly event started on 1 February runs again on 4
					// March.
					interval = value.getInterval() * 7;
					break;
				case MONTH:
					unit = TimeUnit.DAYS;
					interval = value.getInterval() * 31;
					break;
				case YEAR:
					unit = TimeUnit.DAYS;
					interval = value.getInterval() * 365;
					break;
				// Any other interval type leaves unit null and interval 0, which makes
				// scheduleAtFixedRate throw IllegalArgumentException.
				default:
					break;
			}

			String tzCode = c.runtime().getModelProjectStore().getProjectSettings().getScheduledEventTimeZoneCode();

			// TimeZone.getTimeZone falls back to GMT for an unrecognised code.
			TimeZone tz = TimeZone.getTimeZone(tzCode);

			scheduleAtFixedRate(action, startDateTimeDate, interval, unit, value.getName(), value.getDocumentation(), tz);
		}
	}
}

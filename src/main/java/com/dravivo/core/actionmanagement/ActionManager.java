package com.dravivo.core.actionmanagement;

import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.MxRuntimeConfiguration;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.scheduledevents.ModelScheduledEvent;
import com.dravivo.model.scheduledevents.ModelTimeZoneEnum;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.systemwideinterfaces.core.BackgroundJobInfo;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.util.classloading.Runner;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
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
 * ActionManager holds the thread pools used to execute actions asynchronously
 * or scheduled. It also stores the ActionListeners registered per action class.
 * 
 */
public class ActionManager {

	private final ThreadPoolExecutor pool;
	private final ScheduledThreadPoolExecutor scheduledPool = new ScheduledThreadPoolExecutor(10);
	private final List<Future<?>> nonUserFutures = new ArrayList<Future<?>>();
	private final Map<Class<? extends CoreAction<?>>, List<ActionListener<? extends CoreAction<?>>>> actionListeners = new HashMap<Class<? extends CoreAction<?>>, List<ActionListener<? extends CoreAction<?>>>>(
			100, 0.75f);

	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock readLock = rwl.readLock();
	private final Lock writeLock = rwl.writeLock();

	private final ILogNode logger;
	
	private final BackgroundJobRegistry backgroundJobRegistry;

	final LocalComponent component;

	/**
	 * Ten core threads are kept; above the queue size from configuration, extra threads grow up to
	 * the configured maximum. Idle extra threads end after 60 seconds.
	 */
	public ActionManager(LocalComponent component, MxRuntimeConfiguration conf) {
		this.component = component;
		this.logger = component.core().getLogger("ActionManager");
		this.pool = new ThreadPoolExecutor(10, conf.asyncActionMaxPoolSize(), 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(conf.asyncActionMaxQueueSize()));
		this.backgroundJobRegistry = new BackgroundJobRegistry(component, this);
	}

	/**
	 * Method execute executes a CoreAction non-blocking, and returns a Future
	 * that can be used to query for the result of the action.
	 * 
	 * @param <T>
	 * @param <R>
	 * @param action
	 * @param params
	 * @return Future<R>
	 */
	public <R> Future<R> execute(CoreAction<R> action, Object... params) {
		return executeWithAsyncId(action, BackgroundJobInfo.NonClientBackgroundJobId(), params);
	}
	
	/**
	 * Method executeWithAsyncId executes a CoreAction asynchronously and
	 * returns a Future for the result of the action.
	 * 
	 * @param <T>
	 * @param <R>
	 * @param action
	 * @param asyncId
	 * @param params
	 * @return Future<R>
	 */
	public <R> Future<R> executeWithAsyncId(CoreAction<R> action, long asyncId, Object... params) {
		if (action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}

		// The action gets a cloned async context, so work done in the background does not share
		// the caller's context. An action without a context is passed on unchanged.
		if (action.getContext() != null) {
			Context newContext = ((Context) action.getContext()).createAsyncActionClone();
			action.setContext(newContext);
		}
		
		return new AsyncExecution<R>(component.core(), this, pool, determineActionToExecute(action, params), asyncId).execute();
	}

	/**
	 * Method determineActionToExecute finds the action that should actually be
	 * executed. When listeners were found, it wraps the action in a new
	 * asynchronous action which will trigger those listeners, when no listeners
	 * were found, the original action is executed.
	 * 
	 * @param <T>
	 * @param <R>
	 * @param action
	 * @param params
	 * @return CoreAction<R>
	 */
	private <T extends CoreAction<R>, R> CoreAction<R> determineActionToExecute(T action, Object... params) {
		List<ActionListener<T>> listeners = findActionListeners(action);
		if (listeners.isEmpty()) {
			return action;
		}
		// Listeners are matched and cloned at submit time, so registrations made later do not
		// affect this run.
		return new AsyncEventExtendedAction<T, R>(component, action, listeners, params);
	}

	/**
	 * Method executeInTransactionSync executes the action synchronously within
	 * a transaction on the context of the given action
	 * 
	 * @param <T>
	 * @param <R>
	 * @param action
	 * @param execEvent
	 * @param params
	 * @return R
	 */
	public <R> R executeInTransactionSync(CoreAction<R> action, final boolean execEvent, Object ... params) {
		// Starts and ends a transaction only when none is open. A transaction opened by the caller
		// is left for the caller to commit or roll back, even on failure.
		IContext context = action.getContext();
		final boolean inTransaction = context.isInTransaction();
		if ( ! inTransaction )
			context.startTransaction();
		
		try {
			R result = executeSync(action, execEvent, params);
		
			if ( ! inTransaction )
				context.endTransaction();
			
			return result;
		} catch(Exception e) {
			if ( ! inTransaction )
				context.rollbackTransAction();
			// Any failure is wrapped in CoreRuntimeException after rollback, including the
			// MicroflowException that executeSync passes through.
			throw new CoreRuntimeException(e);
		}
	}
	
	/**
	 * Method executeSync executes the given action blocking, using the class
	 * loader of the action.
	 * 
	 * @param <T>
	 * @param <R>
	 * @param action
	 * @param execEvent
	 * @param params
	 * @return R
	 */
	public <R> R executeSync(CoreAction<R> action, final boolean execEvent, Object... params) {
		if (action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}
		// With execEvent false no listeners run, even if some are registered.
		final List<ActionListener<CoreAction<R>>> listeners = execEvent ? findActionListeners(action) : new ArrayList<ActionListener<CoreAction<R>>>();
		try {
			// Runs with the action class's class loader, so classes the action loads resolve from
			// its own module.
			return new Runner<R>() {
				@Override
				public R execute() throws Exception {
					if (listeners.isEmpty()) {
						return action.call();
					}

					return new SyncEventExtendedAction<CoreAction<R>, R>(component, action, listeners, params).call();
				}

			}.doRunUsingClassLoaderOf(action.getClass());
		} catch (Exception e) {
			// MicroflowException is rethrown as is so callers can tell it apart; everything else
			// is wrapped.
			if (e instanceof MicroflowException) {
				throw (MicroflowException) e;
			}
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * Method executeWithoutEvent executes a CoreAction asynchronously without
	 * triggering any action listeners.
	 * 
	 * @param action
	 * @return Future
	 * @param <R>
	 */
	public <R> Future<R> executeWithoutEvent(CoreAction<R> action) {
		if (action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}
		// Submits straight to the pool, with no context clone and no listeners. A full queue at
		// maximum pool size makes execute throw a rejection.
		FutureTask<R> futureTask = new FutureTask<R>(action);
		pool.execute(futureTask);
		return futureTask;
	}

	/**
	 * Method findActionListeners finds the action listeners for the given
	 * action and returns clones of those whose check accepts it.
	 * 
	 * @param <T>
	 * @param action
	 * @return List
	 */
	@SuppressWarnings("unchecked")
	private <T extends CoreAction<?>> List<ActionListener<T>> findActionListeners(T action) {
		List<ActionListener<T>> beforeEventsList = new ArrayList<ActionListener<T>>();
		readLock.lock();
		try {
			// Lookup uses the exact runtime class, so listeners registered on a superclass do not
			// match subclasses.
			List<ActionListener<T>> listeners = (List<ActionListener<T>>) (List<?>) actionListeners.get(action.getClass());
			if (listeners != null) {
				for (ActionListener<T> listener : listeners) {
					if (listener.check(action)) {
						// Each matching listener is cloned, so per-run state is not shared between
						// executions.
						beforeEventsList.add(listener.clone());
					}
				}
			}
		} catch (Exception e) {
			throw new CoreRuntimeException("An error occurred while trying to find the actionlisteners", e);
		} finally {
			readLock.unlock();
		}
		return beforeEventsList;
	}

	public <R> RunnableScheduledFuture<?> schedule(CoreAction<R> action, Date firstRun) {
		if (firstRun == null) {
			throw new IllegalArgumentException("Date should not be null");
		}
		// A date in the past throws; a date equal to now gives a zero delay.
		long delay = computeDelay(firstRun);
		return schedule(action, delay, TimeUnit.MILLISECONDS);
	}
	
	public <R> RunnableScheduledFuture<?> schedule(String microflowName, Date firstRun, String name, String description, TimeZone timeZone) {
		if (firstRun == null) {
			throw new IllegalArgumentException("First run should not be null");
		}
		long delay = computeDelay(firstRun);
		
		UserScheduledAction scheduledAction = new UserScheduledAction<R>(component, name, description, microflowName, timeZone);
		return (RunnableScheduledFuture<?>) scheduledPool.schedule((Runnable) scheduledAction, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Delay in milliseconds from now; for example, a first run 5000 ms ahead gives 5000.
	 */
	private static long computeDelay(Date firstRun) {
		long delay = firstRun.getTime() - System.currentTimeMillis();
		if (delay < 0) {
			throw new IllegalArgumentException("Actions cannot be executed before the current moment");
		}
		return delay;
	}

	public <R> RunnableScheduledFuture<?> schedule(CoreAction<R> action, long delay, TimeUnit unit) {
		if (action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}
		if (delay < 0) {
			// Zero is accepted; only negative delays are rejected.
			throw new IllegalArgumentException("Delay should be larger than zero");
		}
		if (unit == null) {
			throw new IllegalArgumentException("Time unit shoulde not be null");
		}
		SystemScheduledAction<R> systemAction = new SystemScheduledAction<R>(action);
		return (RunnableScheduledFuture<?>) scheduledPool.schedule((Runnable) systemAction, delay, unit);
	}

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

		SystemScheduledAction<R> systemAction = new SystemScheduledAction<R>(action);
		scheduledPool.scheduleAtFixedRate(systemAction, initialDelay, period, unit);
	}
	
	public <R> void scheduleAtFixedRate(CoreAction<R> action, Date firstRun, long period, TimeUnit unit) {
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

		SystemScheduledAction<R> systemAction = new SystemScheduledAction<R>(action);

		// The period is converted to milliseconds so the first run can be rolled forward by whole
		// periods. For example, a first run 25 s in the past with a 10 s period moves to 5 s
		// ahead.
		long intervalMillisec = TimeUnit.MILLISECONDS.convert(period, unit);
		long initTime = firstRun.getTime();
		
		// make sure we scheduled in the future
		while (initTime - System.currentTimeMillis() < 0)
			initTime += intervalMillisec;
		
		// Computed after the loop with a new clock read, so the result is at most one period and
		// not negative unless the clock jumped.
		long firstDelay = initTime - System.currentTimeMillis();
		scheduledPool.scheduleAtFixedRate(systemAction, firstDelay, intervalMillisec, TimeUnit.MILLISECONDS);
	}
	
	public <R> void scheduleAtFixedRate(String microflowName, Date firstRun, long period, TimeUnit unit, String name, String description, TimeZone timeZone) {
		if (firstRun == null) {
			throw new IllegalArgumentException("First run should not be null");
		}
		if (period < 1) {
			throw new IllegalArgumentException("Period should be larger than zero");
		}
		if (unit == null) {
			throw new IllegalArgumentException("Time unit should not be null");
		}

		UserScheduledAction<R> userScheduledAction = new UserScheduledAction<R>(component, name, description, microflowName, timeZone);

		long intervalMillisec = TimeUnit.MILLISECONDS.convert(period, unit);
		long initTime = firstRun.getTime();
		
		// make sure we scheduled in the future 
		while (initTime - System.currentTimeMillis() < 0)
			initTime += intervalMillisec;
		
		long firstDelay = initTime - System.currentTimeMillis();
		scheduledPool.scheduleAtFixedRate(userScheduledAction, firstDelay, intervalMillisec, TimeUnit.MILLISECONDS);
	}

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

		SystemScheduledAction<R> systemAction = new SystemScheduledAction<R>(action);
		scheduledPool.scheduleWithFixedDelay(systemAction, initialDelay, delay, unit);
	}

	public <R> ScheduledFuture<?> reschedule(RunnableScheduledFuture<R> future, CoreAction<R> action, long delay, TimeUnit unit) {
		// Returns a new future whether or not removal succeeded, so a task that already started
		// may still run once.
		removeScheduledFuture(future);
		return schedule(action, delay, unit);
	}

	public <R> boolean removeScheduledFuture(RunnableScheduledFuture<R> future) {
		if (future == null) {
			throw new IllegalArgumentException("Scheduled future should not be null");
		}
		return scheduledPool.remove(future);
	}

	/**
	 * Method shutDown shuts down the actionmanager. Running and queued actions
	 * will still be finished; pending scheduled actions are dropped. All
	 * action listeners are unregistered.
	 */
	public void shutDown() {
		int activeCount = pool.getActiveCount();
		if (activeCount > 0) 
			logger.info("Shutting down ActionManager, waiting for " + activeCount + " actions to terminate...");
		else
			logger.debug("Shutting down ActionManager...");
		
		unregisterAll();
		pool.shutdown();
		scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		scheduledPool.shutdown();
	}

	/**
	 * Method shutDownNow shuts down the actionmanager immediately. Running
	 * actions are interrupted and queued actions will NOT be executed. All
	 * action listeners are unregistered.
	 */
	public void shutDownNow() {
		int activeCount = pool.getActiveCount();
		if (activeCount > 0) 
			logger.info("Shutting down ActionManager now, " + activeCount + " running actions will be terminated...");
		else
			logger.debug("Shutting down ActionManager...");
		
		unregisterAll();
		// Interrupts running actions; whether they stop depends on each action reacting to the
		// interrupt.
		pool.shutdownNow();
		scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		scheduledPool.shutdownNow();
	}

	// INFORMATION ABOUT THREAD POOL USAGE 
	/**
	 * Method getActiveActionCount returns the amount of running actions when
	 * the invocation is made
	 * 
	 * @return int
	 */
	public int getActiveActionCount() {
		return pool.getActiveCount();
	}

	/**
	 * Method getCompletedActionCount returns the amount of completed actions
	 * when the invocation is made
	 * 
	 * @return long
	 */
	public long getCompletedActionCount() {
		return pool.getCompletedTaskCount();
	}

	/**
	 * Method getActionQueueSize returns the amount of actions in the action
	 * queue
	 * 
	 * @return int
	 */
	public int getActionQueueSize() {
		return pool.getQueue().size();
	}

	/**
	 * Method getCurrentPoolSize returns the current pool size
	 * 
	 * @return int
	 */
	public int getCurrentPoolSize() {
		return pool.getPoolSize();
	}

	/**
	 * Method getLargestPoolSize returns the largest amount of simultaneous runs
	 * has been in the pool
	 * 
	 * @return int
	 */
	public int getLargestPoolSize() {
		return pool.getLargestPoolSize();
	}

	/**
	 * Method getScheduledActionCount returns the amount of scheduled actions
	 * 
	 * @return int
	 */
	public int getScheduledActionCount() {
		return scheduledPool.getQueue().size();
	}

	/**
	 * Method addFuture adds a future to the actionmanagerstore.
	 * 
	 * @param future
	 */
	public void addFuture(Future<?> future) {
		if (future == null) {
			throw new IllegalArgumentException("Future should not be null");
		}
		// The futures store is a plain ArrayList with no locking, unlike the listener map.
		nonUserFutures.add(future);
	}

	/**
	 * Method getFuturesSize returns the amount of futures in the store
	 * 
	 * @return int
	 */
	public int getFuturesSize() {
		return nonUserFutures.size();
	}

	/**
	 * Method getFuture returns the future in the future store at index
	 * 
	 * @param index
	 * @return Future
	 */
	public Future<?> getFuture(int index) {
		return nonUserFutures.get(index);
	}

	/**
	 * Method removeFuture removes the future from the store
	 * 
	 * @param future
	 */
	public void removeFuture(Future<?> future) {
		nonUserFutures.remove(future);
	}

	/**
	 * Method register registers an actionlistener for the target action class
	 * of the listener.
	 * 
	 * @param listener
	 */
	public <T extends CoreAction<?>> void register(ActionListener<T> listener) {
		if (listener == null) {
			throw new IllegalArgumentException("ActionListener should be != null");
		}
		writeLock.lock();
		try {
			@SuppressWarnings("unchecked")
			List<ActionListener<T>> actionListenerList = (List<ActionListener<T>>) (List<?>) actionListeners.get(listener.getTargetClass());
			if (actionListenerList == null) {
				actionListenerList = new ArrayList<ActionListener<T>>();
			}
			actionListenerList.add(listener);
			actionListeners.put(listener.getTargetClass(), (List<ActionListener<? extends CoreAction<?>>>) (List<?>) actionListenerList);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Method unregisterAll unregisters all actionlisteners.
	 */
	public void unregisterAll() {
		writeLock.lock();
		try {
			actionListeners.clear();
		} finally {
			writeLock.unlock();
		}
	}
	
	/**
	 * Drops what is kept about the background jobs of a destroyed session.
	 */
	public void clearBackgroundJobData(UUID sessionId) {
		backgroundJobRegistry.clearSession(sessionId);
	}

	public BackgroundJobRegistry getBackgroundJobRegistry() {
		return backgroundJobRegistry;
	}

	public void startScheduledEvents(LocalComponent component) {
		if (component == null) {
			throw new IllegalArgumentException("LocalComponent should not be null");
		}
		
		Map<String, ModelScheduledEvent> eventsToExecute = getScheduledEventsToExecute(component.store());
		for (Map.Entry<String, ModelScheduledEvent> entry : eventsToExecute.entrySet()) {
			scheduleEvent(entry.getKey(), entry.getValue(), component);
		}
	}

	private Map<String, ModelScheduledEvent> getScheduledEventsToExecute(ComponentModelStore store) {
		Map<String, ModelScheduledEvent> eventsToExecute = new HashMap<String, ModelScheduledEvent>();
		
		Configuration cfg = component.runtime().getConfiguration();
		Configuration.ScheduledEventExecution scheduledEventExecution = cfg.getScheduledEventExecution();
		// ALL schedules every model event, SPECIFIED only names listed in configuration, and NONE
		// only logs. Any other value schedules nothing.
		if (scheduledEventExecution == Configuration.ScheduledEventExecution.ALL) {
			// Execute all
			eventsToExecute.putAll(store.getScheduledEvents());
		} else if (scheduledEventExecution == Configuration.ScheduledEventExecution.SPECIFIED) {
			Set<String> mine = cfg.getMyScheduledEvents();
			for (Map.Entry<String, ModelScheduledEvent> scheduledEventEntry : store.getScheduledEvents().entrySet()) {
				if (mine.contains(scheduledEventEntry.getKey()))
					eventsToExecute.put(scheduledEventEntry.getKey(), scheduledEventEntry.getValue());
				else
					logger.info("ActionFactory: NOT scheduling " + scheduledEventEntry.getKey() + " (not enabled in configuration)");
			}
		} else if (scheduledEventExecution == Configuration.ScheduledEventExecution.NONE) {
			for (String scheduledEventName : store.getScheduledEvents().keySet())
				logger.info("ActionFactory: NOT scheduling " + scheduledEventName + " (disabled in configuration)");
		}
		return eventsToExecute;
	}

	private void scheduleEvent(String name, ModelScheduledEvent description, LocalComponent component) {
		String microflowName = description.getMicroflow();
		
		StringBuilder infoString = new StringBuilder("Scheduling ").append(name);
		
		// The start time's UTC wall-clock value is reinterpreted in the event's
		// time zone (UTC, or the server's default time zone otherwise)
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZoneUtil.getUTCTimeZone());
		String dateTime = sdf.format(description.getStartDateTime());
		SimpleDateFormat eventTimeZoneFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (description.getTimeZone() == ModelTimeZoneEnum.UTC)
			eventTimeZoneFormat.setTimeZone(TimeZoneUtil.getUTCTimeZone());
		Date startDate = null;
		try {
			startDate = eventTimeZoneFormat.parse(dateTime);
		} catch (ParseException x) {
			throw new CoreRuntimeException(x);
		}
		
		// The time zone from project settings is passed to the action and does not affect the
		// start date computed above.
		TimeZone runTimeZone = TimeZone.getTimeZone(component.runtime().getModelProjectStore().getProjectSettings().getModelSettings().getScheduledEventTimeZoneCode());
		if (description.getInterval() == 0) {
			// one-time event
			infoString.append(" at ").append(eventTimeZoneFormat.format(startDate)).append(" (" + description.getTimeZone() + ")...");
			logger.info(infoString.toString());
			// One-time events need at least 100 ms of lead time; otherwise a warning is logged and
			// nothing is scheduled.
			if (startDate.getTime() < System.currentTimeMillis() + 100) {
				logger.warn("Couldn't create scheduled action '" + microflowName + "'. Actions cannot be executed before the current moment.");
			} else {
				schedule(microflowName, startDate, description.getName(), description.getDocumentation(), runTimeZone);
			}

		} else {
			// repeating event
			infoString.append(" every ").append(description.getInterval());
			infoString.append(" ").append(description.getIntervalType().toString().toLowerCase(Locale.ENGLISH));
			// The plural "s" is added for every interval other than 1 or -1; for example, 2 gives
			// "minutes".
			if (Math.abs(description.getInterval()) != 1) 
				infoString.append("s");
			
			infoString.append(", starting from ").append(eventTimeZoneFormat.format(startDate)).append(" (" + description.getTimeZone() + ")");
			logger.info(infoString.toString());
			
			TimeUnit timeUnit = null;
			int interval = 0;
			
			switch (description.getIntervalType()) {
			case SECOND:		
				timeUnit = TimeUnit.SECONDS;
				interval = description.getInterval();
				break;
			case MINUTE:
				timeUnit = TimeUnit.MINUTES;
				interval = description.getInterval();
				break;
			case HOUR:
				timeUnit = TimeUnit.HOURS;
				interval = description.getInterval();
				break;
			case DAY:
				timeUnit = TimeUnit.DAYS;
				interval = description.getInterval();
				break;
			// Weeks, months and years are fixed day counts: a month is 31 days and a year 365, so
			// runs drift from calendar dates. For example, 2 months gives 62 days.
			case WEEK:
				timeUnit = TimeUnit.DAYS;
				interval = description.getInterval() * 7;
				break;
			case MONTH:
				timeUnit = TimeUnit.DAYS;
				interval = description.getInterval() * 31;
				break;
			case YEAR:
				timeUnit = TimeUnit.DAYS;
				interval = description.getInterval() * 365;
				break;
			// An unknown interval type leaves the unit null and the interval 0, so
			// scheduleAtFixedRate rejects it.
			default:
				break;
			}
			
			scheduleAtFixedRate(microflowName, startDate, interval, timeUnit, description.getName(), description.getDocumentation(), runTimeZone);
		}
	}
}

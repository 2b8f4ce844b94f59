/*
 * Runs core actions for a component in one of three ways: synchronously on the caller's thread
 * with optional event listeners, asynchronously on a bounded thread pool, or later and
 * periodically on a separate scheduled pool. Listeners live in a map keyed by exact action class
 * and guarded by a read/write lock. Synchronous execution looks them up, clones those whose check
 * passes, and wraps the action with them. The before/after create, change, commit and delete hooks
 * each reuse or create one listener per action class and add the callback to it. At startup, model
 * scheduled events are filtered by configuration and handed to the microflow scheduling methods;
 * shutdown clears the listeners and stops both pools.
 */
package com.dravivo.core.actionmanagement;

import com.dravivo.core.action.user.ChangeAction;
import com.dravivo.core.action.user.CommitAction;
import com.dravivo.core.action.user.CreateAction;
import com.dravivo.core.action.user.DeleteAction;
import com.dravivo.core.action.user.UserChangeListener;
import com.dravivo.core.action.user.UserCommitListener;
import com.dravivo.core.action.user.UserCreateListener;
import com.dravivo.core.action.user.UserDeleteListener;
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
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;
import com.dravivo.util.classloading.Runner;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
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
import java.util.function.Consumer;
import java.util.function.Supplier;

abstract class ActionManagerBase {

	/**
	 * Worker pool for asynchronous actions: 10 core threads, a maximum and a bounded queue taken
	 * from configuration, and 60 seconds before idle threads above the core count end.
	 */
	protected final ThreadPoolExecutor pool;

	/**
	 * Holds one-off and fixed-rate scheduled actions; it keeps 10 core threads, since a scheduled
	 * executor does not grow past its core size.
	 */
	protected final ScheduledThreadPoolExecutor scheduledPool = new ScheduledThreadPoolExecutor(10);

	/**
	 * Futures handed in through addFuture, kept for lookup by index and for removal; nothing in
	 * this class runs or cancels them.
	 */
	private final List<Future<?>> nonUserFutures = new ArrayList<Future<?>>();

	/**
	 * Listener lists keyed by the exact runtime class of the action they target, with initial
	 * capacity 100; each read here takes readLock and each change takes writeLock.
	 */
	private final Map<Class<? extends CoreAction<?>>, List<ActionListener<? extends CoreAction<?>>>> actionListeners = new HashMap<Class<? extends CoreAction<?>>, List<ActionListener<? extends CoreAction<?>>>>(
			100, 0.75F); 

	/**
	 * One lock shared by the two views below, so lookups can run in parallel while registration
	 * and clearing are exclusive.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	private final Lock readLock = lock.readLock();

	private final Lock writeLock = lock.writeLock();

	protected final ILogNode logger;

	final LocalComponent component;

	/**
	 * The configured pool maximum must be at least the core size of 10 and the queue size at least
	 * 1; otherwise the executor or queue constructor throws IllegalArgumentException and no
	 * manager is built.
	 */
	public ActionManagerBase(LocalComponent component, MxRuntimeConfiguration configuration) {
		super();

		this.component = component;
		this.logger = component.core().getLogger("ActionManager"); 
		this.pool = new ThreadPoolExecutor(10, configuration.asyncActionMaxPoolSize(), 60L, TimeUnit.SECONDS,
				new ArrayBlockingQueue(configuration.asyncActionMaxQueueSize()));
	}

	/**
	 * Returns the live map itself, not a copy, and takes no lock.
	 */
	Map<Class<? extends CoreAction<?>>, List<ActionListener<? extends CoreAction<?>>>> getActionListeners() {
		return actionListeners;
	}

	/**
	 * Runs the action synchronously inside a transaction on its context. If the caller already has
	 * a transaction, this call joins it and leaves commit or rollback to the caller; only a
	 * transaction started here is ended or rolled back here.
	 */
	public <R> R executeInTransactionSync(final CoreAction<R> action, boolean runAfterCommitEvents, final Object... additionalParams) {
		final IContext context = action.getContext();
		final boolean isCallerInTransaction = context.isInTransaction();
		if (!isCallerInTransaction) { // otherwise ignore since nested
			context.startTransaction();
		}

		// endTransaction sits inside the try, so a failure while ending also leads to a rollback
		// of the transaction started here.
		try {
			R result = this.executeSync(action, runAfterCommitEvents, additionalParams);
			if (!isCallerInTransaction) {
				context.endTransaction();
			}
			return result;
		} catch (Exception e) {
			if (!isCallerInTransaction) {
				context.rollbackTransAction();
			}
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * Listeners are gathered before the run starts, so listeners registered while the action runs
	 * do not take part. With withEvents false, or when no listener applies, the action's own
	 * call() gives the result directly.
	 */
	public <T extends CoreAction<R>, R> R executeSync(final T action, final boolean withEvents, final Object... parameters) {
		if (action == null)
			throw new IllegalArgumentException("Action should not be null"); //$NON-NLS-1$

		final List<ActionListener<T>> listeners = withEvents ? findActionListeners(action) : new ArrayList<>();

		try {
			// The choice between the bare action and the event wrapper is made inside the Runner,
			// which is handed the action's class.
			return new Runner<R>() {
				@Override
				public R execute() {
					final CoreAction<R> result;
					if (listeners.isEmpty()) {
						result = action;
					} else {
						// The parameters reach only the event wrapper; a plain run without
						// listeners does not use them.
						result = new SyncEventExtendedAction<T, R>(component, action, listeners, parameters);
					}
					return result.call();
				}
			}.doRunUsingClassLoaderOf(action.getClass());
		} catch (Exception e) {
			// A MicroflowException passes through with its own type; any other exception, checked
			// or not, is wrapped in CoreRuntimeException.
			if (e instanceof MicroflowException) {
				throw ((MicroflowException) e);
			} else {
				throw new CoreRuntimeException(e);
			}
		}
	}

	/**
	 * Submits the action to the pool with no listeners and returns at once; the action's result or
	 * exception is read from the returned future. When all maximum threads are busy and the queue
	 * is full, the executor's default policy throws RejectedExecutionException here.
	 */
	public <R> Future<R> executeWithoutEvent(CoreAction<R> action) {
		if (action == null)
			throw new IllegalArgumentException("Action should not be null"); 

		FutureTask<R> fut = new FutureTask<R>(action);
		pool.execute(fut);
		return fut;
	}

	/**
	 * Lookup is by the action's exact class, so a listener registered for a superclass is not
	 * found. Each listener whose check accepts the action is cloned, giving this run its own copy.
	 * Any failure in check or clone becomes a CoreRuntimeException, and the read lock is released
	 * in every case.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends CoreAction<?>> List<ActionListener<T>> findActionListeners(T action) {
		List<ActionListener<T>> result = new ArrayList<ActionListener<T>>();
		readLock.lock();
		try {
			List<ActionListener<T>> listeners = (List<ActionListener<T>>) actionListeners.get(action.getClass());
			if (listeners != null) {
				for (ActionListener<T> listener : listeners) {
					if (listener.check(action)) {
						result.add((ActionListener<T>) listener.clone());
					}
				}
			}
		} catch (Exception e) {
			throw new CoreRuntimeException("An error occurred while trying to find the actionlisteners", e); 
		} finally {
			readLock.unlock();
		}
		return result;
	}

	/**
	 * Turns the date into a millisecond delay from now. For example, a date 5,000 ms ahead
	 * schedules the action 5,000 ms later, and a date already passed throws.
	 */
	public <R> RunnableScheduledFuture<?> schedule(final CoreAction<R> action, Date firstRun) {
		if (firstRun == null)
			throw new IllegalArgumentException("Date should not be null"); 

		return schedule(action, computeDelay(firstRun), TimeUnit.MILLISECONDS);
	}

	/**
	 * Schedules a microflow by name to run once, wrapped in a UserScheduledAction that carries the
	 * name, description and time zone. The cast holds because the executor's default task wrapping
	 * yields RunnableScheduledFuture values.
	 */
	public <R> RunnableScheduledFuture<?> schedule(final String themicroflow, Date firstRun, String name, String description, TimeZone timeZone) {
		if (firstRun == null)
			throw new IllegalArgumentException("First run should not be null"); 

		UserScheduledAction<R> scheduledAction = new UserScheduledAction<R>(component, name, description, themicroflow, timeZone);
		RunnableScheduledFuture<?> s = (RunnableScheduledFuture<?>) scheduledPool.schedule(scheduledAction, computeDelay(firstRun), TimeUnit.MILLISECONDS);

		return s;
	}

	/**
	 * A delay of zero is accepted and runs the action as soon as a scheduler thread is free; only
	 * negative delays are rejected.
	 */
	public <R> RunnableScheduledFuture<?> schedule(CoreAction<R> action, long delay, TimeUnit timeUnit) {
		if (action == null)
			throw new IllegalArgumentException("Action should not be null"); 
		if (delay < 0)
			throw new IllegalArgumentException("Delay should be larger than zero"); 
		if (timeUnit == null)
			throw new IllegalArgumentException("Time unit shoulde not be null"); 

		SystemScheduledAction<R> scheduledAction = new SystemScheduledAction<R>(action);

		// The returned future can later be given to removeScheduledFuture or reschedule.
		RunnableScheduledFuture<?> s = (RunnableScheduledFuture<?>) scheduledPool.schedule(scheduledAction, delay, timeUnit);

		return s;
	}

	private static long computeDelay(Date firstRun) {
		// Measured against the wall clock at call time, so the date must not lie in the past even
		// by a millisecond.
		long delay = firstRun.getTime() - System.currentTimeMillis();
		if (delay < 0)
			throw new IllegalArgumentException("Actions cannot be executed before the current moment"); 
		return delay;
	}

	/**
	 * The returned future is discarded, so such a task can only be stopped by shutting the
	 * scheduled pool down. Fixed-rate runs never overlap: a run longer than the period delays the
	 * next one, and if an exception escapes the wrapped task, all later runs are dropped.
	 */
	public <R> void scheduleAtFixedRate(final CoreAction<R> action, final long initialDelay, final long period, TimeUnit timeUnit) {
		if (action == null)
			throw new IllegalArgumentException("Action should not be null"); 
		if (initialDelay < 0)
			throw new IllegalArgumentException("Initial delay should be larger than or equal to zero"); 
		if (period < 1)
			throw new IllegalArgumentException("Period should be larger than zero"); 
		if (timeUnit == null)
			throw new IllegalArgumentException("Time unit should not be null"); 

		SystemScheduledAction<R> scheduledAction = new SystemScheduledAction<R>(action);
		scheduledPool.scheduleAtFixedRate(scheduledAction, initialDelay, period, timeUnit);
	}

	public <R> void scheduleAtFixedRate(final CoreAction<R> action, final Date firstRun, final long period, TimeUnit timeUnit) {
		if (action == null)
			throw new IllegalArgumentException("Action should not be null"); 
		if (firstRun == null)
			throw new IllegalArgumentException("First run should not be null"); 
		if (period < 1)
			throw new IllegalArgumentException("Period should be larger than zero"); 
		if (timeUnit == null)
			throw new IllegalArgumentException("Time unit should not be null"); 

		SystemScheduledAction<R> scheduledAction = new SystemScheduledAction<R>(action);
		
		// The period is normalised to milliseconds to pair with the date-based start. For example,
		// 2 hours becomes 7,200,000 ms, and a conversion from a finer unit truncates.
		TimeUnit outputTimeUnit = TimeUnit.MILLISECONDS;
		long outputPeriod = outputTimeUnit.convert(period, timeUnit);
		
		// The initial delay comes from the first-run instant, the period in milliseconds and the
		// clock, which is passed as Instant::now rather than read here.
		long initialDelay = ActionManager$.MODULE$.getInitialDelayMillis(firstRun.toInstant(), outputPeriod, Instant::now);

		scheduledPool.scheduleAtFixedRate(scheduledAction, initialDelay, outputPeriod, outputTimeUnit);
	}

	/**
	 * Microflow counterpart of the date-based fixed-rate method: a UserScheduledAction built from
	 * the microflow name, name, description and time zone takes the place of an action. The
	 * microflow name itself is not checked for null here.
	 */
	public <R> void scheduleAtFixedRate(String microflow1, Date firstRun, long period, TimeUnit timeUnit, String name, String desc, TimeZone timeZone) {
		if (firstRun == null)
			throw new IllegalArgumentException("First run should not be null"); 
		if (period < 1)
			throw new IllegalArgumentException("Period should be larger than zero"); 
		if (timeUnit == null)
			throw new IllegalArgumentException("Time unit should not be null"); 
		UserScheduledAction<R> scheduledAction = new UserScheduledAction<R>(component, name, desc, microflow1, timeZone);
		
		TimeUnit outputTimeUnit = TimeUnit.MILLISECONDS;
		long outputPeriod = outputTimeUnit.convert(period, timeUnit);
		
		long initialDelay = ActionManager$.MODULE$.getInitialDelayMillis(firstRun.toInstant(), outputPeriod, Instant::now);
		
		scheduledPool.scheduleAtFixedRate(scheduledAction, initialDelay, outputPeriod, outputTimeUnit);
	}

	/**
	 * The old future is removed first and the result of that removal is ignored, so a task already
	 * running or finished still gets a new SystemScheduledAction scheduled. The returned future is
	 * the new one.
	 */
	public <R> ScheduledFuture<?> reschedule(RunnableScheduledFuture<R> scheduledFuture, CoreAction<R> action, long delay, TimeUnit timeUnit) {
		removeScheduledFuture(scheduledFuture);
		return schedule(action, delay, timeUnit);
	}

	/**
	 * Removal only takes the task out of the scheduled queue; it returns false when the task is no
	 * longer queued, for example a one-off task that has already started.
	 */
	public <R> boolean removeScheduledFuture(RunnableScheduledFuture<R> scheduledFuture) {
		if (scheduledFuture == null)
			throw new IllegalArgumentException("Scheduled future should not be null"); 
		return scheduledPool.remove(scheduledFuture);
	}

	/**
	 * Listeners are cleared before the pools stop, so any synchronous run that starts afterwards
	 * finds none. The worker pool still finishes queued and running actions, while the scheduled
	 * pool drops delayed and periodic tasks. The method returns without waiting for either pool to
	 * terminate.
	 */
	public void shutDown() {
		int activeCount = pool.getActiveCount();
		if (activeCount > 0) {
			logger.info("Shutting down ActionManager, waiting for " + activeCount  +" actions to terminate..."); //$NON-NLS-1$
		} else {
			logger.debug("Shutting down ActionManager..."); 
		}
		unregisterAll();
		pool.shutdown();
		scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		scheduledPool.shutdown();
	}

	/**
	 * Same order as shutDown, but both pools discard their queued tasks unexecuted and interrupt
	 * running ones.
	 */
	public void shutDownNow() {
		int activeCount = pool.getActiveCount();
		if (activeCount > 0) {
			logger.info("Shutting down ActionManager now, " + activeCount + " running actions will be terminated..."); 
		} else {
			logger.debug("Shutting down ActionManager..."); 
		}
		unregisterAll();
		pool.shutdownNow();
		scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		scheduledPool.shutdownNow();
	}

	public int getActiveActionCount() {
		return pool.getActiveCount();
	}

	public long getCompletedActionCount() {
		return pool.getCompletedTaskCount();
	}

	public int getActionQueueSize() {
		return pool.getQueue().size();
	}

	public int getCurrentPoolSize() {
		return pool.getPoolSize();
	}

	public int getLargestPoolSize() {
		return pool.getLargestPoolSize();
	}

	/**
	 * Counts tasks waiting in the scheduled queue, which includes each pending periodic task once.
	 */
	public int getScheduledActionCount() {
		return scheduledPool.getQueue().size();
	}

	/**
	 * Null is rejected; the same future may be added more than once.
	 */
	public void addFuture(Future<?> future) {
		if (future == null)
			throw new IllegalArgumentException("Future should not be null"); 

		nonUserFutures.add(future);
	}

	public int getFuturesSize() {
		return nonUserFutures.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to getFuturesSize() - 1.
	 */
	public Future<?> getFuture(int index) {
		return nonUserFutures.get(index);
	}

	/**
	 * Removes the first equal entry; a future not in the list is ignored.
	 */
	public void removeFuture(Future<?> future) {
		nonUserFutures.remove(future);
	}

	/**
	 * Appends the listener to the list for its target class, creating the list on first use. No
	 * duplicate check is made, so a listener registered twice is found, cloned and run twice for
	 * each matching action. The casts through Object bridge the map's wildcard list type and the
	 * typed list.
	 */
	@SuppressWarnings("unchecked")
	public <T extends CoreAction<?>> void register(ActionListener<T> listener) {
		if (listener == null)
			throw new IllegalArgumentException("ActionListener should be != null"); 
		writeLock.lock();
		try {
			List<ActionListener<T>> listeners = (List<ActionListener<T>>) (Object) actionListeners.get(listener.getTargetClass());
			if (listeners == null)
				listeners = new ArrayList<ActionListener<T>>();

			listeners.add(listener);
			actionListeners.put(listener.getTargetClass(), (List) (Object) listeners);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Each registration hook follows one pattern: find the listener of the given class for the
	 * action class, or create and register one, then add the callback to it. Repeated calls
	 * therefore accumulate callbacks on a single listener.
	 */
	public void registerAfterCommitListener(Consumer<IDravivoObject> function) {
		registerListener(CommitAction.class,
				UserCommitListener.class,
				listener -> listener.addAfterEvent(function),
				UserCommitListener::new);

	}

	/**
	 * The flag is handed to the listener together with the callback.
	 */
	public void registerBeforeCommitListener(Consumer<IDravivoObject> function, boolean callevenifoverridden) {
		registerListener(CommitAction.class,
				UserCommitListener.class,
				listener -> listener.addBeforeEvent(function, callevenifoverridden),
				UserCommitListener::new);
	}

	public void registerAfterCreateListener(Consumer<IDravivoObject> function) {
		registerListener(CreateAction.class,
				UserCreateListener.class,
				listener -> listener.addAfterEvent(function),
				UserCreateListener::new);
	}

	public void registerBeforeCreateListener(Consumer<IDravivoObject> function, boolean callevenifoverridden) {
		registerListener(CreateAction.class,
				UserCreateListener.class,
				listener -> listener.addBeforeEvent(function, callevenifoverridden),
				UserCreateListener::new);
	}

	public void registerAfterChangeListener(Consumer<IDravivoObject> function) {
		registerListener(ChangeAction.class,
				UserChangeListener.class,
				listener -> listener.addAfterEvent(function),
				UserChangeListener::new);
	}

	public void registerBeforeChangeListener(Consumer<IDravivoObject> function, boolean callevenifoverridden) {
		registerListener(ChangeAction.class,
				UserChangeListener.class,
				listener -> listener.addBeforeEvent(function, callevenifoverridden),
				UserChangeListener::new);
	}

	public void registerAfterDeleteListener(Consumer<IDravivoObject> function) {
		registerListener(DeleteAction.class,
				UserDeleteListener.class,
				listener -> listener.addAfterEvent(function),
				UserDeleteListener::new);
	}

	public void registerBeforeDeleteListener(Consumer<IDravivoObject> function, boolean callevenifoverridden) {
		registerListener(DeleteAction.class,
				UserDeleteListener.class,
				listener -> listener.addBeforeEvent(function, callevenifoverridden),
				UserDeleteListener::new);
	}

	private <T extends UserAction<?>> void registerListener(Class<T> actionClass, 
			Class<? extends ActionListener<T>> listenerClass, 
			Consumer<ActionListener<? extends CoreAction<?>>> listenerAccessor,
			Supplier<? extends ActionListener<T>> listenerInitializer
	) {
		// The accessor receives the listener that was found or created, and adds the callback to
		// it.
		ActionListener<? extends CoreAction<?>> listener = getOrInitializeListener(actionClass, listenerClass, listenerInitializer);
		listenerAccessor.accept(listener);
	}

	<T extends UserAction<?>> ActionListener<? extends CoreAction<?>> getOrInitializeListener(
			Class<T> actionClass, 
			Class<? extends ActionListener<? extends CoreAction<?>>> listenerClass, 
			Supplier<? extends ActionListener<? extends CoreAction<?>>> listenerInitializer
	) {
		// orElseGet defers creation, so a new listener is built and registered only when none of
		// that exact class exists for the action class.
		return tryFindListener(actionClass, listenerClass).orElseGet(() -> initAndRegisterListener(listenerClass, listenerInitializer));
	}

	private <T extends UserAction<?>, Z extends ActionListener<? extends CoreAction<?>>> Optional<ActionListener<? extends CoreAction<?>>> tryFindListener(Class<T> actionClass,
			Class<Z> listenerClass) {
		readLock.lock();
		try {
			// Matches the listener's exact class; a missing list for the action class is treated
			// as empty.
			return Optional.ofNullable(actionListeners.get(actionClass)).orElse(new ArrayList<>()).stream().filter(listener -> listener.getClass().equals(listenerClass)).findFirst();
		} finally {
			readLock.unlock();
		}

	}
	/**
	 * Any exception from the supplier or from register is reported as a CoreRuntimeException
	 * naming the listener class.
	 */
	private <R extends CoreAction<?>, T extends ActionListener<R>> ActionListener<? extends CoreAction<?>> initAndRegisterListener(
			Class<? extends ActionListener<? extends CoreAction<?>>> listenerClass, 
			Supplier<? extends ActionListener<? extends CoreAction<?>>> listenerInitializer) {
		ActionListener<? extends CoreAction<?>> listener;
		try {
			listener = listenerInitializer.get();
			register((ActionListener) listener);
			return listener;

		} catch (Exception e) {
			throw new CoreRuntimeException(String.format("Cannot instantiate listener %s", listenerClass), e);
		}

	}

	/**
	 * Drops every listener for every action class, including those created by the registration
	 * hooks; later hook calls create fresh listeners.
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
	 * Schedules each model event chosen by configuration; the map key serves as the event name in
	 * log lines.
	 */
	public void startScheduledEvents(LocalComponent localComp) {
		if (localComp == null) {
			throw new IllegalArgumentException("LocalComponent should not be null");
		}

		Map<String, ModelScheduledEvent> events = getScheduledEventsToExecute(localComp.store());
		for (Entry<String, ModelScheduledEvent> ev : events.entrySet()) {
			scheduleEvent(ev.getKey(), ev.getValue(), localComp);
		}

	}

	/**
	 * ALL takes every model event; SPECIFIED keeps only names listed in configuration and logs
	 * each skipped one; NONE logs every event and schedules nothing. A setting matching none of
	 * these also yields an empty map, without logging.
	 */
	private Map<String, ModelScheduledEvent> getScheduledEventsToExecute(ComponentModelStore componentModelStore) {
		Map<String, ModelScheduledEvent> result = new HashMap<String, ModelScheduledEvent>();

		Configuration configuration = component.runtime().getConfiguration();
		Configuration.ScheduledEventExecution runScheduledEvents = configuration.getScheduledEventExecution();

		if (runScheduledEvents == Configuration.ScheduledEventExecution.ALL) {
			result.putAll(componentModelStore.getScheduledEvents());
		} else if (runScheduledEvents == Configuration.ScheduledEventExecution.SPECIFIED) {
			Set<String> setOfConfigurationEntries = configuration.getMyScheduledEvents();
			for (Entry<String, ModelScheduledEvent> event : componentModelStore.getScheduledEvents().entrySet()) {
				if (!setOfConfigurationEntries.contains(event.getKey())) {
					logger.info("ActionFactory: NOT scheduling " + event.getKey() + " (not enabled in configuration)");
				} else {
					result.put(event.getKey(), event.getValue());
				}
			}
		} else if (runScheduledEvents == Configuration.ScheduledEventExecution.NONE) {
			for (String eventname : componentModelStore.getScheduledEvents().keySet()) {
				logger.info("ActionFactory: NOT scheduling " + eventname + " (disabled in configuration)");
			}
		}
		return result;
	}

	/**
	 * Works out the first run, then schedules either a single run or a fixed-rate run, first
	 * logging a line such as "Scheduling X every 2 hours, starting from ...".
	 */
	private void scheduleEvent(String evName, ModelScheduledEvent scheduledEvent, LocalComponent localComp) {
		String microflow = scheduledEvent.getMicroflow();
		StringBuilder s = new StringBuilder("Scheduling ").append(evName); //$NON-NLS-1$

		// The stored start is first written out as a UTC wall-clock string.
		DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
		utcFormat.setTimeZone(TimeZoneUtil.getUTCTimeZone());
		String startTimeUTC = utcFormat.format(scheduledEvent.getStartDateTime());
		DateFormat scheduledTimeZoneFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
		// Parsing back in UTC keeps the same instant; otherwise the parser uses the JVM default
		// zone, so the wall-clock digits are read as local time. For example, a start of 09:00 UTC
		// with a default zone of UTC+2 becomes 09:00 local, which is 07:00 UTC.
		if (scheduledEvent.getTimeZone() == ModelTimeZoneEnum.UTC) {
			scheduledTimeZoneFormat.setTimeZone(TimeZoneUtil.getUTCTimeZone());
		}
		// The start time must be set in local time, so we need to format
		// it to a date and the use the format method of that timeformat
		Date firstRun = null;
		try {
			firstRun = scheduledTimeZoneFormat.parse(startTimeUTC);
		} catch (ParseException e) {
			throw new CoreRuntimeException(e);
		}

		// This project-level zone goes into the scheduled action and is separate from the zone
		// used to parse the first run.
		TimeZone timeZone = TimeZone.getTimeZone(
				localComp.runtime().getModelProjectStore().getProjectSettings().getModelSettings().getScheduledEventTimeZoneCode());

		// An interval of zero means a single run.
		if (scheduledEvent.getInterval() == 0) {
			s.append(" at "); //$NON-NLS-1$
			s.append(scheduledTimeZoneFormat.format(firstRun))
			 .append(" (" + scheduledEvent.getTimeZone() + ")..."); 
			logger.info(s.toString());
			// The 100 ms margin keeps the date ahead of now when schedule recomputes the delay. A
			// start that is past or about to pass is only logged as a warning here, instead of
			// reaching computeDelay and being thrown as IllegalArgumentException.
			if (firstRun.getTime() < (System.currentTimeMillis() + 100)) {
				logger.warn("Couldn't create scheduled action '" + microflow + "'. Actions cannot be executed before the current moment.");
			} else { 
				schedule(microflow, firstRun, scheduledEvent.getName(), scheduledEvent.getDocumentation(), timeZone);
			}
		} else {
			s.append(" every ") //$NON-NLS-1$
			 .append(scheduledEvent.getInterval());
			s.append(" ") //$NON-NLS-1$
			 .append(scheduledEvent.getIntervalType().toString().toLowerCase(Locale.ENGLISH));
			// Plural suffix for any interval other than 1 or -1, giving "every 2 hours" but "every
			// 1 hour".
			if ((Math.abs(scheduledEvent.getInterval())) != 1) {
				s.append("s"); //$NON-NLS-1$
			}
			s.append(", starting from ").append(scheduledTimeZoneFormat.format(firstRun)) //$NON-NLS-1$
					.append(" (" + scheduledEvent.getTimeZone() + ")");
			logger.info(s.toString());
			TimeUnit t = null;
			int interval = 0;
			// Every listed type maps to a TimeUnit and a count; weeks, months and years become
			// days, so an interval of 3 weeks becomes 21 days.
			switch (scheduledEvent.getIntervalType()) {
			case SECOND:
				t = TimeUnit.SECONDS;
				interval = scheduledEvent.getInterval();
				break;
			case MINUTE:
				t = TimeUnit.MINUTES;
				interval = scheduledEvent.getInterval();
				break;
			case HOUR:
				t = TimeUnit.HOURS;
				interval = scheduledEvent.getInterval();
				break;
			case DAY:
				t = TimeUnit.DAYS;
				interval = scheduledEvent.getInterval();
				break;
			case WEEK:
				t = TimeUnit.DAYS;
				interval = scheduledEvent.getInterval() * 7;
				break;
			case MONTH:
				t = TimeUnit.DAYS;
				interval = scheduledEvent.getInterval() * 31; // months approximated as 31 days
				break;
			case YEAR:
				t = TimeUnit.DAYS;
				interval = scheduledEvent.getInterval() * 365; // does not account for leap years
				break;
			// An interval type not listed stops scheduling with a CoreRuntimeException; this also
			// aborts the remaining events in the loop of startScheduledEvents.
			default:
				throw new CoreRuntimeException("Unsupported interval type: " + scheduledEvent.getIntervalType()); 
			}
			// Unlike the single-run branch, no check against the current time is made here; a past
			// start goes on to the initial-delay helper. A negative interval is rejected by the
			// period check of scheduleAtFixedRate.
			scheduleAtFixedRate(microflow, firstRun, interval, t, scheduledEvent.getName(), scheduledEvent.getDocumentation(), timeZone);
		}
	}
}

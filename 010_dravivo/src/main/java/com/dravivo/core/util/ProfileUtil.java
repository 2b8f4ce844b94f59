/*
 * Passes profiling events to the component's profiler on a shared thread pool, so request threads
 * do not wait on the profiler. The enter methods take a start time on the caller's thread and
 * return a Future of the profiler's entry result. The exit methods take an end time and submit a
 * task that waits on that Future before passing its result to the profiler. An exit call therefore
 * needs the Future from its matching enter call. When there is no profiler nothing is submitted,
 * and setup errors are only logged.
 */
package com.dravivo.core.util;

import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IProfiler;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class ProfileUtil
{
	/**
	 * Shared by every call. A cached pool starts threads as needed and reuses idle ones, so
	 * profiler calls are not serialised.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();

	public static Future<Object> logEnterDatabase(final IContext context, final String operation)
	{
		try {
			final IProfiler profiler = context.getSession().getComponent().core().getProfiler();
			if (profiler == null)
				return null;

			// The time is taken before submitting, so any delay in the pool is not counted.
			final long startTime = System.currentTimeMillis();

			return executor.submit(new Callable<Object>() {
				@Override
				public Object call()
				{
					String traceId = context.getExecutionId();
					String sessionId = String.valueOf(context.getSession().getId());

					// Without an execution id the Future yields null, and logExitDatabase still
					// passes that null on to finishDatabase.
					if (traceId == null || "".equals(traceId))
						return null;

					return profiler.enterDatabase(sessionId, traceId, operation, startTime);
				}
			});
		} catch (Exception e) {
			MxRuntimeImpl.getInstance().getMainComponent().core().getLogger("ConnectionBus").trace("Error profiling request", e);
		}
		return null;
	}

	/**
	 * A null Future, returned when there is no profiler or setup failed, skips finishing. get
	 * blocks the pool thread until the enter task has completed, so finish always follows enter.
	 */
	public static void logExitDatabase(IContext context, Future<Object> enterDatabase)
	{
		try {
			final IProfiler profiler = context.getSession().getComponent().core().getProfiler();
			if (profiler == null)
				return;

			final long endTime = System.currentTimeMillis();

			executor.submit(new Callable<Object>() {

				@Override
				public Object call() throws Exception
				{
					if (enterDatabase != null) {
						profiler.finishDatabase(enterDatabase.get(), endTime);
					}

					return null;
				}
			});
		} catch (Exception e) {
			MxRuntimeImpl.getInstance().getMainComponent().core().getLogger("ConnectionBus").trace("Error profiling request", e);
		}
	}

	public static Future<Object> logEnterRuntime(final IMxRuntimeRequest request, final JSONObject incomingData, final ISession session)
	{
		try {
			final IProfiler profiler = session.getComponent().core().getProfiler();
			if (profiler == null)
				return null;

			final long startTime = System.currentTimeMillis();

			return executor.submit(new Callable<Object>() {
				@Override
				public Object call()
				{
					// The header, cookie and user are read on the pool thread, after this method
					// has returned.
					String requestCorrelationId = request.getHeader("X-Mx-ReqToken");
					String sessionId = request.getCookie("XASSESSIONID");
					String user = session.getUser().getName();

					//Catching unprofilable requests
					if (requestCorrelationId == null || requestCorrelationId.isEmpty() || sessionId == null || sessionId.isEmpty())
						return null;

					// The profiler receives the session cookie value rather than the session
					// object's id used elsewhere in this class.
					return profiler.enterRuntime(sessionId, requestCorrelationId, user, session.getUserRolesNames(), incomingData, startTime);
				}
			});
		} catch (Exception e) {
			MxRuntimeImpl.getInstance().getMainComponent().core().getLogger("Core").trace("Error profiling request: ", e);
		}
		return null;
	}

	/**
	 * Pairs with logEnterRuntime in the same way logExitDatabase pairs with logEnterDatabase.
	 */
	public static void logExitRuntime(IContext context, final Future<Object> enterRuntime)
	{
		try {
			final IProfiler profiler = context.getSession().getComponent().core().getProfiler();
			if (profiler == null)
				return;

			final long endTime = System.currentTimeMillis();

			executor.submit(new Callable<Object>() {
				@Override
				public Object call() throws Exception
				{
					if (enterRuntime != null) {
						profiler.finishRuntime(enterRuntime.get(), endTime);
					}

					return null;
				}
			});
		} catch (Exception e) {
			MxRuntimeImpl.getInstance().getMainComponent().core().getLogger("Core").trace("Error profiling request: ", e);
		}
	}

	/**
	 * Only the nested "profiledata" object is passed on, keyed by session id, and data without it
	 * is ignored. Failures inside the task are logged at error level rather than trace.
	 */
	public static void logClientData(final IContext context, final JSONObject data)
	{
		try {

			final IProfiler profiler = context.getSession().getComponent().core().getProfiler();
			if (profiler == null)
				return;

			executor.submit(new Callable<Object>() {

				@Override
				public Object call() throws Exception
				{
					try {
						if (data.has("profiledata")) {
							profiler.logClientData(data.getJSONObject("profiledata"), String.valueOf(context.getSession().getId()));
						}
					} catch (Exception e) {
						MxRuntimeImpl.getInstance().getMainComponent().core().getLogger("Core").error("Error handling profiling request", e);
					}
					return null;
				}
			});
		} catch (Exception e) {
			MxRuntimeImpl.getInstance().getMainComponent().core().getLogger("Core").error("Error handling profiling request", e);
		}
	}
}

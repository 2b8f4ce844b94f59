/*
 * Hands profiling events for database calls, runtime requests and client data to the core's
 * profiler on a shared background pool, so callers do not wait on the profiler. Each public method
 * wraps its work in a TimedCallable, and submit records the time on the calling thread, so the
 * logged time is when the event happened rather than when the task ran. An enter method returns a
 * Future whose value is the profiler's handle or null; that Future must be passed to the matching
 * exit method. If the core has no profiler, or getting it or submitting fails, submit returns
 * null.
 */
package com.dravivo.core.util;

import com.dravivo.core.action.Context;
import com.dravivo.core.session.Session;
import com.dravivo.core.ICore;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IProfiler;
import org.json.JSONObject;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ProfileUtil {

	/**
	 * Cached pool: it creates threads on demand and reuses idle ones, and it is shared by every
	 * call in this class.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();

	public static Future<Object> logEnterDatabase(final IContext context, final String query) {
		return submit(context, new TimedCallable<Object>() {
			@Override
			public Object call(IProfiler profiler, long submittedTime) throws Exception {
				String parenthandle = context.getExecutionId();
				String sessionid = String.valueOf(context.getSession().getId());

				// An empty or missing execution id skips enterDatabase and yields null.
				return parenthandle != null && !"".equals(parenthandle) ? profiler.enterDatabase(sessionid, parenthandle, query, submittedTime) : null;
			}
		});
	}

	public static void logExitDatabase(IContext context, final Future<Object> profileFuture) {
		submit(context, new TimedCallable<Void>() {
			@Override
			public Void call(IProfiler profiler, long submittedTime) throws Exception {
				if (profileFuture != null) {
					// get() blocks this pool thread until the enter task completes, so the exit
					// always follows its enter. A null handle from a skipped enter is still passed
					// on.
					profiler.finishDatabase(profileFuture.get(), submittedTime);
				}
				return null;
			}
		});
	}
	public static Future<Object> logEnterRuntime(final IMxRuntimeRequest request, final JSONObject jsonRequest, final Session session) {
		return submit(session, new TimedCallable<Object>() {
			@Override
			public Object call(IProfiler profiler, long submittedTime) throws Exception {
				String reqToken = request.getHeader("X-Mx-ReqToken");
				String sessionid = request.getCookie(session.getComponent().configuration().getSessionIdCookieName());
				String user = session.getUserName();

				// Both the request-token header and the session cookie must be non-empty, or the
				// result is null.
				return reqToken != null && !reqToken.isEmpty() && sessionid != null && !sessionid.isEmpty() ? profiler.enterRuntime(sessionid, 
						reqToken, user, session.getUserRolesNames(), jsonRequest, submittedTime) : null;
			}
		});
	}

	public static void logExitRuntime(IContext context, final Future<Object> profileFuture) {
		submit(context, new TimedCallable<Void>() {
			@Override
			public Void call(IProfiler profiler, long submittedTime) throws Exception {
				if (profileFuture != null) {
					profiler.finishRuntime(profileFuture.get(), submittedTime);
				}
				return null;
			}
		});
	}

	public static void logClientData(final IContext context, final JSONObject jsonRequest) {
		submit(context, new TimedCallable<Void>() {
			@Override
			public Void call(IProfiler profiler, long submittedTime) {
				// Only requests carrying a "profiledata" object are forwarded.
				if (jsonRequest.has("profiledata")) {
					profiler.logClientData(jsonRequest.getJSONObject("profiledata"), String.valueOf(context.getSession().getId()));
				}
				return null;
			}
		});
	}

	private static interface TimedCallable<T> {
		T call(IProfiler profiler, long submittedTime) throws Exception;
	}

	private static <T> Future<T> submit(final IContext context, final TimedCallable<T> runnable) {
		// Precondition: the context must be a Context. Any other IContext throws
		// ClassCastException here, before the try block can catch it.
		return submit(((Context) context).getSession(), runnable);
	}

	private static <T> Future<T> submit(final Session session, final TimedCallable<T> runnable) {
		final ICore core = session.getComponent().core();
		try {
			final IProfiler profiler = core.getProfiler();
			if(profiler == null) {
				return null;
			} else {
				// Captured before submission, so queueing delay in the pool does not skew the
				// recorded time.
				final long submittedTime = System.currentTimeMillis();
				return executor.submit(new Callable<T>() {
					@Override
					public T call() throws Exception {
						return runnable.call(profiler, submittedTime);
					}
				});
			}
		} catch (Exception e) {
			// Failures are logged only at trace level, and null is returned.
			core.getLogger("Core").trace("Error profiling request: ", e);
		}
		return null;
	}
}

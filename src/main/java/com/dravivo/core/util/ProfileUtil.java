/*
 * Reports database calls, runtime requests and client data to the core's profiler, running the
 * profiler calls on a shared thread pool so the caller does not wait on them. Each enter method
 * records the start time on the calling thread and returns a Future that will hold the profiler's
 * handle. The matching exit method later waits for that Future on a pool thread and passes the
 * handle with the end time to the profiler. When no profiler is present, enter methods return null
 * and the others return at once; setup errors are logged and swallowed.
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

public class ProfileUtil {
	/**
	 * A cached pool creates threads on demand and reuses idle ones, and all profiling tasks share
	 * this one static pool.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();

	public static Future<Object> logEnterDatabase(final IContext context, final String query) {
		try {
			final IProfiler profiler = context.getSession().getComponent().core().getProfiler();
			if (profiler == null) {
				return null;
			}
			// The timestamp is taken before submitting, so queue delay in the pool does not shift
			// the recorded start time.
			final long now = System.currentTimeMillis();
			return executor.submit(new Callable<Object>() {
				@Override
				public Object call() {
					String runtImeId = context.getExecutionId();
					String sessionId = String.valueOf(context.getSession().getId());
					// Without an execution id nothing is sent and the Future holds null.
					if (runtImeId != null && !"".equals(runtImeId)) {
						return profiler.enterDatabase(sessionId, runtImeId, query, now);
					} else {
						return null;
					}
				}
			});
			
		} catch (Exception e) {
			// Errors on the calling thread are logged at trace level and give a null Future, so
			// callers must accept null from every enter method.
			MxRuntimeImpl.getInstance().getMainComponent().core().getLogger("Core").trace("Error profiling request", e);
			return null;
		}

	}
	
	public static void logExitDatabase(final IContext context, final Future<Object> profileFuture) {
		try {
			final IProfiler profiler = context.getSession().getComponent().core().getProfiler();
			if (profiler == null) {
				return;
			}
			final long now = System.currentTimeMillis();
			executor.submit(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					if (profileFuture != null) {
						// get() blocks this pool thread until the enter task has finished; a null
						// Future, as returned when profiling is off, skips the call.
						profiler.finishDatabase(profileFuture.get(), now);
					}
					return null;
				}
			});
		} catch (Exception e) {
			MxRuntimeImpl.getInstance().getMainComponent().core().getLogger("Core").trace("Error profiling request", e);
		}
	}
	
	public static Future<Object> logEnterRuntime(final IMxRuntimeRequest request, final JSONObject jsonRequest, final ISession session) {
		try {
			final IProfiler profiler = session.getComponent().core().getProfiler();
			if (profiler == null) {
				return null;
			}
			final long now = System.currentTimeMillis();
			return executor.submit(new Callable<Object>() {
			@Override
			public Object call() {
				String reqToken = request.getHeader("X-Mx-ReqToken");
				String sessionId = request.getCookie("XASSESSIONID");
				String userName = session.getUser().getName();
				// The request is only profiled when both the X-Mx-ReqToken header and the
				// XASSESSIONID cookie are present and non-empty; otherwise the Future holds null.
				if (reqToken != null && !reqToken.isEmpty() && sessionId != null && !sessionId.isEmpty()) {
					return profiler.enterRuntime(sessionId, reqToken, userName, session.getUserRolesNames(), jsonRequest, now);
				} else {
					return null;
				}
			}
			});
		} catch (Exception e) {
			MxRuntimeImpl.getInstance().getMainComponent().core().getLogger("Core").trace("Error profiling request: ", e);
			return null;
		}
	}
	
	public static void logExitRuntime(final IContext context, final Future<Object> profileFuture) {
		try {
			final IProfiler profiler = context.getSession().getComponent().core().getProfiler();
			if (profiler == null) {
				return;
			}
			final long now = System.currentTimeMillis();
			executor.submit(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					if (profileFuture != null) {
						profiler.finishRuntime(profileFuture.get(), now);
					}
					return null;
				}
			});
		} catch (Exception e) {
			MxRuntimeImpl.getInstance().getMainComponent().core().getLogger("Core").trace("Error profiling request: ", e);
		}

	}

	public static void logClientData(final IContext context, final JSONObject jsonRequest) {
		try {
			final IProfiler profiler = context.getSession().getComponent().core().getProfiler();
			if (profiler == null) {
				return;
			}
			executor.submit(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					try {
						// Client data is forwarded only when the request carries a profiledata
						// object. Failures inside the task are logged at error level here, because
						// nothing reads this task's Future.
						if (jsonRequest.has("profiledata")) {
							profiler.logClientData(jsonRequest.getJSONObject("profiledata"), String.valueOf(context.getSession().getId()));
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

/*
 * Records profiling events for database calls, runtime requests and client data without blocking
 * the caller, by handing each profiler call to a shared cached thread pool. Enter methods stamp
 * the start time on the calling thread and return a Future that holds the profiler's result. The
 * matching exit method must receive that Future: it stamps the end time and, in a pool task, waits
 * on the Future before passing its value to the profiler's finish call. When no profiler is
 * configured or setup throws, enter methods return null and exit methods then skip the finish
 * call.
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
	 * A single pool serves every call, and a cached pool starts a new thread when none is idle, so
	 * exit tasks blocked on their enter Future do not hold up other queued work.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();
	
	public static Future<Object> logEnterDatabase(final IContext context, final String name)
	{
		try
		{
			final IProfiler profiler = context.getSession().getComponent().core().getProfiler();
			if (profiler == null)
				return null;
			
			// The start time is taken here rather than inside the task, so it reflects when the
			// caller entered, not when the pool got round to running the task.
			final long startTime = System.currentTimeMillis();
			return executor.submit(new Callable<Object>() {
				public Object call() 
				{
					String executionID = context.getExecutionId();
					String sessionID = String.valueOf(context.getSession().getId());
					// A missing or empty execution id makes the Future's value null, and
					// logExitDatabase still passes that null to finishDatabase.
					if (executionID == null || "".equals(executionID))
						return null;
					return profiler.enterDatabase(sessionID, executionID, name, startTime);
				}
				
			});
		}
		catch (Exception e)
		{
			MxRuntimeImpl.getInstance().getMainComponent().core().getLogger("Core").trace("Error profiling request", e);
			return null;
		}
	}
	
	public static void logExitDatabase(final IContext context, final Future<Object> future)
	{
		try
		{
			final IProfiler profiler = context.getSession().getComponent().core().getProfiler();
			if (profiler == null)
				return;
			
			final long endTime = System.currentTimeMillis();
				
			executor.submit(new Callable<Object>() {
				public Object call() throws Exception 
				{
					if (future != null)
						profiler.finishDatabase(future.get(), endTime);
					return null;
				}
			});
		}
		catch (Exception e)
		{
			MxRuntimeImpl.getInstance().getMainComponent().core().getLogger("Core").trace("Error profiling request", e);
		}
	}
	
	public static Future<Object> logEnterRuntime(final IMxRuntimeRequest request, final JSONObject data, final ISession session)
	{
		try
		{
			final IProfiler profiler = session.getComponent().core().getProfiler();
			if (profiler == null)
				return null;
			
			final long startTime = System.currentTimeMillis();
			return executor.submit(new Callable<Object>() {
				public Object call() 
				{
					String requestUID = request.getHeader("X-Mx-ReqToken");
					String sessionID = request.getCookie("XASSESSIONID");
					String userName = session.getUser().getName();
					// Both the request token header and the session cookie are needed to key the
					// entry; without either one, the Future yields null.
					if (requestUID == null || requestUID.isEmpty() || sessionID == null || sessionID.isEmpty())
						return null;
					return profiler.enterRuntime(sessionID, requestUID, userName, session.getUserRolesNames(), data, startTime);
				}
			});


		}
		catch (Exception e)
		{
			MxRuntimeImpl.getInstance().getMainComponent().core().getLogger("Core").trace("Error profiling request: ", e);
			return null;
		}		
	}
	
	public static void logExitRuntime(final IContext context, final Future<Object> future)
	{
		try
		{
			final IProfiler profiler = context.getSession().getComponent().core().getProfiler();
			if (profiler == null)
				return;
			
			final long endTime = System.currentTimeMillis();
			
			executor.submit(new Callable<Object>() {
				public Object call() throws Exception 
				{
					// future.get() blocks this pool thread until the matching logEnterRuntime task
					// has finished.
					if (future != null)
						profiler.finishRuntime(future.get(), endTime);
					
					return null;
				}
			});
		}
		catch (Exception e)
		{
			MxRuntimeImpl.getInstance().getMainComponent().core().getLogger("Core").trace("Error profiling request: ", e);
		}
	}
	
	public static void logClientData(final IContext context, final JSONObject data)
	{
		try 
		{
			final IProfiler profiler = context.getSession().getComponent().core().getProfiler();
			if (profiler == null)
				return;
			
			executor.submit(new Callable<Object>() {
				public Object call() throws Exception 
				{
					try
					{
						// Payloads without a profiledata object are ignored, and errors inside the
						// task are logged here because nothing reads the Future this task returns.
						if (data.has("profiledata")) 
						{
							profiler.logClientData(data.getJSONObject("profiledata"), String.valueOf(context.getSession().getId()));
						}
					}
					catch (Exception e)
					{
						MxRuntimeImpl.getInstance().getMainComponent().core().getLogger("Core").error("Error handling profiling request", e);
					}
					
					return null;
				}
			});
		}
		catch (Exception e)
		{
			MxRuntimeImpl.getInstance().getMainComponent().core().getLogger("Core").error("Error handling profiling request", e);
		}
	}
}

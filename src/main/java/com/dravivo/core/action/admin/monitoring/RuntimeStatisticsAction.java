/*
 * Builds a JSON snapshot of runtime health on each "runtime_statistics" admin call. call assembles
 * it from one helper per section: session counts and per-user agents, request-handler counters,
 * model entity and language listings, connection-bus operation counts, JVM memory figures and a
 * cache total. Every helper reads live state from the component, its session manager or the JVM
 * management beans, so nothing is kept between calls.
 */
package com.dravivo.core.action.admin.monitoring;

import com.dravivo.core.action.admin.RuntimeAdminAction;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.session.SessionManager;
import com.dravivo.externalinterface.connector.MxRuntimeConnector;
import com.dravivo.externalinterface.connector.RequestHandlerStatistics;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusStatistics;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeStatisticsAction extends RuntimeAdminAction
{
	private final LocalComponent component;
	private final SessionManager sessionManager;

	public RuntimeStatisticsAction(MxRuntime runtime, LocalComponent component)
	{
		super(runtime);
		this.setName("runtime_statistics");
		this.setDescription("Runtime Statistics");
		this.component = component;
		// Fetched once here and reused by getSessionInformation for both the counts and the
		// session list.
		this.sessionManager = component.sessionManager();
	}

	@Override
	public JSONObject call(JSONObject params) throws AdminException, JSONException
	{
		JSONObject response = new JSONObject();
		response.put("sessions", getSessionInformation());
		response.put("requests", getRequestInformation());
		// Only the number of model entities is reported, not their names.
		response.put("entities", component.store().getModelEntities().size());
		response.put("languages", getLanguageInformation());

		response.put("connectionbus", getConnectionBusInformation());
		response.put("memory", getHeapInformation());
		response.put("cache", getCacheInformation());
		return response;
	}

	private JSONObject getSessionInformation()
	{
		JSONObject sessions = new JSONObject();

		// Each count has its own try, so a failing source puts the string "NaN" under its key
		// while the other counts and the rest of the response still go out; consumers must accept
		// either a number or that string.
		try
		{
			sessions.put("named_users", component.core().getNamedUserCount());
		}
		catch (Exception e)
		{
			sessions.put("named_users", "NaN");
		}
		try
		{
			// The boolean selects anonymous sessions: false counts named-user sessions, true
			// counts anonymous ones.
			sessions.put("named_user_sessions", sessionManager.getConcurrentUserCount(false));
		}
		catch (Exception e)
		{
			sessions.put("named_user_sessions", "NaN");
		}
		try
		{
			sessions.put("anonymous_sessions", sessionManager.getConcurrentUserCount(true));
		}
		catch (Exception e)
		{
			sessions.put("anonymous_sessions", "NaN");
		}
		JSONObject userSessions = new JSONObject();
		for (ISession session : sessionManager.getSessions())
		{
			// Sessions without a user are left out of user_sessions, though they can still be
			// counted as anonymous above.
			if (session.getUser() == null)
				continue;
			// Keys are the user's object id as a decimal string; for example, two sessions of the
			// user with id 7 yield "7": [agentA, agentB] in session order.
			String userId = String.valueOf(session.getUser().getDravivoObject().getId().toLong());
			// Check if the user already has an entry
			if (userSessions.has(userId))
			{
				// user id was found, add this session's user agent to the current list
				userSessions.getJSONArray(userId).put(session.getUserAgent());
			}
			else
			{
				// Create new list object for this user
				JSONArray userAgents = new JSONArray();
				// add the first user agent to this list
				userAgents.put(session.getUserAgent());
				// Put this list object into the user sessions object for this user
				userSessions.put(userId, userAgents);
			}
		}
		sessions.put("user_sessions", userSessions);

		return sessions;
	}

	private JSONArray getRequestInformation()
	{
		JSONArray requests = new JSONArray();
		MxRuntimeConnector connector = this.runtime.getConnector();
		// With no connector the result is an empty array rather than an error.
		if (connector != null)
		{
			Map<String, RequestHandlerStatistics> stats = connector.getRequestStatistics();
			for (Map.Entry<String, RequestHandlerStatistics> entry : stats.entrySet())
			{
				JSONObject statsObject = new JSONObject();
				statsObject.put("name", entry.getKey());
				RequestHandlerStatistics stat = entry.getValue();
				statsObject.put("value", stat.getCountOfRequests());
				// Sent as epoch milliseconds.
				statsObject.put("last_request_timestamp", stat.getLastRequestDate().getTime());
				requests.put(statsObject);
			}
		}
		return requests;
	}

	private JSONArray getLanguageInformation()
	{
		JSONArray result = new JSONArray();
		for (String lang : this.runtime.getModelProjectStore().getLanguages().keySet())
			result.put(lang);

		return result;
	}

	private JSONObject getConnectionBusInformation()
	{
		ConnectionBusStatistics stats = this.component.connectionBus().getStatistics();
		JSONObject conbus = new JSONObject();
		conbus.put("select", stats.getSelectCount());
		conbus.put("insert", stats.getInsertCount());
		conbus.put("update", stats.getUpdateCount());
		conbus.put("delete", stats.getDeleteCount());
		conbus.put("transaction", stats.getTransactionCount());
		return conbus;
	}

	private JSONObject getHeapInformation()
	{
		JSONObject heap = new JSONObject();
		List<MemoryPoolMXBean> memoryMxBeans = ManagementFactory.getMemoryPoolMXBeans();
		// Memory pools are matched by name; matching pools are summed per figure, and a figure
		// with no matching pool reports 0.
		heap.put("code", poolUsage(memoryMxBeans, "Code"));
		heap.put("permanent", poolUsage(memoryMxBeans, "Perm Gen", "Metaspace"));
		heap.put("eden", poolUsage(memoryMxBeans, "Eden"));
		heap.put("survivor", poolUsage(memoryMxBeans, "Survivor"));
		heap.put("tenured", poolUsage(memoryMxBeans, "Old Gen", "Tenured"));
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		// Each getter fetches a fresh usage reading, so the four non-heap and four heap figures
		// come from separate readings; max is -1 when the JVM defines no limit.
		heap.put("init_nonheap", memoryBean.getNonHeapMemoryUsage().getInit());
		heap.put("committed_nonheap", memoryBean.getNonHeapMemoryUsage().getCommitted());
		heap.put("used_nonheap", memoryBean.getNonHeapMemoryUsage().getUsed());
		heap.put("max_nonheap", memoryBean.getNonHeapMemoryUsage().getMax());
		heap.put("init_heap", memoryBean.getHeapMemoryUsage().getInit());
		heap.put("committed_heap", memoryBean.getHeapMemoryUsage().getCommitted());
		heap.put("used_heap", memoryBean.getHeapMemoryUsage().getUsed());
		heap.put("max_heap", memoryBean.getHeapMemoryUsage().getMax());
		return heap;
	}

	/**
	 * Sums the current used bytes of every pool whose name contains any given part; for example,
	 * pools "CodeHeap 'profiled nmethods'" and "CodeHeap 'non-profiled nmethods'" both contain
	 * "Code" and are added together.
	 */
	private static long poolUsage(List<MemoryPoolMXBean> pools, String... nameParts)
	{
		long used = 0;
		for (MemoryPoolMXBean pool : pools) {
			for (String part : nameParts) {
				if (pool.getName().contains(part)) {
					used += pool.getUsage().getUsed();
					// Stops a pool that matches two parts from being added twice.
					break;
				}
			}
		}
		return used;
	}

	private JSONObject getCacheInformation()
	{
		JSONObject cache = new JSONObject();
		// Only the total count from the monitoring service's statistics is exposed, and it is
		// computed afresh on each call.
		cache.put("total_count", component.monitoringService().calculateStatistics().totalCount());
		return cache;
	}

}

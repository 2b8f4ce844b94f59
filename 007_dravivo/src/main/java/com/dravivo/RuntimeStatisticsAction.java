/*
 * Collects a snapshot of runtime figures as one JSON object. It covers session counts and user
 * agents per user, per-handler request counts, entity and language counts, connection-bus query
 * counters, JVM memory figures and the object-cache total. executeAction calls one private builder
 * per section, and each reads its source at call time, so the figures come from slightly different
 * instants. The session manager is fetched once from the component at construction and reused on
 * every call.
 */
package com.dravivo;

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

public class RuntimeStatisticsAction extends RuntimeAdminAction {

    private final LocalComponent component;
    private final SessionManager sessionManager;

    public RuntimeStatisticsAction(MxRuntime runtime, LocalComponent component) {
        super(runtime);
        setName("runtime_statistics");
        setDescription("Runtime Statistics");
        this.component = component;
        this.sessionManager = component.sessionManager();
    }

    @Override
    public JSONObject executeAction(JSONObject params) throws AdminException,
            JSONException {
        JSONObject runtime_statistics = new JSONObject();
        runtime_statistics.put("sessions", sessionStatistics());
        runtime_statistics.put("requests", requestStatistics());
        // Only the number of model entities is reported, not the entities themselves.
        runtime_statistics.put("entities", component.store().getModelEntities().size());
        runtime_statistics.put("languages", languageStatistics());
        runtime_statistics.put("connectionbus", connectionBusStatistics());
        runtime_statistics.put("memory", memoryStatistics());
        runtime_statistics.put("cache", cacheStatistics());
        return runtime_statistics;
    }

    private JSONObject sessionStatistics() {
        JSONObject sessions = new JSONObject();
        // Each count is fetched in its own try block. A failure writes the string "NaN" for that
        // key only, so the rest of the statistics are still returned.
        try {
            sessions.put("named_users", component.core().getNamedUserCount());
        } catch (Exception e) {
            sessions.put("named_users", "NaN");
        }
        try {
            sessions.put("named_user_sessions",
                    sessionManager.getConcurrentUserCount(false));
        } catch (Exception e) {
            sessions.put("named_user_sessions", "NaN");
        }
        try {
            sessions.put("anonymous_sessions",
                    sessionManager.getConcurrentUserCount(true));
        } catch (Exception e) {
            sessions.put("anonymous_sessions", "NaN");
        }
        JSONObject usersessions = new JSONObject();
        for (ISession session : sessionManager.getSessions()) {
            // Sessions without a user are left out of user_sessions.
            if (session.getUser() == null) {
                continue;
            }

            // Keyed by the user object's numeric id as a string, and each session adds its user
            // agent to that user's array; for example, two sessions of user 42 give {"42":
            // [agentA, agentB]}.
            String userId = String.valueOf(session.getUser().getDravivoObject().getId().toLong());
            if (usersessions.has(userId)) {
                JSONArray userSessionsJsonArray = usersessions.getJSONArray(userId);
                userSessionsJsonArray.put(session.getUserAgent());
            } else {
                JSONArray userSessionsJsonArray = new JSONArray();
                userSessionsJsonArray.put(session.getUserAgent());
                usersessions.put(userId, userSessionsJsonArray);
            }
        }
        sessions.put("user_sessions", usersessions);
        return sessions;
    }

    private JSONArray requestStatistics() {
        JSONArray requests = new JSONArray();
        MxRuntimeConnector connector = runtime.getConnector();
        // Without a connector the result is an empty array.
        if (connector != null) {
            for (Map.Entry<String, RequestHandlerStatistics> entry : connector
                    .getRequestStatistics().entrySet()) {
                JSONObject requestTypeStats = new JSONObject();
                requestTypeStats.put("name", entry.getKey());
                RequestHandlerStatistics stats = entry.getValue();
                requestTypeStats.put("value", stats.getCountOfRequests());
                // Epoch milliseconds of the last request for that handler.
                requestTypeStats.put("last_request_timestamp", stats
                        .getLastRequestDate().getTime());
                requests.put(requestTypeStats);
            }
        }
        return requests;
    }

    private JSONArray languageStatistics() {
        JSONArray languages = new JSONArray();
        // Only the keys of the store's language map are listed.
        for (String language : runtime.getModelProjectStore().getLanguages().keySet())
            languages.put(language);
        return languages;
    }

    private JSONObject connectionBusStatistics() {
        ConnectionBusStatistics connBusStats = component.connectionBus().getStatistics();
        JSONObject connectionbus = new JSONObject();
        connectionbus.put("select", connBusStats.getSelectCount());
        connectionbus.put("insert", connBusStats.getInsertCount());
        connectionbus.put("update", connBusStats.getUpdateCount());
        connectionbus.put("delete", connBusStats.getDeleteCount());
        connectionbus.put("transaction", connBusStats.getTransactionCount());
        return connectionbus;
    }

    private JSONObject memoryStatistics() {
        JSONObject memory = new JSONObject();

        // Memory pools are matched by name in the JVM's pool list
        List<MemoryPoolMXBean> memoryPools = ManagementFactory.getMemoryPoolMXBeans();
        // Matching pools are summed per figure; a figure with no matching pool reports 0.
        memory.put("code", poolUsage(memoryPools, "Code"));
        // Either name counts toward "permanent", so the figure is filled whether the JVM reports a
        // permanent generation or a metaspace pool.
        memory.put("permanent", poolUsage(memoryPools, "Perm Gen", "Metaspace"));
        memory.put("eden", poolUsage(memoryPools, "Eden"));
        memory.put("survivor", poolUsage(memoryPools, "Survivor"));
        // The same applies to the old generation, which is named "Old Gen" or "Tenured" depending
        // on the collector.
        memory.put("tenured", poolUsage(memoryPools, "Old Gen", "Tenured"));
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        // Each getNonHeapMemoryUsage call returns a new snapshot, so the four non-heap figures may
        // come from different instants; getMax is -1 when no maximum is defined.
        memory.put("init_nonheap", memoryBean.getNonHeapMemoryUsage().getInit());
        memory.put("committed_nonheap", memoryBean.getNonHeapMemoryUsage().getCommitted());
        memory.put("used_nonheap", memoryBean.getNonHeapMemoryUsage().getUsed());
        memory.put("max_nonheap", memoryBean.getNonHeapMemoryUsage().getMax());
        // Heap figures follow the same pattern as the non-heap ones above.
        memory.put("init_heap", memoryBean.getHeapMemoryUsage().getInit());
        memory.put("committed_heap", memoryBean.getHeapMemoryUsage().getCommitted());
        memory.put("used_heap", memoryBean.getHeapMemoryUsage().getUsed());
        memory.put("max_heap", memoryBean.getHeapMemoryUsage().getMax());
        return memory;
    }

    /**
     * Adds up the used bytes of every pool whose name contains any of the given parts, and the
     * break counts a pool once even if it matches several parts. For example, two pools whose
     * names contain "Code", using 3 MB and 5 MB, give 8 MB for "code".
     */
    private static long poolUsage(List<MemoryPoolMXBean> pools, String... nameParts) {
        long used = 0;
        for (MemoryPoolMXBean pool : pools) {
            for (String part : nameParts) {
                if (pool.getName().contains(part)) {
                    used += pool.getUsage().getUsed();
                    break;
                }
            }
        }
        return used;
    }

    private JSONObject cacheStatistics() {
        JSONObject cache = new JSONObject();
        // Only the total count of cached objects is reported.
        cache.put("total_count", component.mxObjectCache().calculateStatistics().totalCount());
        return cache;
    }
}

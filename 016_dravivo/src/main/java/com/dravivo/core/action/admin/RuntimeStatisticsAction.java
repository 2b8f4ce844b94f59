/*
 * Answers the "runtime_statistics" admin call with one JSON object holding sections for sessions,
 * request handler counts, model entity count, languages, connection bus counters, memory and
 * cache. call builds each section in turn through a private helper that reads from the component,
 * its session manager, the model store or the runtime connector. Nothing is kept between calls, so
 * every response reflects the state at the moment it is built.
 */
package com.dravivo.core.action.admin;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusStatistics;
import com.dravivo.core.session.SessionManager;
import com.dravivo.core.session.UserSession;
import com.dravivo.externalinterface.connector.MxRuntimeConnector;
import com.dravivo.externalinterface.connector.RequestHandlerStatistics;
import com.dravivo.m2ee.api.AdminException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class RuntimeStatisticsAction extends RuntimeAdminAction {
    private final LocalComponent component;
    private final SessionManager sessionManager;

    public RuntimeStatisticsAction(MxRuntime runtime, LocalComponent component) {
        super(runtime);
        setName("runtime_statistics");
        setDescription("Runtime Statistics");
        this.component = component;
        // The session manager is looked up once here and reused by every later call.
        sessionManager = component.sessionManager();
    }

    @Override
    public JSONObject call(JSONObject argument) throws AdminException, JSONException {
        JSONObject response = new JSONObject();

        response.put("sessions", getSessionInformation());
        response.put("requests", getRequestInformation());
        response.put("entities", component.store().getModelEntities().size());
        response.put("languages", getLanguageInformation());
        response.put("connectionbus", getConnectionBusInformation());
        response.put("memory", getMemoryInformation());
        response.put("cache", getCacheInformation());

        return response;
    }

    /**
     * Each of the three counts is read in its own try block. A count that throws is reported as
     * the string "NaN", while the other counts and the rest of the response still come through.
     */
    private JSONObject getSessionInformation() {
        JSONObject sessionInformation = new JSONObject();
        
        try {
            sessionInformation.put("named_users", component.core().getNamedUserCount());
        } catch (Exception e) {
            sessionInformation.put("named_users", "NaN");
        }
        
        try {
            sessionInformation.put("named_user_sessions", sessionManager.getConcurrentUserCount(false));
        } catch (Exception e) {
            sessionInformation.put("named_user_sessions", "NaN");
        }
        
        try {
            sessionInformation.put("anonymous_sessions", sessionManager.getConcurrentUserCount(true));
        } catch (Exception e) {
            sessionInformation.put("anonymous_sessions", "NaN");
        }
        
        
        // Groups sessions by user id, collecting user agents. For example, two sessions of user 42
        // give "42": [first agent, second agent], with agents in the order the session set yields
        // them.
        JSONObject userList = new JSONObject();
        for (UserSession session : sessionManager.getSessions()) {
            // The id is turned into a decimal string because JSON object keys must be strings.
            String userId = String.valueOf(session.getUserId().toLong());
            if (userList.has(userId)) {
                userList.getJSONArray(userId).put(session.getUserAgent());
            } else {
                JSONArray currentList = new JSONArray();
                currentList.put(session.getUserAgent());
                userList.put(userId, currentList);
            }
        }
        sessionInformation.put("user_sessions", userList);
        return sessionInformation;
    }

    private JSONArray getRequestInformation() {
        JSONArray requestInformation = new JSONArray();
        MxRuntimeConnector connector = runtime.getConnector();
        // With no connector the section is an empty array rather than being left out of the
        // response.
        if (connector != null) {
            Map<String, RequestHandlerStatistics> stats = connector.getRequestStatistics();
            for (Map.Entry<String, RequestHandlerStatistics> entry : stats.entrySet()) {
                JSONObject request = new JSONObject();
                request.put("name", entry.getKey());
                RequestHandlerStatistics value = entry.getValue();
                // "value" holds the number of requests that handler has served.
                request.put("value", value.getCountOfRequests());
                // Date.getTime gives the last request time as milliseconds since the epoch.
                request.put("last_request_timestamp", value.getLastRequestDate().getTime());
                requestInformation.put(request);
            }
        }
        return requestInformation;
    }

    private JSONArray getLanguageInformation() {
        JSONArray languages = new JSONArray();
        for (String lang : runtime.getModelProjectStore().getLanguages().keySet()) {
            languages.put(lang);
        }
        return languages;
    }

    private JSONObject getConnectionBusInformation() {
        ConnectionBusStatistics connstat = component.connectionBus().getStatistics();
        JSONObject connbusStats = new JSONObject();
        connbusStats.put("select", connstat.getSelectCount());
        connbusStats.put("insert", connstat.getInsertCount());
        connbusStats.put("update", connstat.getUpdateCount());
        connbusStats.put("delete", connstat.getDeleteCount());
        connbusStats.put("transaction", connstat.getTransactionCount());
        return connbusStats;
    }

    private JSONObject getMemoryInformation() {
        return MemoryStatistics.get();
    }

    /**
     * The cache section always reports a total_count of 0.
     */
    private JSONObject getCacheInformation() {
        JSONObject cache = new JSONObject();
        cache.put("total_count", 0);
        return cache;
    }
}

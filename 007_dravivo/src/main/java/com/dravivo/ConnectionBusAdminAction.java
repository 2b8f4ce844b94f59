/*
 * Lists the names of users with sessions in the local component, under the admin action name
 * "get_logged_in_user_names". The total session count is always reported. The optional "limit"
 * parameter caps how many names are returned, and a missing session manager gives an empty answer.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.session.SessionManager;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionBusAdminAction extends RuntimeAdminAction {
    private final LocalComponent localComponent;

    public ConnectionBusAdminAction(LocalComponent lc, MxRuntime runtime) {
        super(runtime);
        this.localComponent = lc;
        this.setName("get_logged_in_user_names");
    }

    @Override
    public JSONObject executeAction(JSONObject params) throws AdminException, JSONException {
        // -1 is the default when the caller sends no limit.
        int limit = params.optInt("limit", -1);
        JSONObject result = new JSONObject();
        SessionManager sm = this.localComponent.sessionManager();
        // Without a session manager the action still answers with a zero count and an empty user
        // array instead of failing.
        if (sm == null) {
            result.put("count", 0);
            result.put("users", new JSONArray());
        } else {
            Collection<ISession> sessions = sm.getSessions();
            int count = sessions.size();
            result.put("count", count);
            // A limit of -1 means all sessions
            if (limit == -1 || limit > count) {
                // Example: with 5 sessions, a limit of 3 returns three names with count 5, while a
                // limit of 10 or -1 returns all five. A limit of 0, or any other negative value,
                // returns no names.
                limit = count;
            }

            List<String> users = Lists.newArrayList();
            Iterator iter = sessions.iterator();

            // Names follow the iteration order of the session collection, so that order decides
            // which sessions fill a limited answer.
            for(int i = 0; i < limit; ++i) {
                ISession session = (ISession)iter.next();
                users.add(session.getUser().getName());
            }

            result.put("users", users);
        }

        result.toString();
        return result;
    }
}

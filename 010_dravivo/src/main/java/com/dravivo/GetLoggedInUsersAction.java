/*
 * Admin action "get_logged_in_user_names" that reports how many sessions the component's session
 * manager holds, plus the user names of at most limit of them. When there is no session manager,
 * it answers with count 0 and an empty users array.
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

public class GetLoggedInUsersAction extends BaseAdminAction {
    private final LocalComponent component;

    public GetLoggedInUsersAction(LocalComponent component, MxRuntime runtime) {
        super(runtime);
        this.component = component;
        this.setName("get_logged_in_user_names");
    }

    @Override
    public JSONObject run(JSONObject params) throws AdminException, JSONException {
        // A missing "limit" defaults to -1, which means all sessions.
        int limit = params.optInt("limit", -1);

        JSONObject result = new JSONObject();
        SessionManager sessionManager = component.sessionManager();

        if (sessionManager == null) {
            result.put("count", 0);
            result.put("users", new JSONArray());
            return result;
        }
        Collection<? extends ISession> sessions = sessionManager.getSessions();
        // The count comes from a second getSessions call, so it may not match the collection being
        // iterated. The loop guards against that with hasNext.
        int count = sessionManager.getSessions().size();

        result.put("count", count);

        // Clamps the limit to count. For example, limit 10 with 3 sessions gives 3, and -1 also
        // gives 3. Zero, or a negative other than -1, leaves the loop unrun and the list empty.
        if (limit == -1 || limit > count) {
            limit = count;
        }

        List<String> users = Lists.newArrayList();
        Iterator<? extends ISession> iter = sessions.iterator();

        for (int i = 0; i < limit && iter.hasNext(); i++) {
            // Stops early if the collection shrank below count after it was
            // measured.
            users.add(iter.next().getUser().getName());
        }

        result.put("users", users);
        result.toString();
        return result;
    }
}

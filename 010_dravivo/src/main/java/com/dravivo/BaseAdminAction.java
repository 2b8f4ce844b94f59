/*
 * Base class for admin actions that holds the runtime. Its execute method wraps the subclass's run
 * in a Runner, so run executes under the class loader of the runtime's class, and it hands back
 * run's JSON result.
 */
package com.dravivo;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.util.classloading.Runner;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAdminAction extends AdminAction {
    protected final MxRuntime runtime;

    public BaseAdminAction(MxRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public JSONObject execute(final JSONObject params) throws AdminException, JSONException {
        // The Runner's execute calls invoke, which calls the enclosing action's run with the same
        // params. The Object returned by runUsingClassLoaderOf is then cast back to JSONObject.
        return (JSONObject) new Runner() {
            protected JSONObject invoke() throws Exception {
                return BaseAdminAction.this.run(params);
            }

            @Override
            protected Object execute() throws Exception {
                return invoke();
            }
        }.runUsingClassLoaderOf(runtime.getClass());
    }

    /**
     * Each action implements its work here. Reaching it through execute is what applies the class
     * loader switch.
     */
    public abstract JSONObject run(JSONObject params) throws AdminException, JSONException;
}

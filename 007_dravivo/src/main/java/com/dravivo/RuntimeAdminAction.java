/*
 * Base for the admin actions in this package. It keeps the runtime for subclasses, and its execute
 * hands the subclass's executeAction to a Runner, which invokes it under the runtime class's
 * loader.
 */
package com.dravivo;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.util.classloading.Runner;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RuntimeAdminAction extends AdminAction {
    protected final MxRuntime runtime;

    public RuntimeAdminAction(MxRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * The params are captured by the anonymous Runner, and the Runner's result is cast back to a
     * JSONObject.
     */
    public JSONObject execute(final JSONObject params) throws AdminException, JSONException {
        // Run the action with the class loader that loaded the runtime
        Runner<JSONObject> fnRunner = new Runner<JSONObject>() {
            @Override
            protected JSONObject execute() throws Exception {
                return this.runAction();
            }

            protected JSONObject runAction() throws Exception {
                return RuntimeAdminAction.this.executeAction(params);
            }
        };
        return (JSONObject)fnRunner.runUsingClassLoaderOf(this.runtime.getClass());
    }

    /**
     * Subclasses implement the action itself here, and callers go through execute so the loader
     * switch applies.
     */
    public abstract JSONObject executeAction(JSONObject params) throws AdminException, JSONException;
}

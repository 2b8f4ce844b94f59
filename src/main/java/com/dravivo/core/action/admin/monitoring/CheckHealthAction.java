/*
 * Admin action "check_health" that runs the model's health check microflow in a system context and
 * reports the outcome under "health". It reports "unknown" when no microflow is configured. It
 * reports "healthy" when the microflow returns null or an empty string. A non-empty string or a
 * CoreException reports "sick" with a "diagnosis".
 */
package com.dravivo.core.action.admin.monitoring;

import com.dravivo.core.action.admin.RuntimeAdminAction;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.CoreException;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckHealthAction extends RuntimeAdminAction {

    private final LocalComponent component;

    private static final int INVALID_STATE = 2;

    public CheckHealthAction(LocalComponent component, MxRuntime runtime) {
        super(runtime);
        this.component = component;
        this.setName("check_health");
    }

    @Override
    public JSONObject call(JSONObject parameters) throws AdminException, JSONException {
        // Equality is required here, not the ordinal comparison other admin actions use, so every
        // state other than RUNNING is refused with code 2.
        if (runtime.getStatus() != IMxRuntime.RuntimeState.RUNNING) {
            throw new AdminException (
                "Runtime should have state running, before health check can be executed.",
                INVALID_STATE
            );
        }

        String healthCheckMicroflow = this.component.store().getSettings().getModelSettings().getHealthCheckMicroflow();
        JSONObject result = new JSONObject();

        if (healthCheckMicroflow == null ||healthCheckMicroflow.isEmpty() ) {
            result.put("health", "unknown");
        } else {
            try {
                Object diagnosis = this.component.core().execute(this.component.core().createSystemContext(), healthCheckMicroflow);
                // The microflow must return a String or null: any other result fails the cast. An
                // empty string counts as healthy.
                if (diagnosis != null && !((String)diagnosis).isEmpty()) {
                    result.put("health", "sick");
                    result.put("diagnosis", diagnosis);
                } else {
                    result.put("health", "healthy");
                }
            } catch (CoreException ex) {
                StringBuilder sb = new StringBuilder();
                sb.append("Exception occurred during health microflow execution. Message: ").append(ex.getMessage());
                Throwable t = ex.getCause();
                // The whole cause chain is appended. An exception with message "A" caused by one
                // with message "B" gives "...Message: A, caused by: B".
                while (t != null) {
                    sb.append(", caused by: ").append(t.getMessage());
                    t = t.getCause();
                }
                result.put("health", "sick");
                result.put("diagnosis", sb.toString());
            }
        }
        return result;
    }

}

/*
 * Runs the configured health-check microflow and reports the outcome as JSON. The result is
 * "unknown" when no microflow is configured, "healthy" when the microflow returns null or an empty
 * string, and "sick" with a diagnosis when it returns text or throws a CoreException. The runtime
 * must be RUNNING first.
 */
package com.dravivo;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.systemwideinterfaces.core.IContext;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckHealthAction extends AdminAction {

    private final LocalComponent component;
    /**
     * Error code passed to AdminException when the runtime is not RUNNING.
     */
    private static final int NOT_RUNNING_ERROR_CODE = 2;

    public CheckHealthAction(final LocalComponent component, MxRuntime runtime) {
        super(runtime);
        this.component = component;
        setName("check_health");
    }

    @Override
    public JSONObject execute(JSONObject params) throws AdminException,
            JSONException {
        // Exact comparison: every state other than RUNNING is refused, including states declared
        // after it.
        if (runtime.getStatus() != IMxRuntime.RuntimeState.RUNNING) {
            throw new AdminException(
                    "Runtime should have state running, before health check can be executed.",
                    NOT_RUNNING_ERROR_CODE);
        }

        String healthCheckMF = component.store().getSettings().getHealthCheckMicroflow();
        JSONObject jsonResult = new JSONObject();

        if (healthCheckMF == null || healthCheckMF.isEmpty()) {
            jsonResult.put("health", "unknown");
            return jsonResult;
        }

        try
        {
            IContext sysContext = component.core().createSystemContext();
            // The microflow runs in a fresh system context, and its result must be a String or
            // null; any non-empty text becomes the diagnosis.
            String diagnostics = (String)component.core().execute(sysContext, healthCheckMF);

            if (diagnostics != null && !diagnostics.isEmpty()) {
                jsonResult.put("health", "sick");
                jsonResult.put("diagnosis", diagnostics);
            } else {
                jsonResult.put("health", "healthy");
            }
        }
        catch (CoreException e)
        {
            StringBuilder diagnosisResult = new StringBuilder("Exception occurred during health microflow execution. Message: ")
                    .append(e.getMessage());
            // Walks the whole cause chain; for example, message "A" with cause "B" gives
            // "Exception occurred during health microflow execution. Message: A, caused by: B".
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause())
                diagnosisResult.append(", caused by: ").append(cause.getMessage());
            jsonResult.put("health", "sick");
            jsonResult.put("diagnosis", diagnosisResult.toString());
        }
        return jsonResult;
    }
}

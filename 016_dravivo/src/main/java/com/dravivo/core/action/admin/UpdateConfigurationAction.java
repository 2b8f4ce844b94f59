/*
 * Admin action that takes a JSON object of configuration settings and converts it to a map. It
 * waits a bounded time for the registry to recognise every key, then publishes the map as a
 * config-updated event. Afterwards it sets the registry's base path from the runtime configuration
 * and returns an empty JSON object. Keys still unknown after the wait are logged as warnings but
 * are published anyway.
 */
package com.dravivo.core.action.admin;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.conf.JSONConverter$;
import com.dravivo.core.event.EventConstants;
import com.dravivo.configuration.ConfigurationRegistry;
import com.dravivo.m2ee.api.AdminException;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class UpdateConfigurationAction extends RuntimeAdminAction {
    private final EventAdmin eventAdmin;
    private final ConfigurationRegistry configRegistry;

    public UpdateConfigurationAction(MxRuntime runtime, ConfigurationRegistry configRegistry, EventAdmin eventAdmin) {
        super(runtime);
        this.configRegistry = configRegistry;
        setName("update_configuration");
        this.eventAdmin = eventAdmin;
    }

    @Override
    public JSONObject call(JSONObject argument) throws AdminException, JSONException {
        Map<String, Object> config = JSONConverter$.MODULE$.convertToMap(argument);
        // Runs before the event is sent, so keys registered late by other modules get up to the
        // full wait to appear.
        checkAndRetryConfig(config);
        Map<String, Map<String, Object>> event = Collections.singletonMap(EventConstants.Config(), config);
        eventAdmin.sendEvent(new Event(EventConstants.ConfigUpdatedTopic(), event));
        // EventAdmin.sendEvent is synchronous, so the base path is read only after every handler
        // of the event has returned.
        configRegistry.setBasePath(runtime.getConfiguration().getBasePath());
        return new JSONObject();
    }

    private final static int CONFIGURATION_WAIT_TOTAL_TIME = 30 * 1000;
    private final static int CONFIGURATION_WAIT_SLEEP_TIME = 300;
    /**
     * 30000 / 300 = 100 polls, so at most about 30 seconds of sleeping in total.
     */
    private final static int RETRIES = CONFIGURATION_WAIT_TOTAL_TIME / CONFIGURATION_WAIT_SLEEP_TIME;

    private void checkAndRetryConfig(Map<String, Object> config) {
        int retryAttempt = 0;
        Map<String, Object> unknownConfig = unknownConfig(config);
        // Stops as soon as every key is known or after 100 retries; an empty config never enters
        // the loop.
        while (!unknownConfig.isEmpty() && retryAttempt < RETRIES) {
            try {
                Thread.sleep(CONFIGURATION_WAIT_SLEEP_TIME);
                unknownConfig = unknownConfig(config);
                ++retryAttempt;
            } catch (InterruptedException e) {
                // An interrupt aborts the whole action with an unchecked exception before any
                // event is sent.
                throw new RuntimeException("Failure while waiting for Configuration to be loaded", e);
            }
        }
        // Unknown keys are only reported; they stay in the map that is published.
        if (!unknownConfig.isEmpty()) {
            runtime.getLogger("Configuration")
                   .warn("Found unknown configuration settings. This is either due to misconfiguration or the module responsible for the setting did not come online.");
            for (String key : unknownConfig.keySet()) {
                runtime.getLogger("Configuration")
                       .warn("Unknown configuration setting '" + key + "' with value '" + config.get(key) + "'");
            }
        }
    }

    /**
     * Builds a new map of the keys the registry does not know, with their values; {a:1, b:2} with
     * only a registered gives {b:2}.
     */
    private Map<String, Object> unknownConfig(Map<String, Object> config) {
        Map<String, Object> unknownConfig = new HashMap<String, Object>();
        for (String k : config.keySet()) {
            if (!configRegistry.containsConfigurationParam(k))
                unknownConfig.put(k, config.get(k));
        }
        return unknownConfig;
    }
}

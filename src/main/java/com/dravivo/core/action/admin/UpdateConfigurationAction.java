package com.dravivo.core.action.admin;

import com.dravivo.configuration.ConfigurationRegistry;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.event.EventConstants;
import com.dravivo.m2ee.api.AdminException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Publishes the new configuration as an event through the {@link EventAdmin}.
 */
public class UpdateConfigurationAction extends RuntimeAdminAction
{
	private final EventAdmin eventAdmin;
	private final ConfigurationRegistry configRegistry;

	private static final int CONFIGURATION_WAIT_TOTAL_TIME = 30_000;
	private static final int CONFIGURATION_WAIT_SLEEP_TIME = 300;
	/**
	 * One hundred polls of 300 ms make a wait of up to 30 seconds (30_000 / 300 = 100).
	 */
	private static final int RETRIES = CONFIGURATION_WAIT_TOTAL_TIME / CONFIGURATION_WAIT_SLEEP_TIME;

	public UpdateConfigurationAction(final MxRuntime runtime, final ConfigurationRegistry configRegistry, final EventAdmin eventAdmin)
	{
		super(runtime);
		this.configRegistry = configRegistry;
		this.setName("update_configuration");
		this.eventAdmin = eventAdmin;
	}

	@Override
	public JSONObject call(final JSONObject params) throws AdminException, JSONException
	{
		// Values are copied as the JSON library returns them, so nested objects stay JSONObject or
		// JSONArray.
		Map<String, Object> config = convertToMap(params);

		// Wait for a set time until every setting is known to the configuration registry.
		this.checkAndRetryConfig(config);

		// Publish the required config param via EventAdmin
		Map<String, Object> props = new HashMap<>();
		props.put(EventConstants.Config(), config);
		// sendEvent delivers to the handlers synchronously, so the empty response goes back only
		// after they have run. The settings that are still unknown are published too; they only
		// produce warnings.
		this.eventAdmin.sendEvent(new Event(EventConstants.ConfigUpdatedTopic(), props));

		return new JSONObject();
	}

	/**
	 * Check for config keys that are set but not known to the configuration registry.
	 */
	private void checkAndRetryConfig(Map<String, Object> config)
	{
		// Checks once before any sleep, so when every key is already known the method returns at
		// once.
		int retries = 0;
		Map<String, Object> unknown = this.unknownConfig(config);

		while (!unknown.isEmpty() && retries < RETRIES)
		{
			try
			{
				// The unknown set is recomputed after each sleep, so settings registered late drop
				// out of it.
				Thread.sleep(CONFIGURATION_WAIT_SLEEP_TIME);
				unknown = this.unknownConfig(config);
				retries++;
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the wait and fails the whole call; the configuration event is
				// then never sent.
				throw new RuntimeException("Failure while waiting for Configuration to be loaded", e);
			}
		}

		// Print warning with unknown configuration params
		if (!unknown.isEmpty())
		{
			this.runtime.getLogger("Configuration").warn("Found unknown configuration settings. This is either due to misconfiguration or the module responsible for the setting did not come online.");
			for (String key : unknown.keySet())
			{
				this.runtime.getLogger("Configuration").warn("Unknown configuration setting '" + key + "' with value '" + config.get(key) + "'");
			}
		}
	}

	/**
	 * Returns a map with the configuration params whose keys are not known to the configuration registry.
	 */
	private Map<String, Object> unknownConfig(Map<String, Object> configuration)
	{
		Map<String, Object> unknownConfig = new HashMap<>();
		for (String configParam : configuration.keySet())
		{
			// The registry is asked on every call, so the result reflects what has registered up
			// to that moment.
			if (!this.configRegistry.containsConfigurationParam(configParam))
			{
				unknownConfig.put(configParam, configuration.get(configParam));
			}
		}
		return unknownConfig;
	}

	private Map<String,Object> convertToMap(final JSONObject params)
	{
		Map<String, Object> map = new HashMap<>();
		for (Iterator<String> iterator = params.keys(); iterator.hasNext();)
		{
			String key = iterator.next();
			map.put(key, params.get(key));
		}
		return map;
	}
}

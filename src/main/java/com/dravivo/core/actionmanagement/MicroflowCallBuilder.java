package com.dravivo.core.actionmanagement;

import java.time.Duration;
import java.util.Map;

/**
 * Builder for microflow calls; parameters are set by name.
 */
public interface MicroflowCallBuilder extends ActionCallBuilder {
	/**
	 * Adds a parameter to the action call
	 * 
	 * @param paramName The name of the parameter
	 * @param value The value of the parameter
	 * @return the builder
	 */
	MicroflowCallBuilder withParam(String paramName, Object value);

	/**
	 * Adds multiple parameters to the action call using a map
	 * 
	 * @param params A Map that represents the parameters, where the key is the parameter name and the value the parameter value
	 * @return the builder
	 */
	default MicroflowCallBuilder withParams(Map<String, Object> params) {
		// Each withParam result is kept and chained, so implementations may return a new builder
		// rather than this one.
		MicroflowCallBuilder actionCallBuilder = this;
		// An empty map returns this builder unchanged; a later duplicate name goes through
		// withParam again.
		for (String paramName : params.keySet()) {
			actionCallBuilder = actionCallBuilder.withParam(paramName, params.get(paramName));
		}
		return actionCallBuilder;
	}

	/**
	 * Specifies if you want to run the microflow in a transaction.
	 * 
	 * @param inTransaction whether to run the microflow in a transaction
	 * @return the builder
	 */
	MicroflowCallBuilder inTransaction(boolean inTransaction);

	/**
	 * @see ActionCallBuilder#withRetry(int, Duration)
	 */
	@Override
	MicroflowCallBuilder withRetry(int maxRetries, Duration initialRetryTimeout);

	/**
	 * @see ActionCallBuilder#withExponentialRetry(int, Duration)
	 */
	@Override
	MicroflowCallBuilder withExponentialRetry(int maxRetries, Duration initialRetryTimeout);

	/**
	 * @see ActionCallBuilder#withExponentialRetry(int, Duration, Duration)
	 */
	@Override
	MicroflowCallBuilder withExponentialRetry(int maxRetries, Duration initialRetryTimeout, Duration maxRetryTimeout);

}

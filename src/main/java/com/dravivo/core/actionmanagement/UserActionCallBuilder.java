package com.dravivo.core.actionmanagement;

import java.time.Duration;

/**
 * Builder for user action calls; parameters are passed positionally rather than by name.
 */
public interface UserActionCallBuilder extends ActionCallBuilder {
	/**
	 * Function to add multiple parameters to the action call
	 * 
	 * @param params The parameters
	 * @return the builder
	 */
	UserActionCallBuilder withParams(Object... params);

	/**
	 * @see ActionCallBuilder#withRetry(int, Duration)
	 */
	@Override
	UserActionCallBuilder withRetry(int maxRetries, Duration initialRetryTimeout);

	/**
	 * @see ActionCallBuilder#withExponentialRetry(int, Duration)
	 */
	@Override
	UserActionCallBuilder withExponentialRetry(int maxRetries, Duration initialRetryTimeout);

	/**
	 * @see ActionCallBuilder#withExponentialRetry(int, Duration, Duration)
	 */
	@Override
	UserActionCallBuilder withExponentialRetry(int maxRetries, Duration initialRetryTimeout, Duration maxRetryTimeout);
}

package com.dravivo.core.actionmanagement;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.time.Duration;
import java.util.Date;

/**
 * Fluent builder for running an action now, in the background, or with retries; the withRetry
 * methods return a builder for chaining.
 */
public interface ActionCallBuilder {
	/**
	 * Returns the result of the current action
	 * 
	 * @param context The context that you want to use as the basis in which to perform the action
	 * @param <R>     The return type of the action
	 * @return The result of the action
	 */
	<R> R execute(IContext context);

	/**
	 * Specifies how to execute the action in the background and returns immediately
	 * 
	 * @param context The context that you want to use as the basis in which to perform the action
	 * @param scheduledEventName The name under which the action is scheduled
	 */
	void executeInBackground(IContext context, String scheduledEventName);

	/**
	 * Specifies how to execute the action in the background and returns immediately
	 * The action will only be executed after the start date.
	 * 
	 * @param context The context that you want to use as the basis in which to perform the action
	 * @param startOn Specify the date on which the execution should start running
	 */
	void executeInBackground(IContext context, String scheduledEventName, Date startOn);

	/**
	 * Specifies how many times the user wants to retry the action if it fails.
	 * 
	 * @param maxRetries The maximum number of retries
	 * @param retryTimeout The time the system should wait before reexecuting
     */
	ActionCallBuilder withRetry(int maxRetries, Duration retryTimeout);

	/**
	 * Specifies how many times the user wants to retry the action if it fails. The action is reexecuted after the initial retryTimeout and exponentially
	 * increases the timeout after every run.
	 * 
	 * @param maxRetries The maximum number of retries
	 * @param initialRetryTimeout The initial timeout before the first retry
     */
	ActionCallBuilder withExponentialRetry(int maxRetries, Duration initialRetryTimeout);

	/**
	 * Specifies how many times the user wants to retry the action if it fails. The action is reexecuted after the initial retryTimeout and exponentially
	 * increases the timeout after every run.
	 * 
	 * @param maxRetries The maximum number of retries
	 * @param initialRetryTimeout The initial timeout before the first retry
	 * @param maxRetryTimeout the timeout cannot be greater than the maxRetryTimeout
     */
	ActionCallBuilder withExponentialRetry(int maxRetries, Duration initialRetryTimeout, Duration maxRetryTimeout);
}

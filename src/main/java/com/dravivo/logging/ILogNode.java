package com.dravivo.logging;

import java.util.Map;

public interface ILogNode {

	/**
	 * Returns the name of this log node
	 * 
	 * @return the name of this log node
	 */
	String name();

	/**
	 * Lets callers skip building costly debug or trace messages that no subscriber would receive.
	 */
	boolean isDebugEnabled();
	boolean isTraceEnabled();

	/**
	 * Each level method below takes a message, a cause, or both; either may be left out by
	 * choosing the shorter overload.
	 */
	void log(LogLevel level, Object message, Throwable cause);
	void log(LogLevel level, Object message);
	void log(LogLevel level, Throwable cause);
	
	void critical(Object message, Throwable cause);
	void critical(Object message);
	void critical(Throwable cause);
	
	void error(Object message, Throwable cause);
	void error(Object message);
	void error(Throwable cause);
	
	void warn(Object message, Throwable cause);
	void warn(Object message);
	void warn(Throwable cause);
	
	void info(Object message, Throwable cause);
	void info(Object message);
	void info(Throwable cause);
	
	void debug(Object message, Throwable cause);
	void debug(Object message);
	void debug(Throwable cause);
	
	void trace(Object message, Throwable cause);
	void trace(Object message);
	void trace(Throwable cause);
		
	/**
	 * Subscribe a subscriber to this log at the given level.
	 */
	void subscribe(LogSubscriber subscriber, LogLevel level);

	/**
	 * Unsubscribe the specified subscriber
	 */
	void unsubscribe(LogSubscriber subscriber);


	/**
	 * Unsubscribe all subscribers
	 */
	void unsubscribe();


	/**
	 * @return a map of current subscribers and their subscription
	 *         levels
	 */
	Map<LogSubscriber, LogLevel> getSubscribers();
}

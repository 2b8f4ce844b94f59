package com.dravivo.logging;

import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LogSubscriber extends Observable {
	
	private final String name;
	private LogLevel autoSubscribeLevel;
	private final Map<ILogNode, LogLevel> subscriptions = new ConcurrentHashMap<ILogNode, LogLevel>();
	
	public LogSubscriber(String name, LogLevel autoSubscribeLevel) {
		if ( name == null || name.isEmpty() )
			throw new RuntimeException("LogSubscriber name cannot be empty");
		
		this.name = name;
		this.autoSubscribeLevel = autoSubscribeLevel;
		
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return "";
	}

	
	/**
	 * This method is called for every log message that passes this subscriber
	 */
	abstract public void processMessage(LogMessage logMessage);	
	
	public LogLevel getAutoSubscribeLevel() {
		return autoSubscribeLevel;
	}
	
	public void setAutoSubscribeLevel(LogLevel autoSubscribeLevel) {
		this.autoSubscribeLevel = autoSubscribeLevel;
	}
	
	/**
	 * Subscribe this subscriber to a log node at the given level;
	 * LogLevel.NONE removes the subscription.
	 */
	public void subscribe(ILogNode node, LogLevel level) {
		// NONE is never stored, so every entry in the map is a real subscription.
		if ( LogLevel.NONE.equals(level) )
			subscriptions.remove(node);
		else
			subscriptions.put(node, level);
	}
	
	/**
	 * Unsubscribe from a certain log
	 */
	public void unsubscribe(ILogNode node) {
		subscribe(node, LogLevel.NONE);
	} 
	
	
	/**
	 * Unsubscribe from all logs
	 */
	public void unsubscribe() {
		// Removing while iterating is allowed here because the map is a ConcurrentHashMap, whose
		// key view does not throw on concurrent change.
		for(ILogNode node : subscriptions.keySet())
			subscribe(node, LogLevel.NONE);
	}
	
	/**
	 * Called before disposing the subscriber
	 */
	public void destroy() {
		unsubscribe();
	}
	
	/**
	 * Returns the live map, so callers see later subscription changes and can alter it directly.
	 */
	public Map<ILogNode, LogLevel> getSubscriptions() {
		return subscriptions;
	}
	
}

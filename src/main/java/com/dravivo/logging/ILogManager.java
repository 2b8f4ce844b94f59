package com.dravivo.logging;

/**
 * Hands out the log nodes of the runtime and passes log subscribers on to them.
 */
public interface ILogManager {

	/**
	 * Returns the log node with the given name, creating it when it does not exist yet.
	 */
	ILogNode getLogNode(String name);

	/**
	 * Registers the subscriber; it receives the messages of the log nodes at its auto-subscribe
	 * level.
	 */
	void registerLogSubscriber(LogSubscriber subscriber);

}

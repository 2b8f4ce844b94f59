package com.dravivo.modules.microflowengine.debugger;

/**
 * The microflow debugger of a component, switched on and off by the enable_debugger and
 * disable_debugger admin actions.
 */
public interface Debugger {

	/**
	 * Enables debugging; a debugging client has to present the given password.
	 */
	void enable(String password);

	void disable();

	boolean isEnabled();

	boolean isClientConnected();

	int getNumberOfPausedMicroflows();

	/**
	 * Called when the runtime shuts down; leaves the debugger disabled.
	 */
	void shutdown();
}

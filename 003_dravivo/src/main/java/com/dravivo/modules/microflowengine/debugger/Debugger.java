package com.dravivo.modules.microflowengine.debugger;

import com.dravivo.modules.microflowengine.microflow.Microflow;

/**
 * The microflow debugger of one component. While it is enabled, a microflow stops at a
 * breakpoint, or at every step when it is stepping, until the debugger lets it go on.
 */
public interface Debugger {

	/**
	 * Enables debugging; a debugger client has to present the password.
	 */
	void enable(String password);

	/**
	 * Disables debugging and lets every paused microflow go on.
	 */
	void disable();

	boolean isEnabled();

	boolean isClientConnected();

	int getNumberOfPausedMicroflows();

	/**
	 * Disables the debugger when the runtime stops or runs low on resources.
	 */
	void shutdown();

	/**
	 * Blocks the thread of the microflow until the debugger lets it go on.
	 */
	void pause(Microflow microflow);
}

package com.dravivo.modules.microflowengine.debugger.internal;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.log.LogManagerConstants;
import com.dravivo.logging.ILogNode;
import com.dravivo.modules.microflowengine.MicroflowEngineModule;
import com.dravivo.modules.microflowengine.debugger.Debugger;

/**
 * Keeps the debugger state of one component. The microflow engine of this runtime has no pause
 * points, so no client connects and no microflow is ever paused.
 */
public class DebuggerImpl implements Debugger {

	private final LocalComponent component;
	private final MicroflowEngineModule microflowEngine;
	private final ILogNode logger;
	/**
	 * The password a client has to present; null while the debugger is disabled.
	 */
	private volatile String password;
	private volatile boolean clientConnected;

	public DebuggerImpl(LocalComponent component, MicroflowEngineModule microflowEngine) {
		this.component = component;
		this.microflowEngine = microflowEngine;
		this.logger = component.runtime().getLogger(LogManagerConstants.MICROFLOW_DEBUGGER);
	}

	@Override
	public synchronized void enable(String password) {
		if (password == null || password.isEmpty())
			throw new IllegalArgumentException("Password should not be empty");
		this.password = password;
		logger.info("Microflow debugger enabled.");
	}

	@Override
	public synchronized void disable() {
		if (password != null)
			logger.info("Microflow debugger disabled.");
		this.password = null;
		this.clientConnected = false;
	}

	@Override
	public boolean isEnabled() {
		return password != null;
	}

	@Override
	public boolean isClientConnected() {
		return clientConnected;
	}

	@Override
	public int getNumberOfPausedMicroflows() {
		return 0;
	}

	@Override
	public void shutdown() {
		disable();
	}
}

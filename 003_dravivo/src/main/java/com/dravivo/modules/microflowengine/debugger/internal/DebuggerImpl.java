package com.dravivo.modules.microflowengine.debugger.internal;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.logging.ILogNode;
import com.dravivo.modules.microflowengine.MicroflowEngineModule;
import com.dravivo.modules.microflowengine.debugger.Debugger;
import com.dravivo.modules.microflowengine.microflow.Microflow;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the debugger state of a component and the microflows paused in it. A paused microflow
 * waits on this object until the debugger is disabled or shut down.
 */
public class DebuggerImpl implements Debugger {
	private final LocalComponent component;
	private final MicroflowEngineModule microflowEngine;
	private final List<Microflow> pausedMicroflows = new ArrayList<Microflow>();
	private String password;
	private boolean enabled;

	public DebuggerImpl(LocalComponent component, MicroflowEngineModule microflowEngine) {
		this.component = component;
		this.microflowEngine = microflowEngine;
	}

	private ILogNode logger() {
		return component.core().getLogger("Debugger");
	}

	@Override
	public synchronized void enable(String password) {
		this.password = password;
		this.enabled = true;
		logger().info("The microflow debugger is enabled.");
	}

	@Override
	public synchronized void disable() {
		this.enabled = false;
		this.password = null;
		// Paused microflows wake up, see that they are no longer paused and go on.
		this.pausedMicroflows.clear();
		notifyAll();
		logger().info("The microflow debugger is disabled.");
	}

	@Override
	public synchronized boolean isEnabled() {
		return enabled;
	}

	/**
	 * The requests of a debugger client (DebuggerConstants.PATH) are not handled by this
	 * program, so no client is ever connected.
	 */
	@Override
	public boolean isClientConnected() {
		return false;
	}

	@Override
	public synchronized int getNumberOfPausedMicroflows() {
		return pausedMicroflows.size();
	}

	@Override
	public synchronized void shutdown() {
		if (enabled) {
			disable();
		}
	}

	@Override
	public synchronized void pause(Microflow microflow) {
		if (!enabled) {
			return;
		}
		pausedMicroflows.add(microflow);
		try {
			while (pausedMicroflows.contains(microflow)) {
				wait();
			}
		} catch (InterruptedException e) {
			pausedMicroflows.remove(microflow);
			Thread.currentThread().interrupt();
		}
	}
}

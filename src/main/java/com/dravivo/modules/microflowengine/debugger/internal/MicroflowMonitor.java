package com.dravivo.modules.microflowengine.debugger.internal;

import com.dravivo.core.action.Context;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.debugger.Debugger;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl;
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowObject;

import java.util.Stack;

/**
 * Watches one microflow execution for the debugger; nested microflows share the monitor of the
 * microflow that called them. Before each step it pauses the microflow that runs it when a
 * debugger client is connected and the microflow is stepping or the step's action has a
 * breakpoint whose condition holds. The microflow goes on once the client disconnects or the
 * debugger is disabled.
 */
public class MicroflowMonitor {
	private static final long PAUSE_CHECK_INTERVAL_MS = 100;

	private final LocalComponent component;
	private final Context context;

	public MicroflowMonitor(LocalComponent component, Context context) {
		this.component = component;
		this.context = context;
	}

	public void handleExecution() {
		Debugger debugger = component.debugger();
		if (!isDebugging(debugger)) {
			return;
		}
		Microflow microflow = findExecutingMicroflow();
		if (microflow != null && shouldPause(microflow)) {
			try {
				while (isDebugging(debugger)) {
					Thread.sleep(PAUSE_CHECK_INTERVAL_MS);
				}
			} catch (InterruptedException e) {
				// An interrupted microflow (interrupt_request) goes on and meets the interrupt
				// at its next blocking call.
				Thread.currentThread().interrupt();
			}
		}
	}

	private boolean isDebugging(Debugger debugger) {
		return debugger.isEnabled() && debugger.isClientConnected();
	}

	/**
	 * The nearest microflow on the action stack is the one about to take its next step.
	 */
	private Microflow findExecutingMicroflow() {
		Stack<CoreAction<?>> actionStack = context.getActionStack();
		for (int i = actionStack.size() - 1; i >= 0; --i) {
			CoreAction<?> action = actionStack.get(i);
			if (action instanceof Microflow) {
				return (Microflow) action;
			}
		}
		return null;
	}

	private boolean shouldPause(Microflow microflow) {
		if (microflow instanceof MicroflowImpl && ((MicroflowImpl) microflow).getExecutionMode() == ExecutionMode.STEP) {
			return true;
		}
		MicroflowObject microflowObject = microflow.getCurrentlyExecutingMicroflowObject();
		MicroflowAction action = microflowObject == null ? null : microflowObject.getMicroflowAction();
		if (action == null || !action.isBreakpoint()) {
			return false;
		}
		// A breakpoint without a condition always holds; a condition has to evaluate to true.
		MxExpression condition = action.getBreakpointCondition();
		return condition == null || Boolean.TRUE.equals(condition.evaluate(microflow.getContext(), microflow.getScopeVariables()));
	}
}

/*
 * Represents one node of a runtime microflow graph: an optional MicroflowAction plus lists of
 * incoming and outgoing Flow objects, which the structure factory wires up after construction
 * through the setters. execute runs the action and interprets its result or exception against the
 * action's error handling type. It then returns the destination of the first matching outgoing
 * flow, so a caller can step from node to node until null comes back. Only EndEvent and BreakEvent
 * nodes may end that walk without a matching flow; any other node throws.
 */
package com.dravivo.modules.microflowengine.microflow.impl;

import com.dravivo.model.microflows.ModelErrorHandlingType;
import com.dravivo.modules.microflowengine.MicroflowUtil;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.actions.other.GatewayAction;
import com.dravivo.modules.microflowengine.actions.other.NestedLoopedMicroflowAction;
import com.dravivo.modules.microflowengine.microflow.CustomReturnType;
import com.dravivo.modules.microflowengine.microflow.Error_CustomRollbacked;
import com.dravivo.modules.microflowengine.microflow.Error_NotRollbacked;
import com.dravivo.modules.microflowengine.microflow.Error_Rollbacked;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class MicroflowObject {
	private List<Flow> incomingFlows;
	private List<Flow> outgoingFlows;
	private MicroflowAction microflowAction;

	/**
	 * Null for the synthetic start and end events that the structure factory creates.
	 */
	private final UUID id;

	public MicroflowObject(final List<Flow> incomingFlows, final List<Flow> outgoingFlows,
			final UUID id) {
		this.incomingFlows = incomingFlows;
		this.outgoingFlows = outgoingFlows;
		this.id = id;
	}

	/**
	 * Executes the action and returns the next microflow object
	 *
	 * @return Next microflow object to be executed. null if finished.
	 */
	public MicroflowObject execute(final MicroflowImpl microflowImpl) {
		// Objects without an action, such as start events, just follow their normal outgoing
		// flow.
		if (microflowAction == null) {
			// The normal flow is chosen here, not the error handler flow, because nothing ran that
			// could fail.
			return findNextMicroflowObject(microflowImpl, false);
		}
		// Stays null when the action fails under ROLLBACK handling, so the walk stops at this
		// node.
		MicroflowObject next = null;

		Object returnValue;
		try {
			returnValue = microflowAction.execute(microflowImpl);
			next = processReturnValueAndFindNextMicroflowObject(microflowImpl,
					microflowAction, returnValue);
		} catch (final Exception e) {
			// ROLLBACK and CUSTOM both undo the transaction, while CUSTOMWITHOUTROLLBACK and the
			// other types keep the work done so far.
			final boolean mustRollback = microflowAction
					.getErrorHandlingType() == ModelErrorHandlingType.ROLLBACK
					|| microflowAction.getErrorHandlingType() == ModelErrorHandlingType.CUSTOM;
			if (mustRollback) {
				microflowImpl.getContext().rollbackTransAction();
			}

			boolean errorHandlerflow = false;
			// Every type except ROLLBACK still picks a successor. CUSTOM and CUSTOMWITHOUTROLLBACK
			// take the error handler flow; any other type, such as CONTINUE, takes the normal
			// flow. This lookup throws if no flow matches.
			if (microflowAction.getErrorHandlingType() != ModelErrorHandlingType.ROLLBACK) {
				errorHandlerflow = microflowAction.getErrorHandlingType() == ModelErrorHandlingType.CUSTOM
						|| microflowAction
								.getErrorHandlingType() == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK;
				next = findNextMicroflowObject(microflowImpl, errorHandlerflow);
			}
			// Runs after the rollback and the successor lookup, for every handling type.
			MicroflowUtil.processException(e, microflowImpl, microflowAction);
		}

		return next;
	}

	/**
	 * Matches the three marker values by identity. For Error_NotRollbacked, any type other than
	 * CONTINUE or CUSTOMWITHOUTROLLBACK leaves next null. For Error_Rollbacked, any type but
	 * CUSTOM stores the marker as this microflow's return value and stops with null. A marker not
	 * listed here also yields null.
	 */
	private MicroflowObject processReturnValueAndFindNextMicroflowObject(
			final MicroflowImpl microflowImpl, final MicroflowAction action,
			final Object returnValue) {

		MicroflowObject next = null;
		final String outputVariableName = action.getOutputVariableName();
		// An empty name counts as no output variable, so the result is discarded but execution
		// still moves on.
		final boolean hasOutputVariable = outputVariableName != null
				&& !"".equals(outputVariableName);
		final ModelErrorHandlingType errorHandlingType = action
				.getErrorHandlingType();

		if (returnValue instanceof CustomReturnType) {
			final CustomReturnType customRetType = (CustomReturnType) returnValue;

			if (customRetType == Error_NotRollbacked.instance()) {
				// The microflow throws errors and returned the Error_NotRollbacked value
				if (errorHandlingType == ModelErrorHandlingType.CONTINUE) {
					// outgoing sequence flow should continue as if no error occured
					next = findNextMicroflowObject(microflowImpl, false);
				} else if (errorHandlingType == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK) {
					// outgoing error sequence flow should take care of the error
					next = findNextMicroflowObject(microflowImpl, true);
				}
			} else if (customRetType == Error_CustomRollbacked.instance()) {
				// An exception was thrown by the called microflow
				// Microflow must just continue as the called microflow
				// handled the exception
				next = findNextMicroflowObject(microflowImpl, false);
			} else if (customRetType == Error_Rollbacked.instance()) {
				if (errorHandlingType == ModelErrorHandlingType.CUSTOM) {
					next = findNextMicroflowObject(microflowImpl, true);
				} else {
					microflowImpl.setReturnValue(Error_Rollbacked.instance());
				}
			}
		} else {
			if (hasOutputVariable) {
				microflowImpl.setVariable(outputVariableName, returnValue);
			}
			next = findNextMicroflowObject(microflowImpl, false);
		}

		return next;
	}

	/**
	 * Scans the outgoing flows in list order and returns the destination of the first flow whose
	 * condition holds for the current scope variables and whose error-handler flag equals
	 * errorHandlerFlow. If two flows match, the earlier one wins.
	 */
	protected MicroflowObject findNextMicroflowObject(final MicroflowImpl microflowImpl,
			final boolean errorHandlerFlow) {
		for (final Flow flow : getOutgoingFlows()) {
			if (flow.checkCondition(microflowImpl.getComponent(),
					microflowImpl.getScopeVariables())
					&& flow.isErrorHandler() == errorHandlerFlow) {
				return flow.getDestination();
			}
		}
		// Only end and break events may have no successor; they return null to end the walk.
		if (!(this instanceof EndEvent) && !(this instanceof BreakEvent)) {
			throw new DravivoRuntimeException(getNoConnectingFlowExceptionMessage(microflowImpl));
		}
		return null;
	}

	/**
	 * For a gateway the message reads, for example: No connecting flow found after processing
	 * activity 'Check stock' (gateway value: false) in microflow 'Order'. A node without an action
	 * shows its class name instead of a caption.
	 */
	private String getNoConnectingFlowExceptionMessage(final MicroflowImpl microflowImpl) {
		StringBuilder sb = new StringBuilder();
		sb.append("No connecting flow found after processing ");
		if(microflowAction != null) {
			sb.append("activity '").append(microflowAction.getCaption()).append("'");
			if(getMicroflowAction() instanceof GatewayAction) {
				// The gateway's value is read from the '$gatewayOutput' scope variable, and null
				// is printed as 'empty'.
				Object gatewayValue = microflowImpl.getVariable("$gatewayOutput");
				sb.append(" (gateway value: ").append(gatewayValue == null ? "empty" : gatewayValue.toString()).append(")");
			}
		} else {
			sb.append(this.getClass().getName());
		}
		sb.append(" in microflow '").append(microflowImpl.getActionName()).append("'");
		return sb.toString();
	}

	public void setIncomingFlows(final List<Flow> incomingFlows) {
		this.incomingFlows = incomingFlows;
	}

	public void setOutgoingFlows(final List<Flow> outgoingFlows) {
		this.outgoingFlows = outgoingFlows;
	}

	public void setMicroflowAction(final MicroflowAction microflowAction) {
		this.microflowAction = microflowAction;
	}

	public List<Flow> getIncomingFlows() {
		return incomingFlows;
	}

	public List<Flow> getOutgoingFlows() {
		return outgoingFlows;
	}

	public MicroflowAction getMicroflowAction() {
		return microflowAction;
	}

	/**
	 * A node without an action reports its toString as the type and has no caption.
	 */
	public JSONObject getMetaInfo() {
		JSONObject json = new JSONObject();
		if (microflowAction != null) {
			json.put("type", microflowAction.getName());
			json.put("caption", microflowAction.getCaption());
		} else {
			json.put("type", this.toString());
		}
		return json;
	}

	public String getObjectName() {
		if (microflowAction != null) {
			return microflowAction.getName();
		} else {
			return this.toString();
		}
	}

	/**
	 * Uses the caption, or the action name when the caption is null or empty, and follows the
	 * quoted text with one space, so a caption Save becomes "'Save' ". A node without an action
	 * yields an empty string.
	 */
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		if (microflowAction != null) {
			if (getMicroflowAction() instanceof NestedLoopedMicroflowAction) {
				ret.append("NestedLoop");
			} else if ((microflowAction.getCaption() == null) || "".equals(microflowAction.getCaption())) {
				ret.append("'").append(microflowAction.getName()).append("' ");
			} else {
				ret.append("'").append(microflowAction.getCaption()).append("' ");
				ret.append("");
			}

		}
		return ret.toString();
	}

	public UUID getId() {
		return this.id;
	}
}

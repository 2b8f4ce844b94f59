/*
 * A node of a microflow graph runs its optional action, turns the outcome into the next node, and
 * returns that node to MicroflowImpl, whose loop stops on null. Normal results are stored in the
 * action's output variable and followed along a non-error flow. Error markers returned by the
 * action, and caught exceptions, are mapped by the action's error handling type to the normal
 * flow, the error flow or the end of the microflow. Successors are chosen by scanning the outgoing
 * Flows in list order and testing each condition against the microflow's current variables.
 */
package com.dravivo.modules.microflowengine.microflow.impl;

import com.dravivo.model.microflows.ModelErrorHandlingType;
import com.dravivo.modules.microflowengine.MicroflowUtil;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants;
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
	/**
	 * Null for nodes without an action; such nodes just pass control along the first matching
	 * normal flow.
	 */
	private MicroflowAction microflowAction;
	private List<Flow> incomingFlows;
	private List<Flow> outgoingFlows;
	private final UUID id;

	public MicroflowObject(List<Flow> incomingFlows, List<Flow> outgoingFlows, UUID id) {
		if (id == null)
			throw new IllegalArgumentException("id should not be null");
		this.incomingFlows = incomingFlows;
		this.outgoingFlows = outgoingFlows;
		this.id = id;
	}

	public MicroflowObject execute(MicroflowImpl microflow) {
		if (microflowAction == null) {
			return findNextMicroflowObject(microflow, false);
		}
		MicroflowObject resultObject = null;
		try {
			Object actionReturnValue = microflowAction.execute(microflow);
			resultObject = processReturnValueAndFindNextMicroflowObject(microflow, microflowAction, actionReturnValue);
		} catch (Exception e) {

			// ROLLBACK and CUSTOM undo the transaction first; CUSTOMWITHOUTROLLBACK and the other
			// types keep the work done so far.
			if (microflowAction.getErrorHandlingType() == ModelErrorHandlingType.ROLLBACK
					|| microflowAction.getErrorHandlingType() == ModelErrorHandlingType.CUSTOM) {
				microflow.getContext().rollbackTransAction();
			}

			boolean errorFlow = microflowAction.getErrorHandlingType() == ModelErrorHandlingType.CUSTOM
					|| microflowAction.getErrorHandlingType() == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK;
			// Under ROLLBACK no successor is looked up, so null is returned and the microflow loop
			// stops. CUSTOM and CUSTOMWITHOUTROLLBACK take the error flow, and any other type
			// takes the normal flow.
			if (microflowAction.getErrorHandlingType() != ModelErrorHandlingType.ROLLBACK) {
				resultObject = findNextMicroflowObject(microflow, errorFlow);
			}

			// Runs after the successor is chosen and for every handling type; if this call returns
			// normally, that successor is still returned.
			MicroflowUtil.processException(e, microflow, microflowAction);
		}
		return resultObject;
	}

	private MicroflowObject processReturnValueAndFindNextMicroflowObject(MicroflowImpl microflow,
			MicroflowAction microflowAction, Object returnValue) {
		MicroflowObject resultActivity = null;
		String outputVariableName = microflowAction.getOutputVariableName();
		boolean hasOutputVariableName = outputVariableName != null && !"".equals(outputVariableName);
		ModelErrorHandlingType onError = microflowAction.getErrorHandlingType();
		// Markers are matched by identity against the singleton instances; a marker that matches
		// no branch leaves the result null and ends the microflow.
		if (returnValue instanceof CustomReturnType) {
			CustomReturnType customReturnObj = (CustomReturnType) returnValue;
			// Example: Error_NotRollbacked with CONTINUE goes on along the normal flow, with
			// CUSTOMWITHOUTROLLBACK along the error flow, and with any other type ends the
			// microflow.
			if (customReturnObj == Error_NotRollbacked.instance()) {
				if (onError == ModelErrorHandlingType.CONTINUE) {
					resultActivity = findNextMicroflowObject(microflow, false);
				} else if (onError == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK) {
					resultActivity = findNextMicroflowObject(microflow, true);
				}
			} else if (customReturnObj == Error_CustomRollbacked.instance()) {
				resultActivity = findNextMicroflowObject(microflow, false);
			} else if (customReturnObj == Error_Rollbacked.instance()) {
				if (onError == ModelErrorHandlingType.CUSTOM) {
					resultActivity = findNextMicroflowObject(microflow, true);
				} else {
					// Recorded as the microflow's return value, so the finally block of
					// executeAction can check it when deciding whether to end the transaction;
					// null is returned here, so the walk stops.
					microflow.setReturnValue(Error_Rollbacked.instance());
				}
			}
		} else {
			// A missing or empty output variable name discards the value; null is stored like any
			// other value.
			if (hasOutputVariableName) {
				microflow.setVariable(outputVariableName, returnValue);
			}
			resultActivity = findNextMicroflowObject(microflow, false);
		}
		return resultActivity;
	}

	protected MicroflowObject findNextMicroflowObject(MicroflowImpl microflow, boolean switchBetweenNormalAndErrorFlow) {
		// The first flow in list order whose condition holds and whose error flag equals the
		// requested one wins, so order decides when a "(default)" flow comes before a matching
		// value flow.
		for (Flow flow : getOutgoingFlows()) {
			if (flow.checkCondition(microflow.getComponent(), microflow.getScopeVariables())) {
				if (flow.isErrorHandler() == switchBetweenNormalAndErrorFlow) {
					return flow.getDestination();
				}
			}
		}

		// Only end and break events may lack a matching flow; they return null to stop the walk,
		// and every other node raises a DravivoRuntimeException.
		if (this instanceof EndEvent || this instanceof BreakEvent) {
			return null;
		}

		throw new DravivoRuntimeException(getNoConnectingFlowExceptionMessage(microflow));
	}

	private String getNoConnectingFlowExceptionMessage(MicroflowImpl microflow) {
		StringBuilder message = new StringBuilder("No connecting flow found after processing ");
		if (microflowAction != null) { // Activities
			message.append("activity '").append(microflowAction.getCaption()).append("'");
			if (this.getMicroflowAction() instanceof GatewayAction) { // Gateways
				// Gateways also report the value they produced, e.g. "No connecting flow found
				// after processing activity 'Check' (gateway value: empty) in microflow 'Orders'"
				// when the output variable is null.
				Object gatewayValue = microflow.getVariable(MicroflowActionConstants.GATEWAY_OUTPUT_VARIABLE_NAME);
				message.append(" (gateway value: ").append(gatewayValue == null ? "empty" : gatewayValue.toString())
						.append(")");
			}
		} else {
			message.append(getClass().getName());
		}
		message.append(" in microflow '").append(microflow.getActionName()).append("'");
		return message.toString();
	}

	public void setIncomingFlows(List<Flow> incomingFlows) {
		this.incomingFlows = incomingFlows;
	}

	public void setOutgoingFlows(List<Flow> outgoingFlows) {
		this.outgoingFlows = outgoingFlows;
	}

	public void setMicroflowAction(MicroflowAction microflowAction) {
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
	 * Fills current_activity in the microflow's metaInfo; nodes without an action report their
	 * toString as the type.
	 */
	public JSONObject getMetaInfo() {
		JSONObject object = new JSONObject();
		if (microflowAction != null) {
			object.put("type", microflowAction.getName());
			object.put("caption", microflowAction.getCaption());
		} else {
			object.put("type", toString());
		}
		return object;
	}

	public String getObjectName() {
		if (microflowAction != null) {
			return microflowAction.getName();
		} else {
			return toString();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (microflowAction != null) {
			if (getMicroflowAction() instanceof NestedLoopedMicroflowAction) {
				sb.append("NestedLoop");
			} else if (microflowAction.getCaption() != null && !"".equals(microflowAction.getCaption())) {
				sb.append("'").append(microflowAction.getCaption()).append("' ").append("");
			} else {
				sb.append("'").append(microflowAction.getName()).append("' ");
			}
		}
		return sb.toString();
	}

	public UUID getId() {
		return id;
	}

}

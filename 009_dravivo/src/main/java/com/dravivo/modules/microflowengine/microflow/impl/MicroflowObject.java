/*
 * Models one node of a microflow graph: an optional action plus its incoming and outgoing Flow
 * lists. MicroflowImpl calls execute repeatedly, passing itself, and each call returns the next
 * node or null. Through that reference a node stores output variables, sets the return value,
 * rolls back the context transaction and evaluates flow conditions against the scope variables.
 * The next node comes from the first outgoing flow whose condition holds and whose error-handler
 * flag matches the requested path. CustomReturnType results from an action steer error paths
 * instead of being stored as output.
 */
package com.dravivo.modules.microflowengine.microflow.impl;

import com.dravivo.model.microflows.ModelErrorHandlingType;
import com.dravivo.modules.microflowengine.MicroflowUtil;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.actions.SubMicroflowAction;
import com.dravivo.modules.microflowengine.actions.other.GatewayAction;
import com.dravivo.modules.microflowengine.actions.other.NestedLoopedMicroflowAction;
import com.dravivo.modules.microflowengine.microflow.CustomReturnType;
import com.dravivo.modules.microflowengine.microflow.Error_CustomRollbacked;
import com.dravivo.modules.microflowengine.microflow.Error_NotRollbacked;
import com.dravivo.modules.microflowengine.microflow.Error_Rollbacked;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IDataType;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import scala.Option;

public class MicroflowObject {
	private MicroflowAction microflowAction;
	private List<Flow> incomingFlows;
	private List<Flow> outgoingFlows;
	private final UUID id;

	public MicroflowObject(List<Flow> incomingFlows, List<Flow> outgoingFlows,
			UUID id) {
		if (id == null) {
			throw new IllegalArgumentException("id should not be null");
		}
		this.incomingFlows = incomingFlows;
		this.outgoingFlows = outgoingFlows;
		this.id = id;
	}

	/**
	 * Returns the next object to run, or null to stop; with no action, the normal flow is followed.
	 */
	public MicroflowObject execute(MicroflowImpl microflow) {
		// An action-less node simply follows the normal, non-error flow.
		if (this.microflowAction == null) {
			return findNextMicroflowObject(microflow, false);
		}

		boolean isErrorHandlerExecution = false;
		MicroflowObject nextMicroflowObject = null;
		try {
			Object returnValue = this.microflowAction.execute(microflow);
			nextMicroflowObject = processReturnValueAndFindNextMicroflowObject(
					microflow, this.microflowAction, returnValue);
		} catch (Exception e) {
			// The transaction is rolled back only for ROLLBACK and CUSTOM handling; other types
			// keep the work done so far.
			isErrorHandlerExecution = (this.microflowAction.getErrorHandlingType() == ModelErrorHandlingType.ROLLBACK)
					|| (this.microflowAction.getErrorHandlingType() == ModelErrorHandlingType.CUSTOM);

			if (isErrorHandlerExecution) {
				microflow.getContext().rollbackTransAction();
			}

			// Under ROLLBACK the next object stays null, so the MicroflowImpl loop stops; CUSTOM
			// and CUSTOMWITHOUTROLLBACK take the error-handler flow, and any other type takes the
			// normal flow.
			if (this.microflowAction.getErrorHandlingType() != ModelErrorHandlingType.ROLLBACK) {
				boolean isCustomErrorHandlerExecution = this.microflowAction
						.getErrorHandlingType() == ModelErrorHandlingType.CUSTOM
						|| this.microflowAction.getErrorHandlingType() == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK;

				nextMicroflowObject = findNextMicroflowObject(microflow,
						isCustomErrorHandlerExecution);
			}
			// Runs on every failure after the next object is chosen; if findNextMicroflowObject
			// throws because no flow matches, that exception escapes first and this is not
			// reached.
			MicroflowUtil.processException(e, microflow, this.microflowAction);
		}
		return nextMicroflowObject;
	}

	private MicroflowObject processReturnValueAndFindNextMicroflowObject(
			MicroflowImpl microflow, MicroflowAction microflowAction,
			Object value) {

		MicroflowObject nextMicroflowObject = null;
		String outputName = microflowAction.getOutputVariableName();

		// A null or empty output name means nothing is stored.
		boolean hasOutputName = (outputName != null) && (!("".equals(outputName)));

		// A sub-microflow whose declared return type is Nothing stores no output even when a name
		// is set.
		boolean shouldStoreOutput = !typeIsNothing(microflowAction)
				.booleanValue() && hasOutputName;

		ModelErrorHandlingType customErrorHandlingType = microflowAction.getErrorHandlingType();
		// Custom results are compared by identity with the singletons and are never stored as
		// output; a value matching none of the three leaves the next object null.
		if (value instanceof CustomReturnType) {
			CustomReturnType customValue = (CustomReturnType) value;
			// With Error_NotRollbacked, CONTINUE takes the normal flow and CUSTOMWITHOUTROLLBACK
			// takes the error flow; any other handling type returns null and ends the run.
			if (customValue == Error_NotRollbacked.instance()) {
				if (customErrorHandlingType == ModelErrorHandlingType.CONTINUE) {
					nextMicroflowObject = findNextMicroflowObject(
							microflow, false);
				} else if (customErrorHandlingType == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK) {
					nextMicroflowObject = findNextMicroflowObject(
							microflow, true);
				}
			} else if (customValue == Error_CustomRollbacked.instance()) {
				nextMicroflowObject = findNextMicroflowObject(microflow,
						false);
			} else if (customValue == Error_Rollbacked.instance()) {
				// With Error_Rollbacked outside CUSTOM handling, the singleton becomes the
				// microflow's return value and null is returned; MicroflowImpl then skips ending
				// the transaction.
				if (customErrorHandlingType == ModelErrorHandlingType.CUSTOM) {
					nextMicroflowObject = findNextMicroflowObject(
							microflow, true);
				} else {
					microflow.setReturnValue(Error_Rollbacked.instance());
				}
			}
		} else {
			if (shouldStoreOutput) {
				microflow.setVariable(outputName, value);
			}
			nextMicroflowObject = findNextMicroflowObject(microflow, false);
		}

		return nextMicroflowObject;
	}

	private Boolean typeIsNothing(MicroflowAction microflowAction) {
		if (microflowAction instanceof SubMicroflowAction) {
			// An undefined Scala Option counts as not Nothing, so output is stored.
			Option r = ((SubMicroflowAction) microflowAction).getReturnType();
			return r.isDefined() && ((IDataType) r.get()).isNothing();
		} else {
			return false;
		}
	}

	protected MicroflowObject findNextMicroflowObject(MicroflowImpl microflow,
															  boolean isErrorHandler) {
		// Flows are checked in list order and the first match wins, so the order of the outgoing
		// list matters when several conditions hold.
		for (Flow flow : getOutgoingFlows()) {
			if (flow.checkCondition(microflow.getComponent(), microflow.getScopeVariables())) {
				if (flow.isErrorHandler() == isErrorHandler) {
					return flow.getDestination();
				}
			}
		}

		// End and break events end the run by returning null when nothing matches.
		if ((this instanceof EndEvent) || (this instanceof BreakEvent)) {
			return null;
		}

		// Any other node with no matching flow fails the microflow.
		throw new DravivoRuntimeException(
				getNoConnectingFlowExceptionMessage(microflow));
	}

	private String getNoConnectingFlowExceptionMessage(MicroflowImpl microflow) {
		StringBuilder errorBuilder = new StringBuilder();
		errorBuilder.append("No connecting flow found after processing ");
		if (this.microflowAction != null) {
			errorBuilder.append("activity '")
					.append(this.microflowAction.getCaption()).append("'");

			// Gateway failures add the "$gatewayOutput" value, for example "... activity 'Check'
			// (gateway value: false) in microflow 'MF'", or "empty" when it is null.
			if (getMicroflowAction() instanceof GatewayAction) {
				Object gatewayOutput = microflow
						.getVariable("$gatewayOutput");
				String gatewayValue = "empty";
				if (gatewayOutput != null) {
					gatewayValue = gatewayOutput.toString();
				}
				errorBuilder.append(" (gateway value: ").append(gatewayValue)
						.append(")");
			}
		} else {
			// Without an action, the node's class name identifies it in the message.
			errorBuilder.append(getClass().getName());
		}
		errorBuilder.append(" in microflow '").append(microflow.getActionName())
				.append("'");
		
		return errorBuilder.toString();
	}

	public void setIncomingFlows(List<Flow> flow) {
		this.incomingFlows = flow;
	}
	
	public void setOutgoingFlows(List<Flow> flow) {
		this.outgoingFlows = flow;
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
		return this.microflowAction;
	}	

	/**
	 * Supplies the "current_activity" entry in MicroflowImpl's metaInfo; without an action, type
	 * falls back to toString, which in this class is empty.
	 */
	public JSONObject getMetaInfo() {
		JSONObject ret = new JSONObject();
		if (microflowAction != null) {
			ret.put("type", microflowAction.getName());
			ret.put("caption", microflowAction.getCaption());
		} else {
			ret.put("type", this.toString());
		}
		return ret;
	}
	
	public String getObjectName() {
		if (microflowAction != null) {
			return microflowAction.getName();
		} else {
			return this.toString();
		}
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (this.microflowAction != null) {
			// Nested loops show "NestedLoop"; otherwise the quoted caption plus a space is used,
			// falling back to the action name when the caption is null or empty.
			if (this.getMicroflowAction() instanceof NestedLoopedMicroflowAction) {
				sb.append("NestedLoop");
			} else {
				if ((microflowAction.getCaption() != null)
						&& (!"".equals(microflowAction.getCaption()))) {
					sb.append("'").append(microflowAction.getCaption())
							.append("' ").append("");
				} else {
					sb.append("'").append(microflowAction.getName())
							.append("' ");
				}
			}
		}
		return sb.toString();
	}
	
	public UUID getId() {
		return id;
	}

}

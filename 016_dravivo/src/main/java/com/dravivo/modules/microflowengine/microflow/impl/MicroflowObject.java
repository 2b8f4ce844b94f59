/*
 * A node in a microflow's graph: execute runs the node's action, if there is one, and returns the
 * node to visit next by checking outgoing flows in list order. The action's result is either
 * stored as an output variable and followed along the normal flow or, when it is an error marker,
 * routed to the normal flow, the error-handler flow or the end of the microflow according to the
 * action's error handling type. A failing action rolls back the context's transaction under
 * ROLLBACK and CUSTOM handling before the exception goes to MicroflowUtil. BreakEvent overrides
 * execute, and EndEvent and BreakEvent are the nodes allowed to find no outgoing flow.
 */
package com.dravivo.modules.microflowengine.microflow.impl;

import static com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants.GATEWAY_OUTPUT_VARIABLE_NAME;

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
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

import scala.Option;

public class MicroflowObject {
	
	private MicroflowAction microflowAction;
	private List<Flow> incomingFlows;
	private List<Flow> outgoingFlows;
	private final UUID id;

	public MicroflowObject(List<Flow> incomingFlows, List<Flow> outgoingFlows, UUID id) {
		// Only the id is checked; the flow lists can also be replaced later through the setters.
		if (id == null) {
			throw new IllegalArgumentException("id should not be null");
		}
		this.incomingFlows = incomingFlows;
		this.outgoingFlows = outgoingFlows;
		this.id = id;
	}
		
	/**
	 * Template method pattern
	 * @param microflow
	 * @return next microflow object, or null if everything is finished
	 */
	public MicroflowObject execute(MicroflowImpl microflow) {
		// A node with no action follows its normal flow; subclasses override this to do more.
		if (microflowAction == null) {
			return findNextMicroflowObject(microflow, false);
		}
		
		MicroflowObject next = null;
		
		try {
			Object result = microflowAction.execute(microflow);
			next = processReturnValueAndFindNextMicroflowObject(microflow, microflowAction, result);
		} catch (Exception e) {
			
			// ROLLBACK and CUSTOM handling roll back the transaction; other handling types leave
			// it as it is.
			boolean rollbackOccurred = microflowAction.getErrorHandlingType() == ModelErrorHandlingType.ROLLBACK 
										|| microflowAction.getErrorHandlingType() == ModelErrorHandlingType.CUSTOM;
			if (rollbackOccurred) {
				microflow.getContext().rollbackTransAction();
			}
			
			// Under ROLLBACK, next stays null, so the microflow stops. CUSTOM and
			// CUSTOMWITHOUTROLLBACK follow the error-handler flow, and any other type, such as
			// CONTINUE, follows the normal flow.
			if (microflowAction.getErrorHandlingType() != ModelErrorHandlingType.ROLLBACK) {
				next = findNextMicroflowObject(microflow, microflowAction.getErrorHandlingType() == ModelErrorHandlingType.CUSTOM || 
																microflowAction.getErrorHandlingType() == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK);
			}

			// This runs after the next object has been chosen and receives the failing action, so
			// the exception is processed even when the walk goes on.
			MicroflowUtil.processException(e, microflow, microflowAction);
		}
		
		return next;
	}
	
	private MicroflowObject processReturnValueAndFindNextMicroflowObject(MicroflowImpl microflow, MicroflowAction microflowAction, Object result) {
		MicroflowObject next = null;
		String outputVariableName = microflowAction.getOutputVariableName();
		// The result is stored only when an output name is set and the action is not a
		// sub-microflow declared to return Nothing.
		boolean canStoreOutputVariable = outputVariableName != null && !outputVariableName.equals("");
		boolean typeIsObject = typeIsNothing(microflowAction);
		boolean storeOutputVariable = !typeIsObject && canStoreOutputVariable;
		ModelErrorHandlingType errorHandlingType = microflowAction.getErrorHandlingType();
		
		// Error markers are never stored as variables; they decide the route. Error_NotRollbacked
		// continues along the normal flow under CONTINUE and along the error flow under
		// CUSTOMWITHOUTROLLBACK; under any other type, or for an unmatched marker, next stays null
		// and the microflow ends.
		if (result instanceof CustomReturnType) {
			CustomReturnType customReturnType = (CustomReturnType) result;
			if (customReturnType == Error_NotRollbacked.instance()) {		
				if (errorHandlingType == ModelErrorHandlingType.CONTINUE) {
					next = findNextMicroflowObject(microflow, false);
				} else if (errorHandlingType == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK) {
					next = findNextMicroflowObject(microflow, true);
				}					
			}
			else if (customReturnType == Error_CustomRollbacked.instance()) {
					next = findNextMicroflowObject(microflow, false);
			}
			else if (customReturnType == Error_Rollbacked.instance()) {
				if (errorHandlingType == ModelErrorHandlingType.CUSTOM) {
					next = findNextMicroflowObject(microflow, true);
				} else {
					microflow.setReturnValue(Error_Rollbacked.instance());
				}
			}
		} else {
			if (storeOutputVariable) {
				microflow.setVariable(outputVariableName, result);
			}
			next = findNextMicroflowObject(microflow, false);
		}
		return next;
	}
	
	private Boolean typeIsNothing(MicroflowAction microflowAction) {
		// Only a sub-microflow action with a known return type can report Nothing; every other
		// action counts as returning a value.
		if (microflowAction instanceof SubMicroflowAction) {
			Option<IDataType> returnTypeOption = ((SubMicroflowAction)microflowAction).getReturnType();
			if (returnTypeOption.isDefined()) { 
				return returnTypeOption.get().isNothing();
			}
		}
		return false;
	}
	
	/**
	 * Template method pattern
	 * @param microflow
	 * @return the next microflow object or null, if this microflow signals it should stop executing further
	 */
	protected MicroflowObject findNextMicroflowObject(MicroflowImpl microflow, boolean errorHandledFlow) {
		// The first flow in list order whose condition holds and whose error-handler flag equals
		// errorHandledFlow is taken, so when several conditions hold, the earlier flow wins.
		for (Flow f : getOutgoingFlows()) {
			if (f.checkCondition(microflow.getComponent(), microflow.getScope()) && f.isErrorHandler() == errorHandledFlow) 
				return f.getDestination();
		}
		
		// Only end and break events may stop the walk by returning null. Any other node without a
		// matching flow raises a DravivoRuntimeException that describes the activity.
		if (!(this instanceof EndEvent) && !(this instanceof BreakEvent)) {
			throw new DravivoRuntimeException(getNoConnectingFlowExceptionMessage(microflow));
		}
		
		return null;
	}
	
	private String getNoConnectingFlowExceptionMessage(MicroflowImpl microflow) {
		StringBuilder sb = new StringBuilder();
		sb.append("No connecting flow found after processing ");
		if (microflowAction != null) {
			sb.append("activity '").append(microflowAction.getCaption()).append("'");
			if (getMicroflowAction() instanceof GatewayAction) {
				// For gateways, the last gateway output is added, shown as empty when null, so the
				// message tells which value had no flow.
				Object gatewayValue = microflow.getVariable(GATEWAY_OUTPUT_VARIABLE_NAME);
				sb.append(" (gateway value: ").append(gatewayValue == null ? "empty" : gatewayValue.toString()).append(")"); 
			}
		} else {
			sb.append(getClass().getName());
		}
		sb.append(" in microflow '").append(microflow.getActionName()).append("'");
		return sb.toString();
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
	 * MicroflowImpl puts this object under current_activity in its meta info before every step.
	 */
	public JSONObject getMetaInfo() {
		JSONObject metaInfo = new JSONObject();
		if (microflowAction != null) {
			metaInfo.put("type", microflowAction.getName());
			metaInfo.put("caption", microflowAction.getCaption());
		} else {
			metaInfo.put("type", toString());
		}
		return metaInfo;
	}
	
	public String getObjectName() {
		if (microflowAction != null) {
			return microflowAction.getName();
		} else {
			// Nodes without an action fall back to toString, which subclasses such as BreakEvent
			// override.
			return toString();
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A nested loop prints NestedLoop, an action without a caption prints its quoted name
		// followed by a space, and any other action prints its quoted caption followed by a space.
		// With no action, the result is empty.
		if (microflowAction != null) {
			if (this.getMicroflowAction() instanceof NestedLoopedMicroflowAction) {
				sb.append("NestedLoop");
			} else if (microflowAction.getCaption() == null || "".equals(microflowAction.getCaption())) {
				sb.append("'").append(microflowAction.getName()).append("' ");
			} else {
				sb.append("'").append(microflowAction.getCaption()).append("'");
				sb.append(" ").append("");
			}
		}
		return sb.toString();
	}

	public UUID getId() {
		return id;
	}

}

/*
 * Node of a microflow graph: executing it runs its attached action, if any, and then picks the
 * next node from its outgoing flows. The action's error handling type and result decide whether
 * that is an error-handler flow or a normal one. Special Error_* return values decide whether to
 * continue, take the error path or stop with a rolled-back return value. A node without an action
 * returns null and so ends the path. StartObject and BreakObject override execute. When no flow
 * matches on a node other than EndNode or BreakObject, execution fails with a descriptive
 * exception.
 */
package com.dravivo;

import com.dravivo.model.microflows.ModelErrorHandlingType;
import com.dravivo.modules.microflowengine.MicroflowUtil;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.actions.other.NestedLoopedMicroflowAction;
import com.dravivo.modules.microflowengine.microflow.CustomReturnType;
import com.dravivo.modules.microflowengine.microflow.Error_CustomRollbacked;
import com.dravivo.modules.microflowengine.microflow.Error_NotRollbacked;
import com.dravivo.modules.microflowengine.microflow.Error_Rollbacked;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class FlowObject {
	private List<ObjectFlow> incomingFlows;
	private List<ObjectFlow> outgoingFlows;
	/**
	 * Null for nodes without an activity; execute, buildNoFlowMessage, toJson, getActionName and
	 * toString all branch on it.
	 */
	private MicroflowAction action;
	private final UUID id;

	public FlowObject(List<ObjectFlow> incomingFlows,
			List<ObjectFlow> outgoingFlows, UUID id) {
		this.incomingFlows = incomingFlows;
		this.outgoingFlows = outgoingFlows;
		this.id = id;
	}

	public FlowObject execute(MicroflowExecution microflow) {
		// Returning null stops MicroflowExecution's loop, so an action-less node ends the
		// microflow.
		if (action == null) {
			return null;
		}

		FlowObject nextObject = null;

		// Try to execute
		try {
			Object result = action.execute(microflow);
			nextObject = handleResult(microflow, action, result);
		} catch(Exception e) {
			// Rollback transaction
			if (action.getErrorHandlingType() == ModelErrorHandlingType.ROLLBACK
					|| action.getErrorHandlingType() == ModelErrorHandlingType.CUSTOM) {
				
				// ROLLBACK and CUSTOM roll back the transaction; CUSTOMWITHOUTROLLBACK and
				// CONTINUE keep the work done so far.
				microflow.getContext().rollbackTransAction();
			}
		
			// ROLLBACK leaves nextObject null so the microflow stops. CUSTOM and
			// CUSTOMWITHOUTROLLBACK follow the error-handler flow, and any other type such as
			// CONTINUE follows the normal flow.
			if (action.getErrorHandlingType() != ModelErrorHandlingType.ROLLBACK) {
				nextObject = findNextObject(microflow, action.getErrorHandlingType() == ModelErrorHandlingType.CUSTOM
							|| action.getErrorHandlingType() == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK);
			}
			
			// Runs after the next node is chosen, so the exception is still reported while
			// execution goes on along the chosen path. If findNextObject throws first, this line
			// is not reached.
			MicroflowUtil.processException(e, microflow, action);

		}

		return nextObject;
	}

	private FlowObject handleResult(MicroflowExecution microflow, MicroflowAction action, Object result) {
		FlowObject nextObject = null;
		String outputVariableName = action.getOutputVariableName();

		// A null or empty output name means the result is discarded.
		boolean createVariable = outputVariableName != null && !"".equals(outputVariableName);
		ModelErrorHandlingType errorHandlingType = action.getErrorHandlingType();
			
		// Handle special return values, otherwise store the result in the microflow.
		if (result instanceof CustomReturnType) {
			CustomReturnType customReturnType = (CustomReturnType)result;
			// Error_NotRollbacked continues normally under CONTINUE, takes the error flow under
			// CUSTOMWITHOUTROLLBACK, and otherwise leaves nextObject null, stopping the microflow.
			if (customReturnType == Error_NotRollbacked.instance()) {
				if (errorHandlingType == ModelErrorHandlingType.CONTINUE)
					nextObject = findNextObject(microflow, false);
				else if (errorHandlingType == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK)
					nextObject = findNextObject(microflow, true);
			} else if (customReturnType == Error_CustomRollbacked.instance()) {
				// Already rolled back by custom handling, so execution resumes on the normal flow.
				nextObject = findNextObject(microflow, false);
			} else if (customReturnType == Error_Rollbacked.instance()) {
				// Under CUSTOM the error flow is taken. Otherwise the marker becomes the return
				// value and null is returned; executeAction then skips the commit because the
				// return value is Error_Rollbacked.
				if (errorHandlingType == ModelErrorHandlingType.CUSTOM)
					nextObject = findNextObject(microflow, true);
				else
					microflow.setReturnValue(Error_Rollbacked.instance());
			}		
		} else {
			// A null result is still stored, so the variable exists with a null value.
			if (createVariable) {
				microflow.setVariable2(outputVariableName, result);
			}
	
			nextObject = findNextObject(microflow, false);
		}
		
		return nextObject;
	}

	/**
	 * Returns the destination of the first outgoing flow, in list order, whose condition matches
	 * and whose error-handler flag equals isErrorHandler. When a split has several flows that
	 * would match, such as "(default)" and a specific case, list order decides which one wins.
	 */
	protected FlowObject findNextObject(MicroflowExecution microflow, boolean isErrorHandler) {
		for (ObjectFlow objectFlow : getOutgoingFlows()) {
			if (objectFlow.matches(microflow.getComponent(), microflow.getScopeVariables()))
				if (objectFlow.isErrorHandler() == isErrorHandler)
					return objectFlow.getDestination();
		}
		// Some flow objects are allowed to have no outgoing flows
		if (this instanceof EndNode || this instanceof BreakObject)
			return null;

		// Any other object must have a matching flow
		String msg = buildNoFlowMessage(microflow);
		
		// Example message: No connecting flow found after processing activity 'Check' (gateway
		// value: empty) in microflow 'Order'.
		throw new DravivoRuntimeException(msg);
	}

	private String buildNoFlowMessage(MicroflowExecution microflow) {
		StringBuilder msg = new StringBuilder();
		msg.append("No connecting flow found after processing ");
		if (action != null) {
			msg.append("activity '").append(action.getCaption()).append("'");
			if (getAction() instanceof ExclusiveSplitAction) {
				// The gateway value is read from the same scope variable that ObjectFlow.matches
				// compares case values against.
				Object o = microflow.getVariable("$gatewayOutput");
				msg.append(" (gateway value: ").append(o == null ? "empty" : o.toString()).append(")");
			}
		} else {
			msg.append(getClass().getName());
		}
		msg.append(" in microflow '").append(microflow.getActionName()).append("'");
		return msg.toString();
	}

	public void setIncomingFlows(List<ObjectFlow> flows) {
		this.incomingFlows = flows;
	}

	public void setOutgoingFlows(List<ObjectFlow> flows) {
		this.outgoingFlows = flows;
	}

	public void setAction(MicroflowAction object) {
		this.action = object;
	}

	public List<ObjectFlow> getIncomingFlows() {
		return this.incomingFlows;
	}

	public List<ObjectFlow> getOutgoingFlows() {
		return this.outgoingFlows;
	}

	public MicroflowAction getAction() {
		return this.action;
	}

	/**
	 * Action-less nodes such as Start or Break fall back to toString, so their type is that label.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		if (action != null) {
			json.put("type", action.getName());
			json.put("caption", action.getCaption());
		} else {
			json.put("type", toString());
		}
		return json;
	}

	public String getActionName() {
		if (action != null)
			return action.getName();
		return toString();
	}

	@Override
	public String toString() {
		// Yields "NestedLoop", the caption in quotes with a trailing space, or the action name
		// when the caption is null or empty. Without an action the result is the empty string
		// unless a subclass overrides this.
		StringBuilder str = new StringBuilder();
		if (action != null) {
			
			if(getAction() instanceof NestedLoopedMicroflowAction) {
				str.append("NestedLoop");
			} else {
				if (action.getCaption() != null && !"".equals(action.getCaption())) {
					str.append("'").append(action.getCaption()).append("' ").append("");
				} else {
					str.append("'").append(action.getName()).append("' ");
				}
			}
		}
		return str.toString();
	}

	public UUID getId() {
		return id;
	}
}

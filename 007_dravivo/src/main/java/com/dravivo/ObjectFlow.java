package com.dravivo;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;

import java.util.Map;

/**
 * A directed edge between two flow objects, optionally limited to a case value or marked as an
 * error handler path.
 */
public class ObjectFlow {
	private FlowObject origin;
	private FlowObject destination;
	private String caseValue;
	private boolean errorHandler;
	
	public ObjectFlow(String caseValue, boolean errorHandler) {
		this.caseValue = caseValue;
		this.errorHandler = errorHandler;
	}
	
	public ObjectFlow() {
	}
	
	public void setDestination(FlowObject destination) {
		this.destination = destination;
	}
	
	public void setOrigin(FlowObject origin) {
		this.origin = origin;
	}

	public void setCaseValue(String caseValue) {
		this.caseValue = caseValue;
	}
	
	public FlowObject getDestination() {
		return destination;
	}
	
	public FlowObject getOrigin() {
		return origin;
	}

	public String getCaseValue() {
		return caseValue;
	}

	public final boolean isErrorHandler() {
		return errorHandler;
	}

	public final void setErrorHandler(boolean errorHandler) {
		this.errorHandler = errorHandler;
	}

	// -- methods

	public boolean matches(LocalComponent component, Map<String, Object> variables) {
		// If the origin is not an activity node, all the flows must be evaluated.
		if (!(this.origin instanceof ActivityNode)) {
			// Non-split origins match every flow; findNextObject then picks by error handler flag
			// only.
			return true;
		}
		
		MicroflowAction action = this.origin.getAction();
		// If the parent action is not a split, all flows must be evaluated.
		if (!(action instanceof ExclusiveSplitAction || action instanceof InheritanceSplitAction)) {
			return true;
		}
		
		// If the caseValue is (default) then use the default anyway
		if("(default)".equals(this.caseValue)) {
			// A "(default)" flow matches any gateway output, so its place in the outgoing list
			// decides whether it wins over specific cases.
			return true;
		}
		
		// Output of the preceding gateway
		Object output = variables.get("$gatewayOutput");
		if (output == null) {
			// An empty output only matches the special (empty) case value.
			return "(empty)".equals(this.caseValue);
		}

		if (action instanceof ExclusiveSplitAction) {
			if(output instanceof IMetaEnumValue) {
				// Enum outputs compare by identifier and are case-sensitive, unlike the other
				// values below.
				return ((IMetaEnumValue)output).getIdentifier().equals(this.caseValue);
			} else {
				// Other values are compared case-insensitively
				return String.valueOf(output).equalsIgnoreCase(this.caseValue);
			}
		} else if (action instanceof InheritanceSplitAction) {
			// No need for more conversions, just check inheritance
			return component.core().isSubClassOf(this.caseValue, String.valueOf(output));			
		}
		// We should never get here.
		return true;
	}	
}

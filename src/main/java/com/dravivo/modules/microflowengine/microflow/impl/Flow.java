/*
 * An edge between two MicroflowObjects, marked as a normal or error flow and carrying a value that
 * findNextMicroflowObject tests through checkCondition. Only edges leaving a gateway or
 * inheritance split activity are conditional; they compare the scope's gateway output variable
 * with the flow value.
 */
package com.dravivo.modules.microflowengine.microflow.impl;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants;
import com.dravivo.modules.microflowengine.actions.other.GatewayAction;
import com.dravivo.modules.microflowengine.actions.other.InheritanceSplitAction;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;

import java.util.Map;

public class Flow {
	private MicroflowObject origin;
	private MicroflowObject destination;
	/**
	 * Branch label for conditional flows: "(default)" always matches, "(empty)" matches a null
	 * output, and any other value is compared with the output.
	 */
	private String flowValue;
	private boolean isErrorHandler;

	public Flow() {
	}

	public Flow(String flowValue, boolean isErrorHandler) {
		this.flowValue = flowValue;
		this.isErrorHandler = isErrorHandler;
	}

	public void setDestination(MicroflowObject destination) {
		this.destination = destination;
	}

	public void setOrigin(MicroflowObject origin) {
		this.origin = origin;
	}

	public void setFlowValue(String flowValue) {
		this.flowValue = flowValue;
	}

	public MicroflowObject getDestination() {
		return destination;
	}

	public MicroflowObject getOrigin() {
		return origin;
	}

	public String getFlowValue() {
		return flowValue;
	}

	public final boolean isErrorHandler() {
		return this.isErrorHandler;
	}

	public final void setErrorHandler(boolean isErrorHandler) {
		this.isErrorHandler = isErrorHandler;
	}

	public boolean checkCondition(LocalComponent component, Map<String, Object> variables) {
		// Flows from events and from non-splitting activities always match, so the origin simply
		// takes the first one with the right error flag.
		if (!(origin instanceof Activity)) {
			return true;
		}
		MicroflowAction originActivity = origin.getMicroflowAction();
		if (!(originActivity instanceof GatewayAction) && !(originActivity instanceof InheritanceSplitAction)) {
			return true;
		}
		if ("(default)".equals(flowValue)) {
			return true;
		}

		Object gatewayOutput = variables.get(MicroflowActionConstants.GATEWAY_OUTPUT_VARIABLE_NAME);
		// A null output can only follow an "(empty)" flow; this check comes after "(default)", so
		// a default flow still matches.
		if (gatewayOutput == null) {
			return "(empty)".equals(flowValue);
		}

		if (originActivity instanceof GatewayAction) {
			if (gatewayOutput instanceof IMetaEnumValue) {
				return ((IMetaEnumValue) gatewayOutput).getIdentifier().equals(flowValue);
			} else {
				// Non-enum values match case-insensitively on their string form, e.g. Boolean.TRUE
				// gives "true" and matches a flow value "True"; enum values need an exact
				// identifier match.
				return String.valueOf(gatewayOutput).equalsIgnoreCase(flowValue);
			}
		} else if (originActivity instanceof InheritanceSplitAction) {
			// Passes the flow value first and the output's string form second to isSubClassOf.
			return component.core().isSubClassOf(flowValue, String.valueOf(gatewayOutput));
		}
		return true;
	}
}

/*
 * Entry node with no incoming flows; executing it follows the first matching non-error outgoing
 * flow.
 */
package com.dravivo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StartObject extends FlowObject {
	public StartObject(List<ObjectFlow> outgoingFlows, UUID id) {
		super(new ArrayList<ObjectFlow>(), outgoingFlows, id);
	}

	@Override
	public FlowObject execute(MicroflowExecution microflow) {
		return findNextObject(microflow, false);
	}

	@Override
	public String toString() {
		return "Start";
	}
}

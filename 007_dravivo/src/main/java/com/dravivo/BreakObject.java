/*
 * Terminal node with no outgoing flows: executing it stores the Break marker as the microflow's
 * return value and returns null, which ends the execution loop.
 */
package com.dravivo;

import com.dravivo.modules.microflowengine.microflow.Break;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BreakObject extends FlowObject {
	public BreakObject(List<ObjectFlow> inflows, UUID id) {
		super(inflows, new ArrayList<ObjectFlow>(), id);
	}

	@Override
	public FlowObject execute(MicroflowExecution microflow) {
		microflow.setReturnValue(Break.instance());
		return null;
	}

	@Override
	public String toString() {
		return "Break";
	}
}

/*
 * A node that ends the microflow walk by storing the Break marker as the return value and
 * returning no next object; it is built with an empty list of outgoing flows.
 */
package com.dravivo.modules.microflowengine.microflow.impl;

import com.dravivo.modules.microflowengine.microflow.Break;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BreakEvent extends MicroflowObject {

	public BreakEvent(List<Flow> incomingFlows, UUID id) {
		super(incomingFlows, new ArrayList<Flow>(), id);
	}

	@Override
	public MicroflowObject execute(MicroflowImpl microflow) {
		microflow.setReturnValue(Break.instance());
		return null;
	}

	@Override
	public String toString() {
		return "Break";
	}

}

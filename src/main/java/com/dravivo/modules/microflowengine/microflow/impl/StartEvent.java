/*
 * Runtime start node with an empty incoming list; executing it returns the result of
 * findNextMicroflowObject called with false.
 */
package com.dravivo.modules.microflowengine.microflow.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StartEvent extends MicroflowObject {

	public StartEvent(List<Flow> outgoingFlows, UUID microflowObjectId) {
		super(new ArrayList<Flow>(), outgoingFlows, microflowObjectId);
	}

	@Override
	public MicroflowObject execute(MicroflowImpl microflowImpl) {
		return findNextMicroflowObject(microflowImpl, false);
	}

	@Override
	public String toString() {
		return "Start";
	}
}

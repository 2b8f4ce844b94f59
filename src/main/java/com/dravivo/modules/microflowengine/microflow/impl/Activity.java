/*
 * A plain microflow node for an activity, using MicroflowObject's execution and flow selection
 * unchanged.
 */
package com.dravivo.modules.microflowengine.microflow.impl;

import java.util.List;
import java.util.UUID;

public class Activity extends MicroflowObject {

	public Activity(List<Flow> incomingFlows, List<Flow> outgoingFlows, UUID id) {
		super(incomingFlows, outgoingFlows, id);
	}
	
}

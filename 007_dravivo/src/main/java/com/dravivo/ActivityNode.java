/*
 * Marks nodes that ObjectFlow.matches inspects for split actions; otherwise behaves exactly like
 * FlowObject.
 */
package com.dravivo;

import java.util.List;
import java.util.UUID;

public class ActivityNode extends FlowObject{
	public ActivityNode(List<ObjectFlow> incomingFlows, List<ObjectFlow> outgoingFlows, UUID id){
		super(incomingFlows, outgoingFlows,id);
	}
}

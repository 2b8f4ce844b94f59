/*
 * Rewrites a microflow definition in place. For a nested looped action it optimizes the nested
 * structure named in its input constants. A database retrieve without limit or offset is merged
 * into an AggregateRetrieveAction when its output feeds only one mergeable aggregate action, and
 * the retrieve node is spliced out. For inheritance and exclusive splits it only reorders the
 * outgoing flows. Nodes to delete are collected during the loop and removed afterwards, so the
 * list being iterated is never changed.
 */
package com.dravivo;

import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.model.microflows.ModelAggregateFunctionEnum;
import com.dravivo.modules.microflowengine.MicroflowEngineModule;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.actions.other.NestedLoopedMicroflowAction;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class MicroflowOptimizer {
	
    private final MicroflowEngineModule microflowEngine;
    
    LocalComponent component;
    /**
     * Case values that the split comparators always sort after the ordinary cases.
     */
    public final static String EMPTY_LABEL = "(empty)";
    public final static String DEFAULT_LABEL = "(default)";
	    
	public MicroflowOptimizer(LocalComponent component) {
		this.component = component;
		this.microflowEngine = component.microflowEngine();
	}

    /**
     * Returns the same definition it was given, after changing it in place.
     */
    public MicroflowDefinition optimize(MicroflowDefinition md) {
    	final List<FlowObject> flowObjectsToDelete = new ArrayList<>();
        for (FlowObject flowObject : md.getObjects()) {
        	processAction(flowObject, flowObjectsToDelete);  
        }
        for (final FlowObject removeFlowObject: flowObjectsToDelete) {
        	md.getObjects().remove(removeFlowObject);
        }
        return md;
    }
	
    private void processAction(FlowObject flowObject, final List<FlowObject> flowObjectsToDelete) {
        final MicroflowAction action = flowObject.getAction();
        if (action == null) {
            return;
        }
        if (action instanceof NestedLoopedMicroflowAction) {
        	NestedLoopedMicroflowAction nestedLoopedAction = (NestedLoopedMicroflowAction) action;
        	// The nested structure is looked up by the microflowStructure constant and optimized
        	// in place, so the returned value is not needed.
        	optimize(microflowEngine.getMicroflowStructure((String) nestedLoopedAction.getInputConstants().get("microflowStructure")));
        } else if (action instanceof RetrieveDatabaseMicroflowAction) {
        	RetrieveDatabaseMicroflowAction infoAction = (RetrieveDatabaseMicroflowAction) action;
			if ( !(infoAction.getInputConstants().get("limitExpression") == null
				&& infoAction.getInputConstants().get("offsetExpression") == null))
				return; //retrieves with a limit or offset are not merged
			// The search starts with no usage found and an empty visited list. That list is shared
			// by the whole recursion and also carries the blocked marker.
			FlowObject usage = findVariableUsage(infoAction.getOutputVariableName(), flowObject, null, new ArrayList<ObjectFlow>());
        	// Null means either no aggregate uses the variable or some use blocked the merge; both
        	// leave the retrieve as it is.
        	if (usage != null) {
        		AggregateRetrieveAction rfAction = buildAggregate(usage, infoAction);
        		usage.setAction(rfAction);
        		// The aggregate node now does the retrieve itself; the spliced-out retrieve node
        		// is queued for removal after the loop.
        		flowObjectsToDelete.add(mergeChain(flowObject));
        	}
        } else if (action instanceof InheritanceSplitAction) {
        	// Cases with more superclass names come first, so the most specific type is tested
        	// first. If c1 has 2 supers and c2 has 1, then 1.compareTo(2) is -1 and c1 sorts
        	// ahead. CoreException is wrapped because compare cannot throw checked exceptions.
        	Collections.sort(flowObject.getOutgoingFlows(), new Comparator<ObjectFlow>() {
				@Override
				public int compare(ObjectFlow f1, ObjectFlow f2) {
					String c1 = f1.getCaseValue();
					String c2 = f2.getCaseValue();
					try {
						if (c1.equals(c2)) return 0;
						if (c1.equals(EMPTY_LABEL)) return 1; //the empty case goes last
						if (c2.equals(EMPTY_LABEL)) return -1;
						Integer c1NbSuper = component.schemeManager().getSuperNames(c1).size();
						Integer c2NbSuper = component.schemeManager().getSuperNames(c2).size();
						return c2NbSuper.compareTo(c1NbSuper);
					} catch (CoreException e) {
						throw new CoreRuntimeException(e);
					}
				}
        	});
        } else if (action instanceof ExclusiveSplitAction) {
        	// Normal cases are ordered by String.compareTo, so "false" comes before "true". The
        	// default case follows them and error handler flows come after everything.
        	Collections.sort(flowObject.getOutgoingFlows(), new Comparator<ObjectFlow>() {
				@Override
				public int compare(ObjectFlow f1, ObjectFlow f2) {
					// Error handler flows go after all normal case flows and compare as
					// equal to each other.
					if (f1.isErrorHandler() && f2.isErrorHandler()) return 0;
					if (f1.isErrorHandler()) return 1;
					if (f2.isErrorHandler()) return -1;
					String c1 = f1.getCaseValue();
					String c2 = f2.getCaseValue();
					if (c1.equals(c2)) return 0;
					if (c1.equals(DEFAULT_LABEL)) return 1; //the default case goes last
					if (c2.equals(DEFAULT_LABEL)) return -1;
					return c1.compareTo(c2);
				}
        	});
        	
        }
    }
    
    /**
     * Depth-first search along outgoing flows, also entering nested looped microflows. It returns
     * the one aggregate node that uses varName, or null. A use by an end node, a use by any
     * non-aggregate action, a second use, or an aggregate over an unmergeable attribute adds the
     * null marker. Every caller up the recursion then returns null as well.
     */
    private FlowObject findVariableUsage(String varName, FlowObject fo, FlowObject lastUsage, List<ObjectFlow> visitedFlows) {
		for (ObjectFlow of : fo.getOutgoingFlows()) {
			if (!visitedFlows.contains(of)) {
				FlowObject foDest = of.getDestination();
				if (foDest instanceof EndNode) {
					if (foDest.getAction() != null && foDest.getAction().getInputVariableNames().contains(varName))
						return blocked(visitedFlows); //a variable used by an end node can't be merged
				} else {
					MicroflowAction action = foDest.getAction();
					if (action != null) {
						if (action.getInputVariableNames().contains(varName)) {
							// Only the first use may be an aggregate to merge; once lastUsage is
							// set, any further use blocks.
							if (action instanceof AggregateMicroflowAction && lastUsage == null) {
								String attrName = (String) ((AggregateMicroflowAction) action).getInputConstants().get("attributeName");
								// An empty attribute name is mergeable without a lookup; otherwise
								// the attribute must resolve to a primitive that is not virtual.
								boolean mergable = "".equals(attrName);
								if (!mergable) {
									IMetaPrimitive member = component.core().getMetaPrimitive(attrName);
									mergable |= (member!=null && !member.isVirtual());
								}
								if (!mergable)
									return blocked(visitedFlows);
								lastUsage = foDest;
							} else {
								return blocked(visitedFlows);
							}
						}
						if (action instanceof NestedLoopedMicroflowAction) {
		    				String sn = (String) ((NestedLoopedMicroflowAction)action).getInputConstants().get("microflowStructure");
		    				// The nested structure is searched from its start object with the same
		    				// visited list, so a use inside the loop body counts like one in the
		    				// outer flow.
		    				lastUsage = findVariableUsage(varName, microflowEngine.getMicroflowStructure(sn).getStartObject(), lastUsage, visitedFlows);
		    				if (visitedFlows.contains(null)) return null;
						}
					}
					// The flow is marked visited before recursing, so a cycle in the graph ends
					// instead of recursing forever.
					visitedFlows.add(of);
					lastUsage = findVariableUsage(varName, foDest, lastUsage, visitedFlows);
					if (visitedFlows.contains(null)) return null;
					
				}
			}
		}
        // An end node is never recursed into; reaching here without a block returns whatever usage
        // was found so far.
        return lastUsage;		
	}

	// Marks the search as stopped with a null entry in the visited list, so callers up the
	// recursion can tell a blocking usage from a branch where nothing was found.
	private static FlowObject blocked(List<ObjectFlow> visitedFlows) {
		visitedFlows.add(null);
		return null;
	}
	
	/**
	 * The new action takes the object type and xpathConstraint from the retrieve. It takes the
	 * function, attribute name, output variable and error handling type from the aggregate it
	 * replaces.
	 */
	private AggregateRetrieveAction buildAggregate(FlowObject aggregateFlowObject, RetrieveDatabaseMicroflowAction infoAction) {
		AggregateMicroflowAction aggregateAction = (AggregateMicroflowAction) aggregateFlowObject.getAction();
		IDataType returnType = (IDataType) infoAction.getInputConstants().get("returnType");
		String xpathConstraint = String.valueOf(infoAction.getInputConstants().get("xpathConstraint"));		
		ModelAggregateFunctionEnum aggregateFunction = (ModelAggregateFunctionEnum) aggregateAction.getInputConstants().get("aggregateFunction");
		String attributeName = String.valueOf(aggregateAction.getInputConstants().get("attributeName"));		
		String outputVar = aggregateAction.getOutputVariableName();
		
		AggregateRetrieveAction ara = new AggregateRetrieveAction(component, returnType.getObjectType(), xpathConstraint, aggregateFunction, attributeName, outputVar);
		ara.setErrorHandlingType(aggregateAction.getErrorHandlingType());
		return ara;
	}
	
	/**
	 * Splices the retrieve node out of the graph. With A->R->B and C->B, the result is A->B and
	 * C->B, where A's flow object is reused. Only the first outgoing flow is followed, so the node
	 * needs at least one outgoing flow.
	 */
	private FlowObject mergeChain(FlowObject infoAction) {
		
		List<ObjectFlow> incomingFlows = infoAction.getIncomingFlows();
		ObjectFlow nestedOF = infoAction.getOutgoingFlows().get(0);
		FlowObject toConnect = nestedOF.getDestination();
		for (ObjectFlow of : incomingFlows) {
			of.setDestination(toConnect);
		}
		List<ObjectFlow> outgoing = new ArrayList<>(toConnect.getIncomingFlows());
		outgoing.remove(nestedOF);
		for (ObjectFlow of : incomingFlows) {
			outgoing.add(of);
		}
		
		// The target keeps its other incoming flows; only the flow from the node is replaced.
		toConnect.setIncomingFlows(outgoing);
		// The dropped flow and the node lose all links, so nothing in the graph points back to
		// them.
		nestedOF.setOrigin(null);
		nestedOF.setDestination((FlowObject) null);
		infoAction.setIncomingFlows(null);
		infoAction.setOutgoingFlows(null);
		return infoAction;
	}

    
    
}

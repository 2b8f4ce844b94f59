/*
 * Rewrites a built microflow structure in place before it runs. For each object it recurses into
 * nested looped structures and sorts the outgoing flows of inheritance splits and gateways into a
 * fixed order. When a retrieve's list is read only by a single aggregate the database can compute,
 * that aggregate gets a database action and the retrieve is removed. Removals are collected during
 * the walk and applied afterwards.
 */
package com.dravivo.modules.microflowengine.microflowstructure;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.model.microflows.ModelAggregateFunctionEnum;
import com.dravivo.modules.microflowengine.MicroflowEngineModule;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.actions.list.AggregateAction;
import com.dravivo.modules.microflowengine.actions.list.AggregateUsingDatabaseAction;
import com.dravivo.modules.microflowengine.actions.mxobject.RetrieveByXPathAction;
import com.dravivo.modules.microflowengine.actions.other.GatewayAction;
import com.dravivo.modules.microflowengine.actions.other.InheritanceSplitAction;
import com.dravivo.modules.microflowengine.actions.other.NestedLoopedMicroflowAction;
import com.dravivo.modules.microflowengine.microflow.impl.EndEvent;
import com.dravivo.modules.microflowengine.microflow.impl.Flow;
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowObject;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class MicroflowStructureOptimizer {

    private final MicroflowEngineModule microflowEngine;
    LocalComponent component;

    public MicroflowStructureOptimizer(LocalComponent component) {
		this.component = component;
		this.microflowEngine = component.microflowEngine();
    }

    /**
     * Objects to drop are gathered first and removed after the loop, because removing from the
     * list while the for-each loop walks it would break the iteration. The same instance that was
     * passed in is returned.
     */
    public MicroflowStructure optimizeStructure(MicroflowStructure microflowStructure) {
        List<MicroflowObject> toRemove = new ArrayList<>();
        for (MicroflowObject microflowObject : microflowStructure.getMicroflowObjects()) {
            optimizeMicroflowObject(microflowObject, toRemove);
        }
        for (MicroflowObject microflowObject : toRemove) {
            microflowStructure.getMicroflowObjects().remove(microflowObject);
        }
        return microflowStructure;
    }

    private void optimizeMicroflowObject(MicroflowObject microflowObject, List<MicroflowObject> toRemove) {
        MicroflowAction action = microflowObject.getMicroflowAction();
        if (action == null) {
            return;
        }

        if (action instanceof NestedLoopedMicroflowAction) {
            NestedLoopedMicroflowAction nestedLoopedAction = (NestedLoopedMicroflowAction) action;
            // The nested structure is looked up by the name in the action's microflowStructure
            // constant and optimized in place, so its removals apply to its own object list.
            String microflowStructureName = (String) nestedLoopedAction.getInputConstants().get("microflowStructure");
            MicroflowStructure structure = microflowEngine.getMicroflowStructure(microflowStructureName);
            optimizeStructure(structure);
        } else if (action instanceof RetrieveByXPathAction) {
            RetrieveByXPathAction retrieveByXPathAction = (RetrieveByXPathAction) action;
            // Only unbounded retrieves are replaced; a limit or an offset expression keeps the
            // retrieve as it is.
            if (retrieveByXPathAction.getInputConstants().get("limitExpression") != null
                    || retrieveByXPathAction.getInputConstants().get("offsetExpression") != null) {
                return;
            }

            // Searches downstream from the retrieve for the aggregate reading its output variable,
            // starting with no aggregate found and an empty visited list.
            MicroflowObject aggregateObject = findAggregateToOptimize(retrieveByXPathAction.getOutputVariableName(), microflowObject, null, new ArrayList<>());

            if (aggregateObject != null) {
            	// The aggregate object keeps its place in the graph and gets the database action.
            	// The retrieve is unlinked now but leaves the object list only after the walk.
            	aggregateObject.setMicroflowAction(createOptimizedAggregateAction(aggregateObject, retrieveByXPathAction));
                toRemove.add(removeObsoleteRetrieveMicroflowObject(microflowObject));
            }
        } else if (action instanceof InheritanceSplitAction) {
            // Orders subtype cases most specific first and the (empty) case last. The rank is the
            // number of super names: if A has 2 and B has none, compare(A, B) compares 0 with 2
            // and gives -1, so A sorts before B.
            Collections.sort(microflowObject.getOutgoingFlows(), new Comparator<Flow>() {
                @Override
                public int compare(Flow flow1, Flow flow2) {
                    String flowValue1 = flow1.getFlowValue();
                    String flowValue2 = flow2.getFlowValue();
                    int comparisonResult = 0;
                    try {
                        if (flowValue1.equals(flowValue2)) {
                            comparisonResult = 0;
                        } else if (flowValue1.equals(EMPTY)) {
                            comparisonResult = 1;
                        } else if (flowValue2.equals(EMPTY)) {
                            comparisonResult = -1;
                        } else {
                            comparisonResult = Integer.valueOf(component.schemeManager().getSuperNames(flowValue2).size())
                                    .compareTo(Integer.valueOf(component.schemeManager().getSuperNames(flowValue1).size()));
                        }
                    } catch (CoreException e) {
                        // A Comparator cannot throw checked exceptions, so a lookup failure is
                        // rethrown unchecked and aborts the sort.
                        throw new CoreRuntimeException(e);
                    }
                    return comparisonResult;
                }
            });
        } else if (action instanceof GatewayAction) {
            // Named cases sort alphabetically with the default case last; error flows sort after
            // all cases and compare as equal to each other.
            Collections.sort(microflowObject.getOutgoingFlows(), new Comparator<Flow>() {
                @Override
                public int compare(Flow flow1, Flow flow2) {
                    int comparisonResult;
                    // error flows go after the cases
                    if (flow1.isErrorHandler() || flow2.isErrorHandler()) {
                    	return Boolean.compare(flow1.isErrorHandler(), flow2.isErrorHandler());
                    }
                    String flowValue1 = flow1.getFlowValue();
                    String flowValue2 = flow2.getFlowValue();
                    if (flowValue1.equals(flowValue2)) {
                        return 0;
                    } else if (flowValue1.equals(DEFAULT_CASE)) {
                        comparisonResult = 1;
                    } else if (flowValue2.equals(DEFAULT_CASE)) {
                        comparisonResult = -1;
                    } else {
                        // Named cases compare with String.compareTo, which is case-sensitive: "B"
                        // sorts before "a".
                        comparisonResult = flowValue1.compareTo(flowValue2);
                    }
                    return comparisonResult;
                }
            });
        }
    }

    /**
     * Flow value that the inheritance split ordering puts last.
     */
    public static final String EMPTY = "(empty)";

    /**
     * Flow value that the gateway ordering puts after all named cases but before error flows.
     */
    public static final String DEFAULT_CASE = "(default)";

    /**
     * Returns the only aggregate that reads the retrieved list, or null if the list is used
     * anywhere else, returned from an end event, or read by more than one aggregate or by one
     * that the database cannot compute.
     */
    MicroflowObject findAggregateToOptimize(String retrieveResultName, MicroflowObject currentObj, MicroflowObject previousAggregate, List<Flow> visitedFlows) {
        // The search goes depth-first over outgoing flows. The aggregate found so far is passed
        // down and returned up, so a second reader on any path is caught. visitedFlows is shared
        // by the whole search, nested structures included, so no flow is walked twice.
        MicroflowObject aggregateObject = previousAggregate;
        for (Flow outgoingFlow : currentObj.getOutgoingFlows()) {
            if (!visitedFlows.contains(outgoingFlow)) {
                MicroflowObject destination = outgoingFlow.getDestination();
                // End events have no action. They block only if their return expression references
                // the list, and otherwise end this branch.
                if (destination instanceof EndEvent) {
                    MxExpression returnExpr = ((EndEvent) destination).returnValueExpr();
                    if (returnExpr != null && returnExpr.referencedVariables().contains(retrieveResultName)) {
                        return blocked(visitedFlows);
                    }
                    continue;
                }
                MicroflowAction action = destination.getMicroflowAction();
				if (action != null) {
					if (action.getInputVariableNames().contains(retrieveResultName)) {
	                    // A reader that is not an aggregate, or a second aggregate after one was
	                    // already found, blocks the rewrite.
	                    if (!(action instanceof AggregateAction) || (aggregateObject != null)) {
	                        return blocked(visitedFlows);
	                    }
	                    AggregateAction aggregateAction = (AggregateAction) action;
	                    String attributeName = (String) aggregateAction.getInputConstants().get("attributeName");
	                    // An empty attribute name is accepted as it is; otherwise the attribute
	                    // must resolve to a primitive that is not virtual.
	                    boolean canUse = "".equals(attributeName);
	                    if (!canUse) {
	                        IMetaPrimitive prim = component.core().getMetaPrimitive(attributeName);
	                        canUse |= ((prim != null) && !prim.isVirtual());
	                    }
	                    if (!canUse) {
	                        return blocked(visitedFlows);
	                    }
	                    aggregateObject = destination;
	                }

	                // A nested looped call is searched from its start object with the current
	                // aggregate, so a reader inside it counts too. A null entry in visitedFlows
	                // after the call means the nested search was blocked.
	                if (action instanceof NestedLoopedMicroflowAction) {
	                    NestedLoopedMicroflowAction nestedAction = (NestedLoopedMicroflowAction) action;
	                    String structureName = (String) nestedAction.getInputConstants().get("microflowStructure");
	                    MicroflowStructure microflowStructure = microflowEngine.getMicroflowStructure(structureName);
	                    aggregateObject = findAggregateToOptimize(retrieveResultName, microflowStructure.getStartMicroflowObject(), aggregateObject, visitedFlows);
	                    if (visitedFlows.contains(null)) return null;
	                }
				}

                // The flow is marked before recursing, so a path that loops back to this flow
                // stops there.
                visitedFlows.add(outgoingFlow);
                aggregateObject = findAggregateToOptimize(retrieveResultName, destination, aggregateObject, visitedFlows);
                // A block anywhere below makes the whole search return null, even if an aggregate
                // was found on another branch.
                if (visitedFlows.contains(null)) return null;
            }
        }
        return aggregateObject;
    }

    // Marks the search as stopped with a null entry in the visited flows, so callers up the
    // recursion can tell a blocking usage from a branch where nothing was found.
    private static MicroflowObject blocked(List<Flow> visitedFlows) {
        visitedFlows.add(null);
        return null;
    }

    /**
     * Builds the database aggregate from the retrieve's object type and XPath constraint and the
     * aggregate's function and attribute. It writes to the aggregate's output variable and copies
     * its error handling type, so later actions read the same variable and errors are handled as
     * before.
     */
    private AggregateUsingDatabaseAction createOptimizedAggregateAction(MicroflowObject microflowObject, RetrieveByXPathAction retrieveByXPathAction) {
        AggregateAction aggregateAction = (AggregateAction) microflowObject.getMicroflowAction();
        IDataType inputType = (IDataType) retrieveByXPathAction.getInputConstants().get("returnType");
        String xpathConstraint = String.valueOf(retrieveByXPathAction.getInputConstants().get("xpathConstraint"));
        ModelAggregateFunctionEnum aggregateFunction = (ModelAggregateFunctionEnum) aggregateAction.getInputConstants()
                .get("aggregateFunction");
        String attributeName = String.valueOf(aggregateAction.getInputConstants().get("attributeName"));
        String outputVariableName = aggregateAction.getOutputVariableName();
        AggregateUsingDatabaseAction myAggregateAction = new AggregateUsingDatabaseAction(component, inputType.getObjectType(), xpathConstraint, aggregateFunction,
                attributeName, outputVariableName);
        myAggregateAction.setErrorHandlingType(aggregateAction.getErrorHandlingType());
        return myAggregateAction;
    }

    /**
     * Takes a retrieve out of the graph. Each incoming flow is pointed at the destination of its
     * first outgoing flow, and that outgoing flow is dropped. Example: f1 enters R, g leads from R
     * to A, and h also enters A; afterwards f1 leads to A, and A's incoming flows are [h, f1].
     */
    private MicroflowObject removeObsoleteRetrieveMicroflowObject(MicroflowObject microflowObject) {
        List<Flow> incomingFlows = microflowObject.getIncomingFlows();
        Flow outgoingFlow = microflowObject.getOutgoingFlows().get(0);
        MicroflowObject destination = outgoingFlow.getDestination();
        for (Flow flow : incomingFlows) {
            flow.setDestination(destination);
        }
        // Give the destination its own copy of the incoming flows, keeping its other incoming flows
        List<Flow> incomingFlowsCopy = new ArrayList<>(destination.getIncomingFlows());
        incomingFlowsCopy.remove(outgoingFlow);
        for (Flow flow : incomingFlows) {
            incomingFlowsCopy.add(flow);
        }
        destination.setIncomingFlows(incomingFlowsCopy);
        // The dropped flow and the retrieve lose all their links before the retrieve is returned
        // for removal.
        outgoingFlow.setOrigin(null);
        outgoingFlow.setDestination(null);
        microflowObject.setIncomingFlows(null);
        microflowObject.setOutgoingFlows(null);
        return microflowObject;
    }
}

/*
 * Rewrites a microflow model in place before it runs. optimize passes each node to processAction,
 * which optimizes the structures of nested looped actions recursively, folds a retrieve whose list
 * feeds only one qualifying aggregate into that aggregate, and sorts the outgoing edges of
 * SortByInheritanceAction and SortByNameAction nodes. Folded retrieve nodes are unlinked by
 * mergeIntoNext and removed from the node list only after optimize's loop ends. findSoleConsumer
 * shares one seen-edge list across its recursion, both to stop revisits and to carry a rejection
 * marker.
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

/**
 * Bundles common microflow patterns, so that they can be handled by a single action:
 *
 *  1. A retrieve whose result list is only consumed by an aggregate function is replaced by a
 *     single aggregate over the retrieve's XPath constraint.
 *
 *  2. Outgoing edges of some actions are sorted by special criteria, for example inheritance depth or name.
 */

public final class MicroflowOptimizer
{
    private final MicroflowEngineModule engine;

    /**
     * Used for scheme lookups when sorting, metadata lookups in the consumer search and building
     * aggregate calls.
     */
    LocalComponent component;
    public static final String EMPTY_LABEL = "(empty)";
    public static final String DEFAULT_LABEL = "(default)";

    public MicroflowOptimizer(LocalComponent component) {
        this.component = component;
        engine = component.microflowEngine();
    }

    /**
     * Returns the same model it was given. Disposable nodes are removed after the loop because
     * removing them from the list being iterated would disturb the iteration.
     */
    public MicroflowModel optimize(MicroflowModel model)
    {
        List<MicroflowNode> disposableNodes = new ArrayList<MicroflowNode>();
        for (MicroflowNode node : model.getNodes())
            processAction(node, disposableNodes);

        for (MicroflowNode disposable : disposableNodes)
            model.getNodes().remove(disposable);

        return model;
    }

    private void processAction(MicroflowNode node, List<MicroflowNode> disposableNodes)
    {
        MicroflowAction action = node.getAction();

        if (action == null)
            return;

        if (action instanceof NestedLoopedMicroflowAction) {
            NestedLoopedMicroflowAction loop = (NestedLoopedMicroflowAction)action;
            // The nested structure is found by its microflowStructure constant; the return value
            // is unused because optimize changes the model in place.
            MicroflowModel nestedModel = engine.getMicroflowStructure((String)loop.getInputConstants().get("microflowStructure"));
            optimize(nestedModel);
        }
        else if (action instanceof RetrieveAction)
        {
            RetrieveAction retrieve = (RetrieveAction)action;
            // The aggregate built by createAggregate carries only the XPath constraint, so a
            // retrieve with a limit or offset is left alone.
            if (retrieve.getInputConstants().get("limitExpression") != null || retrieve.getInputConstants().get("offsetExpression") != null)
                return;

            MicroflowNode aggregate = findSoleConsumer(retrieve.getOutputVariableName(), node, null, new ArrayList<MicroflowEdge>());
            if (aggregate != null)
            {
                // The aggregate node takes over the query; the retrieve node is only queued for
                // removal because optimize is still iterating the node list.
                aggregate.setAction(createAggregate(aggregate, retrieve));
                disposableNodes.add(mergeIntoNext(node));
            }
        }
        else if (action instanceof SortByInheritanceAction)
        {
            // Puts edges whose name has more super names first, for example a type with two
            // ancestors before one with one, and EMPTY_LABEL edges last.
            Collections.sort(node.getEdges(), new Comparator() {

                public int compareByInheritance(MicroflowEdge first, MicroflowEdge second)
                {
                    String firstTo = first.getName(), secondTo = second.getName();

                    try {

                        if (firstTo.equals(secondTo))
                            return 0;

                        if (firstTo.equals(EMPTY_LABEL))
                            return 1;
                        if (secondTo.equals(EMPTY_LABEL))
                            return -1;

                        return Integer.valueOf(component.schemeManager().getSuperNames(secondTo).size()).compareTo(component.schemeManager().getSuperNames(firstTo).size());
                    }
                    catch (CoreException e) {
                        // Comparator.compare cannot throw checked exceptions, so a CoreException
                        // from the scheme manager leaves the sort as a CoreRuntimeException.
                        throw new CoreRuntimeException(e);
                    }
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareByInheritance((MicroflowEdge)o1, (MicroflowEdge)o2);
                }
            });
        }
        else if (action instanceof SortByNameAction)
        {
            Collections.sort(node.getEdges(), new Comparator() {

                public int compareByName(MicroflowEdge first, MicroflowEdge second)
                {
                    // A default edge sorts after every named edge, and two default edges compare
                    // equal.
                    if (first.isDefault() != second.isDefault())
                        return first.isDefault() ? 1 : -1;
                    if (first.isDefault())
                        return 0;
                    String firstTo = first.getName(), secondTo = second.getName();

                    if (firstTo.equals(secondTo))
                        return 0;

                    // A plain edge named DEFAULT_LABEL also sorts after every other named edge.
                    if (firstTo.equals(DEFAULT_LABEL))
                        return 1;
                    if (secondTo.equals(DEFAULT_LABEL))
                        return -1;

                    // String.compareTo is case-sensitive: "Zeta" sorts before "alpha" because
                    // uppercase letters have lower character codes.
                    return firstTo.compareTo(secondTo);
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareByName((MicroflowEdge)o1, (MicroflowEdge)o2);
                }
            });
        }
    }

    /**
     * Walks the flow from the given node and returns the aggregate node that is the only consumer
     * of the variable, or null when the variable is used anywhere else.
     */
    private MicroflowNode findSoleConsumer(String variableName, MicroflowNode node, MicroflowNode candidate, List<MicroflowEdge> seenEdges)
    {
        for (MicroflowEdge edge : node.getEdges())
        {
            // Skipping walked edges keeps cycles from recursing forever, and the list is shared
            // with the walks of nested structures.
            if (seenEdges.contains(edge))
                continue;

            MicroflowNode target = edge.getTarget();
            // A flow end that reads the variable rejects; the walk never continues past a flow
            // end.
            if (target instanceof FlowEndAction)
            {
                if (target.getAction() != null)
                {
                    List<String> inputs = target.getAction().getInputVariableNames();
                    if (inputs.contains(variableName))
                        return rejectConsumer(seenEdges);
                }
            }
            else
            {
                MicroflowAction action = target.getAction();
                if (action != null)
                {
                    List<String> inputs = action.getInputVariableNames();

                    if (inputs.contains(variableName))
                    {
                        // Only the first qualifying aggregate becomes the candidate; a second one,
                        // or any other action reading the variable, rejects.
                        if (action instanceof AggregateFunctionAction && candidate == null)
                        {
                            String attributeName = (String)((AggregateFunctionAction)action).getInputConstants().get("attributeName");
                            // An empty attribute name qualifies at once; otherwise the attribute
                            // must resolve to metadata that is not virtual, so a missing or
                            // virtual attribute rejects.
                            boolean isCountVariant = "".equals(attributeName);
                            if (!isCountVariant)
                            {
                                IMetaPrimitive metaAttribute = component.core().getMetaPrimitive(attributeName);
                                isCountVariant = isCountVariant || (metaAttribute != null && !metaAttribute.isVirtual());
                            }

                            if (isCountVariant)
                                candidate = target;
                            else
                                return rejectConsumer(seenEdges);
                        }
                        else
                            return rejectConsumer(seenEdges);
                    }

                    // A looped action's nested structure is walked from its start node with the
                    // same candidate and seen list, so a use inside it counts like one outside.
                    if (action instanceof NestedLoopedMicroflowAction)
                    {
                        NestedLoopedMicroflowAction loop = (NestedLoopedMicroflowAction)action;
                        MicroflowModel nestedModel = engine.getMicroflowStructure((String)loop.getInputConstants().get("microflowStructure"));
                        candidate = findSoleConsumer(variableName, nestedModel.getStartNode(), candidate, seenEdges);
                        // A null entry left by rejectConsumer anywhere below means the whole
                        // search failed.
                        if (seenEdges.contains(null))
                            return null;
                    }
                }

                // Recording the edge before descending makes a later cycle back to it a no-op.
                seenEdges.add(edge);
                // The result of the recursive call replaces candidate. If a deeper part of the
                // walk rejects the variable, the whole walk returns null.
                candidate = findSoleConsumer(variableName, target, candidate, seenEdges);
                if (seenEdges.contains(null))
                    return null;
            }
        }

        return candidate;
    }

    private MicroflowNode rejectConsumer(List<MicroflowEdge> seenEdges)
    {
        // A null entry marks the whole walk as rejected for every call sharing the list.
        seenEdges.add(null);
        return null;
    }

    /**
     * Keeps the aggregate's function, attribute, output variable and error handling, and takes the
     * object type and XPath constraint from the retrieve.
     */
    private AggregateFunctionCall createAggregate(MicroflowNode aggregate, RetrieveAction retrieve)
    {
        AggregateFunctionAction aggregateAction = (AggregateFunctionAction)aggregate.getAction();

        IDataType returnType = (IDataType)retrieve.getInputConstants().get("returnType");
        String xPathConstraint = String.valueOf(retrieve.getInputConstants().get("xpathConstraint"));
        ModelAggregateFunctionEnum aggregateFunction = (ModelAggregateFunctionEnum)aggregateAction.getInputConstants().get("aggregateFunction");
        String attributeName = String.valueOf(aggregateAction.getInputConstants().get("attributeName"));
        String resultVariable = aggregateAction.getOutputVariableName();

        AggregateFunctionCall result = new AggregateFunctionCall(component, returnType.getObjectType(), xPathConstraint, aggregateFunction, attributeName, resultVariable);
        result.setErrorHandlingType(aggregateAction.getErrorHandlingType());

        return result;
    }

    /**
     * Splices the node out by routing each incoming edge to the target of its first outgoing edge,
     * so the node needs at least one outgoing edge. For a chain A to R to B, A's edge now targets
     * B, B's incoming list swaps the R-to-B edge for A's edge, and R is returned without edges for
     * disposal.
     */
    private MicroflowNode mergeIntoNext(MicroflowNode node)
    {
        List incomingEdges = node.getIncomingEdges();

        MicroflowEdge successor = (MicroflowEdge)node.getEdges().get(0);
        MicroflowNode successorTarget = successor.getTarget();
        for (MicroflowEdge predecessor : (List<MicroflowEdge>)incomingEdges)
        {
            predecessor.setTarget(successorTarget);
        }

        List<MicroflowEdge> pseudoEdges = new ArrayList<MicroflowEdge>(successorTarget.getIncomingEdges());
        pseudoEdges.remove(successor);
        for (MicroflowEdge predecessor : (List<MicroflowEdge>)incomingEdges)
            pseudoEdges.add(predecessor);

        // The successor's incoming edges take the former incoming edges in place of the old edge.
        successorTarget.setIncomingEdges(pseudoEdges);

        // The old outgoing edge is detached at both ends so nothing reaches R or B through it.
        successor.setOrigin(null);
        successor.setTarget((MicroflowNode)null);

        node.setEdges(null);
        node.setIncomingEdges(null);

        return node;
    }
}

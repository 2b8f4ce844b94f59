/*
 * Turns a stored microflow's objects and sequence flows into a graph of MicroflowNode objects
 * joined by MicroflowEdge objects, then wraps that graph in a MicroflowModel. convert first makes
 * one edge per sequence flow and files it in two maps, one keyed by origin object and one by
 * destination object. Exclusive merges are skipped: a flow into a merge is pointed at the first
 * non-merge element after it. It then visits each object once, and the per-kind convert methods
 * look their edges up in those maps, so both maps must be complete before any object is visited.
 * Activities and splits that lack flows on either side get a synthesized start or end node.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.component.ICore;
import com.dravivo.languages.LanguageParser;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.model.microflows.ModelActivity;
import com.dravivo.model.microflows.ModelBreakEvent;
import com.dravivo.model.microflows.ModelContinueEvent;
import com.dravivo.model.microflows.ModelEndEvent;
import com.dravivo.model.microflows.ModelErrorEvent;
import com.dravivo.model.microflows.ModelExclusiveMerge;
import com.dravivo.model.microflows.ModelExclusiveSplit;
import com.dravivo.model.microflows.ModelInheritanceSplit;
import com.dravivo.model.microflows.ModelMicroflow;
import com.dravivo.model.microflows.ModelMicroflowBase;
import com.dravivo.model.microflows.ModelMicroflowObject;
import com.dravivo.model.microflows.ModelMicroflowObjectCollection;
import com.dravivo.model.microflows.ModelMicroflowParameter;
import com.dravivo.model.microflows.ModelSequenceFlow;
import com.dravivo.model.microflows.ModelStartEvent;
import com.dravivo.modelstorage.ModelElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converts a ModelMicroflowObjectCollection to MicroflowModel
 */
public final class MicroflowConverter {
    /**
     * Supplies the expression parse context for end-event return values and the action attached to
     * each activity node.
     */
    private final MicroflowActionFactory2 parserContext;
    private final ICore core;

    public MicroflowConverter(ICore core, MicroflowActionFactory2 parserContext) {
        this.parserContext = parserContext;
        this.core = core;
    }

    /**
     * The start node is the one from the start event or, failing that, from the last activity
     * found with no incoming flow. It stays null if neither occurs.
     */
    public MicroflowModel convert(String microflowName,
                                               ModelMicroflowObjectCollection modelMicroflowObjects) {
        // Sequence flows and microflow-level settings come from the enclosing microflow element,
        // not from the object collection itself.
        ModelMicroflowBase mfActions = findMicroflowBase(modelMicroflowObjects);

        List<MicroflowNode> nodes = Lists.newArrayList();
        MicroflowNode startNode = null;
        List<ParameterInfo> parameters = Lists.newArrayList();

        // Collect the incoming edges per destination and the outgoing edges per origin
        Map<ModelMicroflowObject, List<MicroflowEdge>> incomingSeqFlows = Maps.newHashMap();
        // The same edge instance goes into both maps, so setting its origin from one side and its
        // destination from the other completes it.
        Map<ModelMicroflowObject, List<MicroflowEdge>> outgoingSeqFlows = Maps.newHashMap();
        for (ModelSequenceFlow sequenceFlow : mfActions.getSequenceFlows()) {
            ModelMicroflowObject origin = sequenceFlow.getOriginPointer();
            ModelMicroflowObject destination = sequenceFlow.getDestinationPointer();

            // Merges are eliminated from the graph
            if(origin instanceof ModelExclusiveMerge) {
                // Nothing to do, will handle on the other side
                continue;
            } else {

                // The loop follows each merge's first outgoing flow until it reaches a non-merge,
                // so a flow A to merge to merge to B is filed as a single edge A to B. Flows
                // leaving merges were skipped above, so merges vanish from the graph.
                if (destination instanceof ModelExclusiveMerge) {
                    // If there is a merge, follow it to the next element that is not a merge
                    boolean destinationIsNode = false;
                    while (destination instanceof ModelExclusiveMerge) {
                        List<ModelSequenceFlow> sub = destination.getOutgoingSequenceFlows();
                        // A merge with no outgoing flow ends the chain; the flow is then closed
                        // with a fresh end node instead of being filed as incoming anywhere.
                        if(sub.size() == 0) {
                            destinationIsNode = true;
                            break;
                        }
                        destination = sub.get(0).getDestinationPointer();
                    }
                    if(destinationIsNode) {
                        // Merge has no child
                        linkFlowToObject(sequenceFlow, origin, outgoingSeqFlows, nodes);
                        continue;
                    }
                }
            }

            // same edge creation as in linkFlowToObject
            String newCaseCondition = sequenceFlow.getNewCaseValue().getStringRepresentation();
            // An empty case value means an unconditional flow and becomes a null condition: ""
            // gives null, while "true" is kept as "true". The error-handler flag is carried over
            // unchanged.
            MicroflowEdge edge = new MicroflowEdge("".equals(newCaseCondition) ?  null : newCaseCondition, sequenceFlow.getIsErrorHandler());

            // Edges accumulate per object in the order the sequence flows are listed.
            List<MicroflowEdge> destFlows = incomingSeqFlows.containsKey(destination) ?
                incomingSeqFlows.get(destination) : new ArrayList<>();

            destFlows.add(edge);
            incomingSeqFlows.put(destination, destFlows);

            List<MicroflowEdge> originFlows = outgoingSeqFlows.containsKey(origin) ?
                outgoingSeqFlows.get(origin) : new ArrayList<>();

            originFlows.add(edge);
            outgoingSeqFlows.put(origin, originFlows);
        }

        // if the microflow has no objects, connect a start node directly to an end node
        if(modelMicroflowObjects.getObjects().size() == 0) {
            MicroflowEdge seqFlow = new MicroflowEdge();
            StartNode sNode = new StartNode(Lists.newArrayList(seqFlow), null);
            FlowEndAction endAction = new FlowEndAction(core, Lists.newArrayList(seqFlow),
                null);
            seqFlow.setOrigin(sNode);
            seqFlow.setDestination(endAction);
            nodes.add(sNode);
            nodes.add(endAction);
            startNode = sNode;
        } else {

            // Building a graph by parsing activities, start node and end node
            for (ModelMicroflowObject microflowObject : modelMicroflowObjects.getObjects()) {
                // Objects of any other kind, such as merges, produce no node here.
                if (microflowObject instanceof ModelStartEvent) {
                    startNode = convertStartEvent((ModelStartEvent) microflowObject, outgoingSeqFlows, nodes);
                } else if (microflowObject instanceof ModelEndEvent) {
                    convertEndEvent((ModelEndEvent) microflowObject, incomingSeqFlows, nodes);
                } else if (microflowObject instanceof ModelErrorEvent) {
                    convertErrorEvent((ModelErrorEvent) microflowObject, incomingSeqFlows, nodes);
                } else if (microflowObject instanceof ModelContinueEvent) {
                    convertContinueEvent((ModelContinueEvent) microflowObject, incomingSeqFlows, nodes);
                } else if (microflowObject instanceof ModelBreakEvent) {
                    convertBreakEvent((ModelBreakEvent) microflowObject, incomingSeqFlows, nodes);
                } else if ((microflowObject instanceof ModelActivity) ||
                    (microflowObject instanceof ModelExclusiveSplit) ||
                    (microflowObject instanceof ModelInheritanceSplit)) {

                    // Exclusive and inheritance splits are converted the same way as activities;
                    // the action factory decides what each one does.
                    MicroflowNode returnedStartNode = convertActivity(microflowName, microflowObject, incomingSeqFlows,
                        outgoingSeqFlows, nodes);
                    // the activity is the first if there is no incoming flow; a start node was created for it.
                    if(returnedStartNode != null) {
                        startNode = returnedStartNode;
                    }
                } else if(microflowObject instanceof ModelMicroflowParameter) {
                    ModelMicroflowParameter parameter = (ModelMicroflowParameter) microflowObject;
                    // Parameters keep the order in which the collection lists them.
                    parameters.add(new ParameterInfo(parameter.getName(), parameter.getType()));
                }
            }
        }

        // Only a full microflow carries concurrency settings. For any other base, the model allows
        // concurrent execution and has no concurrency error message or microflow. In both cases
        // the skip-entity-access flag is the inverse of the element's apply-entity-access setting.
        if(mfActions instanceof ModelMicroflow) {
            ModelMicroflow msf = (ModelMicroflow) mfActions;
            return new MicroflowModel(microflowName, startNode, nodes, parameters, msf.getAllowConcurrentExecution(), String.valueOf(msf.getConcurrenyErrorMessage().getId()), msf.getConcurrencyErrorMicroflow(), mfActions.getReturnType(), !mfActions.getApplyEntityAccess(), mfActions.getId());
        } else {
            return new MicroflowModel(microflowName, startNode, nodes, parameters, true, null, null, mfActions.getReturnType(), !mfActions.getApplyEntityAccess(), mfActions.getId());
        }
    }

    // Links a flow that ends in a merge without outgoing flows to a new end node,
    // registers the flow for the given object and adds the end node to the node list.
    private void linkFlowToObject(ModelSequenceFlow flow, ModelMicroflowObject destination,
        Map<ModelMicroflowObject, List<MicroflowEdge>> flows, List<MicroflowNode> nodes) {
        // convert passes the flow's origin as the key, so the edge becomes one of the origin's
        // outgoing edges. Its origin node is set later, when that origin object is converted and
        // reads the edge back from the map.
        String newCaseCondition = flow.getNewCaseValue().getStringRepresentation();
        MicroflowEdge edge = new MicroflowEdge("".equals(newCaseCondition) ?  null : newCaseCondition, flow.getIsErrorHandler());
        List<MicroflowEdge> destFlows = flows.containsKey(destination) ? flows.get(destination) : new ArrayList<>();
        destFlows.add(edge);
        flows.put(destination, destFlows);
        List<MicroflowEdge> list = Lists.newArrayList();
        list.add(edge);
        FlowEndAction endNode = new FlowEndAction(core, list, null);
        edge.setDestination(endNode);
        nodes.add(endNode);
    }

    /**
     * Climbs the container chain until it reaches a microflow base; the given element must lie
     * inside one.
     */
    private ModelMicroflowBase findMicroflowBase(ModelElement context) {
        while(!(context instanceof ModelMicroflowBase)) {
            context = context.getContainer();
        }

        return (ModelMicroflowBase) context;
    }

    /**
     * Expects the start event to have outgoing edges in the map; only the first of them is given
     * this node as its origin.
     */
    private MicroflowNode convertStartEvent(ModelStartEvent microflowObject,
                                    Map<ModelMicroflowObject, List<MicroflowEdge>> outgoingSeqFlows, List<MicroflowNode> nodes) {
        List<MicroflowEdge> edges = outgoingSeqFlows.get(microflowObject);
        StartNode startNode = new StartNode(edges, null);
        edges.get(0).setOrigin(startNode);
        nodes.add(startNode);
        return startNode;
    }

    private void convertEndEvent(ModelEndEvent microflowObject, Map<ModelMicroflowObject,
                                    List<MicroflowEdge>> incomingSeqFlows, List<MicroflowNode> nodes) {
        List<MicroflowEdge> edges = incomingSeqFlows.get(microflowObject);
        // An empty return value means no return expression; any other text is parsed as an
        // expression with the factory's parse context.
        MxExpression returnExpression = "".equals(microflowObject.getReturnValue()) ? null :
            LanguageParser.parseMxExpression(parserContext.getParseContext(), microflowObject.getReturnValue());
        FlowEndAction endNode = new FlowEndAction(core, edges, microflowObject.getId(),
            returnExpression);
        for (MicroflowEdge s : edges) {
            s.setDestination(endNode);
        }
        nodes.add(endNode);
    }

    private void convertErrorEvent(ModelErrorEvent microflowObject, Map<ModelMicroflowObject,
                                    List<MicroflowEdge>> incomingSeqFlows, List<MicroflowNode> nodes) {
        List<MicroflowEdge> edges = incomingSeqFlows.get(microflowObject);
        // Error events become error nodes that keep the event's id, and every incoming edge ends
        // there.
        ErrorNode endNode = new ErrorNode(edges, microflowObject.getId());
        for (MicroflowEdge s : edges) {
            s.setDestination(endNode);
        }
        nodes.add(endNode);
    }

    private void convertContinueEvent(ModelContinueEvent microflowObject, Map<ModelMicroflowObject,
                                    List<MicroflowEdge>> incomingSeqFlows, List<MicroflowNode> nodes) {
        List<MicroflowEdge> edges = incomingSeqFlows.get(microflowObject);
        // Continue events end their path with a plain end node that has no id and no return
        // expression.
        FlowEndAction endNode = new FlowEndAction(core, edges, null);
        for (MicroflowEdge s : edges) {
            s.setDestination(endNode);
        }
        nodes.add(endNode);
    }

    private void convertBreakEvent(ModelBreakEvent microflowObject, Map<ModelMicroflowObject,
                                    List<MicroflowEdge>> incomingSeqFlows, List<MicroflowNode> nodes) {
        List<MicroflowEdge> edges = incomingSeqFlows.get(microflowObject);
        // Break events become break nodes that keep the event's id.
        BreakNode endNode = new BreakNode(edges, microflowObject.getId());
        for (MicroflowEdge s : edges) {
            s.setDestination(endNode);
        }
        nodes.add(endNode);
    }

    /**
     * Builds up sequence flows for the activity by parsing up sequence flows from incomingSeqFlows
     * and outgoingSeqFlows.
     * @param microflowObject activity to be parsed
     * @param incomingSeqFlows incoming sequence flows
     * @param outgoingSeqFlows outgoing sequence flows
     */
    private MicroflowNode convertActivity(String microflowName,
            ModelMicroflowObject microflowObject, Map<ModelMicroflowObject, List<MicroflowEdge>> incomingSeqFlows,
            Map<ModelMicroflowObject, List<MicroflowEdge>> outgoingSeqFlows, List<MicroflowNode> nodes) {
        MicroflowNode startNode = null;
        List<MicroflowEdge> incomingFlows = incomingSeqFlows.get(microflowObject);
        List<MicroflowEdge> outgoingFlows = outgoingSeqFlows.get(microflowObject);

        // The node is built with the lists as found, either of which may be null, and its action
        // is created before any edges are linked.
        ActivityNode node = new ActivityNode(incomingFlows, outgoingFlows, microflowObject.getId());
        node.setAction(parserContext.createAction(microflowObject, node, microflowName));

        if (incomingFlows != null) {
            for (MicroflowEdge incomingFlow : incomingFlows) {
                incomingFlow.setDestination(node);
            }
        } else {
            // Special case if there is no incoming flow, connect to starting point
            MicroflowEdge seqFlow = new MicroflowEdge();
            StartNode sNode = new StartNode(Lists.newArrayList(seqFlow), null);
            seqFlow.setOrigin(sNode);
            seqFlow.setDestination(node);
            node.setIncomingFlows(Lists.newArrayList(seqFlow));
            startNode = sNode;
            nodes.add(sNode);
        }

        if (outgoingFlows != null) {
            for (MicroflowEdge outgoingFlow : outgoingFlows) {
                outgoingFlow.setOrigin(node);
            }
        } else {
            // Special case without endEvent, connect to FlowEndAction
            MicroflowEdge seqFlowLast = new MicroflowEdge();
            FlowEndAction endNode = new FlowEndAction(core, Lists.newArrayList(seqFlowLast),
                null);
            seqFlowLast.setOrigin(node);
            seqFlowLast.setDestination(endNode);
            node.setOutgoingFlows(Lists.newArrayList(seqFlowLast));
            nodes.add(endNode);
        }
        nodes.add(node);
        // Returns null unless a start node was synthesized above.
        return startNode;
    }
}

/*
 * Turns a modeler microflow into a runtime graph of events, activities and flows, and returns it
 * as a MicroflowStructure. createMicroflowStructure first walks every sequence flow of the
 * enclosing microflow into two maps keyed by model object, holding incoming and outgoing Flow
 * lists. The same Flow instance goes into both maps, so each per-object helper can set its own end
 * of the link. It then wraps each object of the given collection and collects start and input
 * parameters. Exclusive merges get no runtime object: the helpers route flows past them instead.
 */
package com.dravivo.modules.microflowengine.microflowstructure;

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
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionBuilder;
import com.dravivo.modules.microflowengine.microflow.impl.Activity;
import com.dravivo.modules.microflowengine.microflow.impl.BreakEvent;
import com.dravivo.modules.microflowengine.microflow.impl.EndEvent;
import com.dravivo.modules.microflowengine.microflow.impl.ErrorEvent;
import com.dravivo.modules.microflowengine.microflow.impl.Flow;
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowObject;
import com.dravivo.modules.microflowengine.microflow.impl.StartEvent;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MicroflowStructureFactory {

    /**
     * Creates the runtime action for each activity, and supplies the component used to parse
     * end-event return expressions.
     */
    private final MicroflowActionBuilder microflowActionFactory;

    /**
     * Handed to every EndEvent this factory creates.
     */
    private final ICore core;

    public MicroflowStructureFactory(ICore core, MicroflowActionBuilder microflowActionFactory) {
        this.microflowActionFactory = microflowActionFactory;
        this.core = core;
    }

    public MicroflowStructure createMicroflowStructure(String logPrefix, ModelMicroflowObjectCollection microflowObjectCollection) {
        // Sequence flows come from the whole enclosing microflow, while the objects turned into
        // runtime nodes come only from the given collection.
        ModelMicroflowBase modelerMicroflow = findModelerMicroflow(microflowObjectCollection);

        MicroflowObject start = null;
        List<MicroflowObject> flowList = Lists.newArrayList();
        List<MicroflowStructureInputParameter> inputParameters = Lists.newArrayList();

        // Keys are the resolved non-merge objects; a Flow built once below is added to both lists,
        // so one side's setOrigin and the other's setDestination complete the same link.
        Map<ModelMicroflowObject, List<Flow>> incomingFlows = Maps.newHashMap();
        Map<ModelMicroflowObject, List<Flow>> outgoingFlows = Maps.newHashMap();

        for (ModelSequenceFlow sequenceFlow : modelerMicroflow.getSequenceFlows()) {
            ModelMicroflowObject origin = sequenceFlow.getOriginPointer();
            ModelMicroflowObject destination = sequenceFlow.getDestinationPointer();

            // Flows leaving a merge are skipped because they are already covered when the flow
            // entering that merge is followed through it.
            if (origin instanceof ModelExclusiveMerge) {
                continue;
            }
            if (destination instanceof ModelExclusiveMerge) {
                boolean merges = false;
                // Follows chained merges through their first outgoing flow until a non-merge
                // object is reached; for example, A to merge1 to merge2 to B yields a single Flow
                // from A to B.
                while (destination instanceof ModelExclusiveMerge) {
                    final List<ModelSequenceFlow> outgoingSequenceFlows = destination.getOutgoingSequenceFlows();
                    // A merge with no way out ends the path: the helper attaches a fresh end
                    // event, and the flag makes the outer loop skip the normal registration below.
                    if (outgoingSequenceFlows.size() == 0) {
                        transformMergeInNestedLooped(sequenceFlow, origin, outgoingFlows);
                        merges = true;
                        break;
                    }
                    destination = outgoingSequenceFlows.get(0).getDestinationPointer();
                }
                if (merges) {
                    continue;
                }
            }

            // An empty case string becomes a null case on the runtime Flow, so only real case
            // values are kept.
            String sequenceFlowCase = sequenceFlow.getNewCaseValue().getStringRepresentation();
            Flow flow = new Flow("".equals(sequenceFlowCase) ? null : sequenceFlowCase, sequenceFlow.getIsErrorHandler());

            List<Flow> flows = (incomingFlows.containsKey(destination)) ? incomingFlows.get(destination) : new ArrayList<Flow>();
            flows.add(flow);
            incomingFlows.put(destination, flows);

            flows = (outgoingFlows.containsKey(origin)) ? outgoingFlows.get(origin) : new ArrayList<Flow>();
            flows.add(flow);
            outgoingFlows.put(origin, flows);
        }

        // With no objects at all, a start event wired directly to an end event is built, so the
        // structure still has a start to run from.
        if (microflowObjectCollection.getObjects().size() == 0) {
            // Create default start event
            Flow startToEndFlow = new Flow();
            StartEvent startEvent = new StartEvent(Lists.newArrayList(startToEndFlow), UUID.randomUUID());
            EndEvent endEvent = new EndEvent(core, Lists.newArrayList(startToEndFlow), UUID.randomUUID());

            startToEndFlow.setOrigin(startEvent);
            startToEndFlow.setDestination(endEvent);

            flowList.add(startEvent);
            flowList.add(endEvent);
            start = startEvent;
        }
        else {
            // Objects of any other type, such as merges, produce nothing here; their flows were
            // already rerouted above.
            for (ModelMicroflowObject modelerActivity : microflowObjectCollection.getObjects()) {

                // Create object representations for this server based on objects we found in the Modeler project
                if (modelerActivity instanceof ModelStartEvent) {
                    // When more than one object yields a start, the last one visited wins.
                    start = processStartEvent((ModelStartEvent) modelerActivity, outgoingFlows, flowList);

                } else if (modelerActivity instanceof ModelEndEvent || modelerActivity instanceof ModelErrorEvent ||
                        modelerActivity instanceof ModelContinueEvent || modelerActivity instanceof ModelBreakEvent) {
                    processEventWithIncomingFlows(modelerActivity, incomingFlows, flowList);

                }
                else if (modelerActivity instanceof ModelActivity || modelerActivity instanceof ModelExclusiveSplit || modelerActivity instanceof ModelInheritanceSplit) {
                    // Returns non-null only when the activity had no incoming flows and a start
                    // event was made for it.
                    MicroflowObject processedStart = processActivity(logPrefix, modelerActivity, incomingFlows, outgoingFlows, flowList);
                    if (processedStart != null) {
                        start = processedStart;
                    }
                } else if (modelerActivity instanceof ModelMicroflowParameter) {
                    ModelMicroflowParameter executionAtClientParameter = (ModelMicroflowParameter) modelerActivity;
                    inputParameters.add(new MicroflowStructureInputParameter(executionAtClientParameter.getName(), executionAtClientParameter.getType()));
                }

            }
        }

        // Only a ModelMicroflow carries concurrency settings; any other base gets concurrent
        // execution allowed and no concurrency message or error microflow. The entity-access flag
        // is passed negated in both branches.
        if (modelerMicroflow instanceof ModelMicroflow) {
            ModelMicroflow microflow = (ModelMicroflow) modelerMicroflow;
            return new MicroflowStructure(
                    logPrefix,
                    start,
                    flowList,
                    inputParameters,
                    microflow.getAllowConcurrentExecution(),
                    String.valueOf(microflow.getConcurrenyErrorMessage().getId()),
                    microflow.getConcurrencyErrorMicroflow(),
                    modelerMicroflow.getReturnType(),
                    !modelerMicroflow.getApplyEntityAccess(),
                    modelerMicroflow.getId());
        } else {
            return new MicroflowStructure(logPrefix, start, flowList, inputParameters, true, null, null, modelerMicroflow.getReturnType(),
                    !modelerMicroflow.getApplyEntityAccess(), modelerMicroflow.getId());
        }
    }

    /**
     * Registers the flow only as outgoing from origin; its origin is set later when that object is
     * processed. The new end event is reachable only through this flow and is not added to the
     * node list.
     */
    private void transformMergeInNestedLooped(ModelSequenceFlow sequenceFlow, ModelMicroflowObject origin, Map<ModelMicroflowObject, List<Flow>> outgoingFlows) {
        String sequenceFlowCase = sequenceFlow.getNewCaseValue().getStringRepresentation();
        Flow flow = new Flow("".equals(sequenceFlowCase) ? null : sequenceFlowCase, sequenceFlow.getIsErrorHandler());

        List<Flow> flows = (outgoingFlows.containsKey(origin)) ? outgoingFlows.get(origin) : new ArrayList<Flow>();
        flows.add(flow);
        outgoingFlows.put(origin, flows);

        List<Flow> endFlows = new ArrayList<>();
        endFlows.add(flow);
        flow.setDestination(new EndEvent(core, endFlows, UUID.randomUUID()));
    }

    /**
     * Climbs the container chain from the given element until it reaches the microflow or other
     * ModelMicroflowBase that owns it.
     */
    private ModelMicroflowBase findModelerMicroflow(ModelElement projectObject) {
        ModelElement currentObject = projectObject;
        while (!(currentObject instanceof ModelMicroflowBase)) {
            currentObject = currentObject.getContainer();
        }
        return (ModelMicroflowBase) currentObject;
    }

    private MicroflowObject processStartEvent(ModelStartEvent modelerActivity, Map<ModelMicroflowObject, List<Flow>> outgoingFlows, List<MicroflowObject> flowList) {
        // Expects the start event to have registered outgoing flows; only the first flow gets its
        // origin set.
        List<Flow> outFlows = outgoingFlows.get(modelerActivity);
        StartEvent start = new StartEvent(outFlows, UUID.randomUUID());
        outFlows.get(0).setOrigin(start); //There's only a single outgoing flow from the Start event
        flowList.add(start);
        return start;
    }

    private void processEventWithIncomingFlows(ModelMicroflowObject modelerActivity, Map<ModelMicroflowObject, List<Flow>> incomingFlows, List<MicroflowObject> flowList) {
        List<Flow> inFlows = incomingFlows.get(modelerActivity);
        // An event nothing flows into gets an empty list, so the wiring loop below does nothing.
        if (inFlows == null)
            inFlows = Collections.emptyList();
        MicroflowObject objectToAdd = null;
        if (modelerActivity instanceof ModelBreakEvent) {
            objectToAdd = new BreakEvent(inFlows, modelerActivity.getId());
        } else if (modelerActivity instanceof ModelContinueEvent) {
            // Continue events run as plain end events with a fresh random id, while break and
            // error events keep the model id.
            objectToAdd = new EndEvent(core, inFlows, UUID.randomUUID());
        } else if (modelerActivity instanceof ModelErrorEvent) {
            objectToAdd = new ErrorEvent(inFlows, modelerActivity.getId());
        } else if (modelerActivity instanceof ModelEndEvent) {
            ModelEndEvent modelerEnd = (ModelEndEvent) modelerActivity;
            // An empty return value means no expression; otherwise it is parsed with the component
            // exposed by the action builder.
            MxExpression returnValueExpression = "".equals(modelerEnd.getReturnValue()) ?
                    null : LanguageParser.parseMxExpression(microflowActionFactory.getComponent(), modelerEnd.getReturnValue());
            objectToAdd = new EndEvent(core, inFlows, modelerEnd.getId(), returnValueExpression);
        } else {
            // Calls from createMicroflowStructure pass only the four event types handled above, so
            // this branch is not reached from there.
            throw new DravivoRuntimeException("Unexpected event type '" + modelerActivity.getClass().getSimpleName() + "'");
        }
        for (Flow inFlow : inFlows) {
            inFlow.setDestination(objectToAdd);
        }
        flowList.add(objectToAdd);
    }

    private MicroflowObject processActivity(String logPrefix, ModelMicroflowObject modelerActivity, Map<ModelMicroflowObject, List<Flow>> incomingFlows, Map<ModelMicroflowObject, List<Flow>> outgoingFlows, List<MicroflowObject> flowList) {
        MicroflowObject start = null;
        List<Flow> inFlows = incomingFlows.get(modelerActivity);
        List<Flow> outFlows = outgoingFlows.get(modelerActivity);
        // The Activity is built before its action because the builder receives the activity
        // itself.
        Activity objectToAdd = new Activity(inFlows, outFlows, modelerActivity.getId());
        objectToAdd.setMicroflowAction(microflowActionFactory.createMicroflowAction(modelerActivity, objectToAdd, logPrefix));
        // Either map may lack the activity. A missing incoming list is replaced by a new start
        // event that feeds it, and that start is returned so the caller can use it as the
        // microflow's start.
        if (inFlows != null) {
            for (Flow inFlow : inFlows) {
                inFlow.setDestination(objectToAdd);
            }
        } else {
            Flow startFlow = new Flow();
            StartEvent startEvent = new StartEvent(Lists.newArrayList(startFlow), UUID.randomUUID());
            startFlow.setOrigin(startEvent);
            startFlow.setDestination(objectToAdd);
            objectToAdd.setIncomingFlows(Lists.newArrayList(startFlow));
            start = startEvent;
            flowList.add(startEvent);
        }
        // Likewise, an activity with no outgoing flows gets a new end event, so execution can
        // finish after it.
        if (outFlows != null) {
            for (Flow outFlow : outFlows) {
                outFlow.setOrigin(objectToAdd);
            }
        } else {
            Flow endFlow = new Flow();
            EndEvent endEvent = new EndEvent(core, Lists.newArrayList(endFlow), UUID.randomUUID());
            endFlow.setOrigin(objectToAdd);
            endFlow.setDestination(endEvent);
            objectToAdd.setOutgoingFlows(Lists.newArrayList(endFlow));
            flowList.add(endEvent);
        }
        // The activity goes into the list after any start or end event made for it.
        flowList.add(objectToAdd);
        return start;
    }
}

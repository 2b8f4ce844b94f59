/*
 * Builds the runtime graph of a microflow from its model objects in two passes. The first pass
 * turns each model sequence flow into a runtime Flow, collapses exclusive merges, and files the
 * Flow under its origin and destination model objects in two maps. The second pass creates a
 * runtime object per model object, takes its flows from those maps and points each flow's origin
 * or destination at the new object. Activities and splits without incoming or outgoing flows get a
 * generated start or end event. The result is a MicroflowStructure with the start object, the
 * created objects, the input parameters and settings copied from the model microflow.
 */
package com.dravivo.modules.microflowengine.microflowstructure;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.ICore;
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
import com.dravivo.model.microflows.ModelMicroflowParameterObject;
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
	 * Builds the action of each activity, and supplies the component used to parse end-event
	 * return expressions.
	 */
	private final MicroflowActionBuilder microflowActionFactory;
	private final ICore core;

	public MicroflowStructureFactory(
			ICore core,
			MicroflowActionBuilder microflowActionFactory) {
		this.microflowActionFactory = microflowActionFactory;
		this.core = core;
	}

	/**
	 * Both maps are keyed by model object and share Flow instances: one Flow sits in its
	 * destination's incoming list and its origin's outgoing list, and its origin and destination
	 * objects are filled in only by the second loop.
	 */
	public MicroflowStructure createMicroflowStructure(String microflowName, ModelMicroflowObjectCollection c) {
		ModelMicroflowBase modelMicroflow = findModelerMicroflow(c);
		MicroflowObject startObject = null;
		List<MicroflowObject> microflowObjects = Lists.newArrayList();
		List<MicroflowStructureInputParameter> parameters = Lists.newArrayList();
		Map<ModelMicroflowObject, List<Flow>> incomingFlowsByMicroflowObject = Maps.newHashMap();
		Map<ModelMicroflowObject, List<Flow>> outgoingFlowsByMicroflowObject = Maps.newHashMap();

		for (ModelSequenceFlow modelSequenceFlow : modelMicroflow.getSequenceFlows()) {
			ModelMicroflowObject origin = modelSequenceFlow.getOrigin();
			ModelMicroflowObject destination = modelSequenceFlow.getDestination();
			// Flows leaving a merge are dropped, because each flow into a merge is extended below
			// to the merge's target; for A → M1 → M2 → B only one Flow A → B is made.
			if (origin instanceof ModelExclusiveMerge) {
				continue;
			}

			// Follow merges to the real destination; a merge without outgoing flows ends in a new end event
			if (destination instanceof ModelExclusiveMerge) {
				boolean done = false;
				// Only the first outgoing flow of each merge is followed.
				while (destination instanceof ModelExclusiveMerge) {
					List<ModelSequenceFlow> sequenceFlows = destination.getOutgoingSequenceFlows();
					if (sequenceFlows.size() == 0) {
						transformMergeInNestedLooped(modelSequenceFlow, origin, outgoingFlowsByMicroflowObject);
						// done skips the normal registration below, since the helper has already
						// filed the flow under its origin.
						done = true;
						break;
					}
					destination = sequenceFlows.get(0).getDestination();
				}
				if (done) {
					continue;
				}
			}
			
			// An empty case value becomes a null flow value; any other text is kept as the case.
			String caseValue = modelSequenceFlow.getCaseValue().getStringRepresentation();
			Flow impl = new Flow(caseValue.equals("") ? null : caseValue, modelSequenceFlow.getIsErrorHandler());
			// Lists are created on first use per model object, so an object with several flows
			// collects them all in the order of getSequenceFlows.
			List<Flow> incomingFlows = incomingFlowsByMicroflowObject.containsKey(destination) ? incomingFlowsByMicroflowObject
					.get(destination) : new ArrayList<Flow>();
			incomingFlows.add(impl);
			incomingFlowsByMicroflowObject.put(destination, incomingFlows);
			List<Flow> outgoingFlows = outgoingFlowsByMicroflowObject.containsKey(origin) ? outgoingFlowsByMicroflowObject
					.get(origin) : new ArrayList<Flow>();
			outgoingFlows.add(impl);
			outgoingFlowsByMicroflowObject.put(origin, outgoingFlows);
		}
		
		if (c.getObjects().size() == 0) {
			// Empty microflow, add a start and end event directly connected by a flow.
			Flow flow = new Flow();
			StartEvent startEvent = new StartEvent(Lists.newArrayList(flow), UUID.randomUUID());
			EndEvent endEvent = new EndEvent(this.core, Lists.newArrayList(flow), UUID.randomUUID());
			flow.setOrigin(startEvent);
			flow.setDestination(endEvent);
			microflowObjects.add(startEvent);
			microflowObjects.add(endEvent);
			startObject = startEvent;
		} else {
			// A model start event and an activity without incoming flows both assign startObject,
			// so when several occur the last one in iteration order wins.
			for (ModelMicroflowObject modelMicroflowObject : c.getObjects()) {
				if (modelMicroflowObject instanceof ModelStartEvent) {
					startObject = processStartEvent((ModelStartEvent) modelMicroflowObject, outgoingFlowsByMicroflowObject,
							microflowObjects);
				} else if (modelMicroflowObject instanceof ModelEndEvent || modelMicroflowObject instanceof ModelErrorEvent
						|| modelMicroflowObject instanceof ModelContinueEvent || modelMicroflowObject instanceof ModelBreakEvent
						) {
					processEventWithIncomingFlows(modelMicroflowObject, incomingFlowsByMicroflowObject, microflowObjects);
				} else if (modelMicroflowObject instanceof ModelActivity || modelMicroflowObject instanceof ModelExclusiveSplit || modelMicroflowObject instanceof ModelInheritanceSplit) {
					@SuppressWarnings("deprecation")
					MicroflowObject impl = processActivity(
							microflowName,
							modelMicroflowObject, 
							incomingFlowsByMicroflowObject, 
							outgoingFlowsByMicroflowObject, 
							microflowObjects);
					// A non-null result is the start event generated for an activity with no
					// incoming flows.
					if (impl != null) {
						startObject = impl;
					}
				} else if (modelMicroflowObject instanceof ModelMicroflowParameterObject) {
					// Parameter objects add no runtime object, only a name and type pair; objects
					// of types not matched above produce nothing here.
					ModelMicroflowParameterObject modelMicroflowParameterObject = (ModelMicroflowParameterObject) modelMicroflowObject;
					String name = modelMicroflowParameterObject.getName();
					String type = modelMicroflowParameterObject.getType();
					parameters.add(new MicroflowStructureInputParameter(name, type));
				}
			}
		}
		// Only a full ModelMicroflow carries concurrency settings, and the lock message key is the
		// id of its concurrency error message as text. Other kinds allow concurrent execution and
		// have no lock message or lock microflow. Sudo mode is the negation of applying entity
		// access.
		if (modelMicroflow instanceof ModelMicroflow) {
		    ModelMicroflow microflow = (ModelMicroflow) modelMicroflow;
		    return new MicroflowStructure(
		    		microflowName,
		    		startObject,
		            microflowObjects, parameters,
		            microflow.getAllowConcurrentExecution(),
		            String.valueOf(microflow.getConcurrenyErrorMessage().getId()),
		            microflow.getConcurrencyErrorMicroflow(),
		            modelMicroflow.getReturnType(),
		            !modelMicroflow.getApplyEntityAccess(),
		            modelMicroflow.getId());
		} else {
		    return new MicroflowStructure(
		    		microflowName,
		    		startObject,
		            microflowObjects,
		            parameters, true, null, null, modelMicroflow.getReturnType(),
		            !modelMicroflow.getApplyEntityAccess(),
		            modelMicroflow.getId());
		}
	}

	/**
	 * Gives a flow that ends in a merge with no outgoing flows a fresh end event as destination.
	 * The flow is filed under its origin only, so its origin is set when that object is processed;
	 * the end event is reached through the flow and is not added to the object list.
	 */
	private void transformMergeInNestedLooped(ModelSequenceFlow modelSequenceFlow,
			ModelMicroflowObject origin, Map<ModelMicroflowObject, List<Flow>> outgoingFlowsByMicroflowObject) {
		String caseValue = modelSequenceFlow.getCaseValue().getStringRepresentation();
		Flow flow = new Flow(caseValue.equals("") ? null : caseValue, modelSequenceFlow.getIsErrorHandler());
		List<Flow> outgoingFlows = outgoingFlowsByMicroflowObject.containsKey(origin) ? outgoingFlowsByMicroflowObject
				.get(origin) : new ArrayList<Flow>();
		outgoingFlows.add(flow);
		outgoingFlowsByMicroflowObject.put(origin, outgoingFlows);
		List<Flow> incomingFlows = new ArrayList<>();
		incomingFlows.add(flow);
		flow.setDestination(new EndEvent(core, incomingFlows, UUID.randomUUID()));
	}

	/**
	 * Walks up the container chain from the given element until it reaches an element of type
	 * ModelMicroflowBase, which may be the element itself.
	 */
	private ModelMicroflowBase findModelerMicroflow(ModelElement element) {
		while (!(element instanceof ModelMicroflowBase)) {
			element = element.getContainer();
		}
		return (ModelMicroflowBase) element;
	}

	/**
	 * Expects the start event to have at least one outgoing flow in the map; only the first of
	 * those flows gets the new start event as origin.
	 */
	private MicroflowObject processStartEvent(ModelStartEvent modelStartEvent,
			Map<ModelMicroflowObject, List<Flow>> outgoingFlowsByMicroflowObject,
			List<MicroflowObject> microflowObjects) {
		MicroflowObject impl;
		List<Flow> outgoingFlows;
		outgoingFlows = outgoingFlowsByMicroflowObject.get(modelStartEvent);
		impl = new StartEvent(outgoingFlows, UUID.randomUUID());
		outgoingFlows.get(0).setOrigin(impl);
		microflowObjects.add(impl);
		return impl;
	}

	/**
	 * Turns a terminal or loop-control event into its runtime object and makes it the destination
	 * of each incoming flow. An event that no flow reaches gets an empty list, so it is created
	 * but linked to nothing.
	 */
	private void processEventWithIncomingFlows(ModelMicroflowObject modelMicroflowObject,
			Map<ModelMicroflowObject, List<Flow>> incomingFlowsByMicroflowObject,
			List<MicroflowObject> microflowObjects) {
		MicroflowObject impl;
		List<Flow> incomingFlows = incomingFlowsByMicroflowObject.get(modelMicroflowObject);
		if (incomingFlows == null) {
			incomingFlows = Collections.emptyList();
		}
		if (modelMicroflowObject instanceof ModelBreakEvent) {
			impl = new BreakEvent(incomingFlows, modelMicroflowObject.getId());
		} else if (modelMicroflowObject instanceof ModelContinueEvent) {
			// A continue event becomes a plain end event with a fresh random id instead of the
			// model id.
			impl = new EndEvent(core, incomingFlows, UUID.randomUUID());
		} else if (modelMicroflowObject instanceof ModelErrorEvent) {
			impl = new ErrorEvent(incomingFlows, modelMicroflowObject.getId());
		} else if (modelMicroflowObject instanceof ModelEndEvent) {
			ModelEndEvent modelEndEvent = (ModelEndEvent) modelMicroflowObject;
			MxExpression returnValue = null;
			String returnValueStr = modelEndEvent.getReturnValue();
			// An empty return value leaves returnValue null; any other text is parsed as an
			// expression with the builder's component.
			if (!"".equals(returnValueStr)) {
				returnValue = LanguageParser.parseMxExpression(microflowActionFactory.getComponent(), returnValueStr);
			}
			impl = new EndEvent(core, incomingFlows, modelEndEvent.getId(), returnValue);
		} else {
			// Reached only when a caller passes another type, since createMicroflowStructure
			// checks for the four event types first.
			throw new DravivoRuntimeException("Unexpected event type '" + modelMicroflowObject.getClass().getSimpleName()
					+ "'");
		}
		for (Flow flow : incomingFlows) {
			flow.setDestination(impl);
		}
		microflowObjects.add(impl);
	}

	/**
	 * Creates the runtime Activity for an activity or split, wires its flows, and returns a
	 * generated start event when it has no incoming flows, else null. The action is built before
	 * any generated flows are attached.
	 */
	private MicroflowObject processActivity(String microflowName,
			ModelMicroflowObject activity,
			Map<ModelMicroflowObject, List<Flow>> incomingFlowsByMicroflowObject,
			Map<ModelMicroflowObject, List<Flow>> outgoingFlowsByMicroflowObject,
			List<MicroflowObject> microflowObjects) {
		MicroflowObject impl = null;
		List<Flow> incomingFlows = incomingFlowsByMicroflowObject.get(activity);
		List<Flow> outgoingFlows = outgoingFlowsByMicroflowObject.get(activity);
		Activity newActivity = new Activity(incomingFlows, outgoingFlows, activity.getId());
		newActivity.setMicroflowAction(microflowActionFactory.createMicroflowAction(activity, newActivity, microflowName));
		if (incomingFlows != null) {
			for (Flow incomingFlow : incomingFlows) {
				incomingFlow.setDestination(newActivity);
			}
		} else {
			// No incoming flows: a new start event and flow lead into the activity, and the start
			// event is returned for the caller to use as start object.
			Flow flow = new Flow();
			StartEvent startEvent = new StartEvent(Lists.newArrayList(flow), UUID.randomUUID());
			flow.setOrigin(startEvent);
			flow.setDestination(newActivity);
			newActivity.setIncomingFlows(Lists.newArrayList(flow));
			impl = startEvent;
			microflowObjects.add(startEvent);
		}
		if (outgoingFlows != null) {
			for (Flow sequenceFlow : outgoingFlows) {
				sequenceFlow.setOrigin(newActivity);
			}
		} else {
			// No outgoing flows: a new flow leads from the activity to a new end event, which is
			// added to the object list.
			Flow flow = new Flow();
			EndEvent endEvent = new EndEvent(core, Lists.newArrayList(flow), UUID.randomUUID());
			flow.setOrigin(newActivity);
			flow.setDestination(endEvent);
			newActivity.setOutgoingFlows(Lists.newArrayList(flow));
			microflowObjects.add(endEvent);
		}
		microflowObjects.add(newActivity);
		return impl;
	}

}

/*
 * Turns a stored microflow model into a runtime graph of MicroflowObject nodes joined by Flow
 * objects, packaged as a MicroflowStructure. createMicroflowStructure works in two passes. First,
 * each sequence flow becomes one Flow that is shared between a map keyed by destination and a map
 * keyed by origin, with exclusive merges collapsed away. Then each model object is converted and
 * sets itself as origin or destination on the Flows from those maps, so both maps must be complete
 * before conversion starts. Activities and splits that lack flows get synthetic start or end
 * events.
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
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionBuilder;
import com.dravivo.modules.microflowengine.microflow.impl.Activity;
import com.dravivo.modules.microflowengine.microflow.impl.BreakEvent;
import com.dravivo.modules.microflowengine.microflow.impl.EndEvent;
import com.dravivo.modules.microflowengine.microflow.impl.ErrorEvent;
import com.dravivo.modules.microflowengine.microflow.impl.Flow;
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowObject;
import com.dravivo.modules.microflowengine.microflow.impl.StartEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MicroflowStructureFactory {

	/**
	 * Builds the executable action for each activity or split, and supplies the component used to
	 * parse end event return expressions.
	 */
	private final MicroflowActionBuilder microflowActionBuilder;

	private final ICore core;

	public MicroflowStructureFactory(final ICore core, final MicroflowActionBuilder microflowActionBuilder) {
		super();
		this.microflowActionBuilder = microflowActionBuilder;
		this.core = core;
	}

	public MicroflowStructure createMicroflowStructure(final String microflowName, final ModelMicroflowObjectCollection objectCollection) {

		// Sequence flows are read from the enclosing microflow, found by walking up the
		// containers, while objects come from the given collection.
		final ModelMicroflowBase modelerMicroflow = findModelerMicroflow(objectCollection);

		// Overwritten by each start event or synthetic start that is found, so the last one in
		// collection order wins.
		MicroflowObject start = null;
		final List<MicroflowObject> microflowObjects = Lists.newArrayList();
		final List<MicroflowStructureInputParameter> parameters = Lists.newArrayList();
		// Keyed by model object, so both ends of a flow find the same Flow instance later, when
		// their objects are converted.
		final Map<ModelMicroflowObject, List<Flow>> incomingFlows = Maps.newHashMap();
		final Map<ModelMicroflowObject, List<Flow>> outgoingFlows = Maps.newHashMap();
		for (final ModelSequenceFlow flow : modelerMicroflow.getSequenceFlows()) {
			final ModelMicroflowObject origin = flow.getOriginPointer();
			ModelMicroflowObject destination = flow.getDestinationPointer();

			// Flows leaving a merge are dropped, because the flows entering it are redirected past
			// it below.
			if (origin instanceof ModelExclusiveMerge) {
				continue;
			}

			if (destination instanceof ModelExclusiveMerge) {
				boolean skip = false;
				// Follows only the first outgoing flow of each merge until it reaches an object
				// that is not a merge. Chained merges A -> M1 -> M2 -> B thus become a single flow
				// A -> B, which keeps the case value and error-handler flag of the flow that left
				// A.
				while (destination instanceof ModelExclusiveMerge) {
					final List<ModelSequenceFlow> outgoingSequenceFlows = destination
							.getOutgoingSequenceFlows();
					// A merge with no outgoing flows cannot be bypassed, so the flow is routed to
					// a fresh end event and is kept out of both maps here.
					if (outgoingSequenceFlows.size() == 0) {
						transformMergeInNestedLooped(flow, origin, outgoingFlows, microflowObjects);
						skip = true;
						break;
					}
					destination = outgoingSequenceFlows.get(0).getDestinationPointer();
				}
				if (skip) {
					continue;
				}
			}

			// An empty case value is stored as null, meaning the flow has no case.
			final String caseValue = flow.getNewCaseValue().getStringRepresentation();
			final Flow f = new Flow(("".equals(caseValue)) ? null : caseValue,
					flow.getIsErrorHandler());

			final List<Flow> incomingFlowList;
			if (incomingFlows.containsKey(destination)) {
				incomingFlowList = incomingFlows.get(destination);
			} else {
				incomingFlowList = new ArrayList<Flow>();
			}
			// The same Flow instance goes into both lists, so setting its origin and destination
			// later completes both sides.
			incomingFlowList.add(f);
			incomingFlows.put(destination, incomingFlowList);

			final List<Flow> originFlowList;
			if (outgoingFlows.containsKey(origin)) {
				originFlowList = outgoingFlows.get(origin);
			} else {
				originFlowList = new ArrayList<Flow>();
			}
			originFlowList.add(f);
			outgoingFlows.put(origin, originFlowList);
		}

		// With no objects at all, any flows built above are ignored, and the structure becomes a
		// bare start event joined to an end event by one unconditional flow.
		if (objectCollection.getObjects().size() == 0) {
			// there are no object to add in the collection: special case (No objects, only connectors)
			final Flow flow = new Flow();
			final StartEvent startEvent = new StartEvent(
					Lists.newArrayList(flow), null);
			final EndEvent endEvent = new EndEvent(this.core,
					Lists.newArrayList(flow), null);
			flow.setOrigin(startEvent);
			flow.setDestination(endEvent);

			microflowObjects.add(startEvent);
			microflowObjects.add(endEvent);

			start = startEvent;
		} else {
			// Object kinds not matched below, including exclusive merges, produce no runtime node.
			for (final ModelMicroflowObject object : objectCollection
					.getObjects()) {
				if (object instanceof ModelStartEvent) {
					final MicroflowObject startEvent = processStartEvent(
							(ModelStartEvent) object, outgoingFlows, microflowObjects);
					if (startEvent != null) {
						start = startEvent;
					}
				} else if (object instanceof ModelEndEvent) {
					processEndEvent((ModelEndEvent) object, incomingFlows,
							microflowObjects);
				} else if (object instanceof ModelErrorEvent) {
					processErrorEvent((ModelErrorEvent) object, incomingFlows,
							microflowObjects);
				} else if (object instanceof ModelContinueEvent) {
					// Continue events become plain EndEvents with no id and no return value.
					processContinueEvent((ModelContinueEvent) object, incomingFlows,
							microflowObjects);
				} else if (object instanceof ModelBreakEvent) {
					processBreakEvent((ModelBreakEvent) object, incomingFlows,
							microflowObjects);
				} else if (object instanceof ModelActivity
						|| object instanceof ModelExclusiveSplit
						|| object instanceof ModelInheritanceSplit) {
					final MicroflowObject startEvent = processActivity(microflowName, object,
							incomingFlows, outgoingFlows, microflowObjects);
					if (startEvent != null) {
						start = startEvent;
					}
				} else if (object instanceof ModelMicroflowParameter) {
					// Parameters are only recorded by name and type; they take part in no flows.
					final ModelMicroflowParameter param = (ModelMicroflowParameter) object;
					parameters.add(new MicroflowStructureInputParameter(param.getName(), param
							.getType()));
				}
			}
		}

		final MicroflowStructure microflowStructure;
		// Only a full ModelMicroflow carries concurrency settings. Other microflow bases allow
		// concurrent execution and have no error message or error microflow. Both branches pass
		// the negated applyEntityAccess flag.
		if (modelerMicroflow instanceof ModelMicroflow) {
			final ModelMicroflow modelMicroflow = (ModelMicroflow)modelerMicroflow;
			microflowStructure = new MicroflowStructure(microflowName, start,
					microflowObjects, parameters, modelMicroflow.getAllowConcurrentExecution(),
					String.valueOf(modelMicroflow.getConcurrenyErrorMessage().getId()),
					modelMicroflow.getConcurrencyErrorMicroflow(),
					modelerMicroflow.getReturnType(), !modelerMicroflow.getApplyEntityAccess(), modelerMicroflow.getId());
		}else {
			microflowStructure = new MicroflowStructure(microflowName, start,
					microflowObjects, parameters, true,
					null,
					null,
					modelerMicroflow.getReturnType(), !modelerMicroflow.getApplyEntityAccess(), modelerMicroflow.getId());
		}
		return microflowStructure;
	}

	/**
	 * Routes a flow that leads into a merge without outgoing flows to a new end event.
	 */
	private void transformMergeInNestedLooped(final ModelSequenceFlow flow, final ModelMicroflowObject origin,
			final Map<ModelMicroflowObject, List<Flow>> outgoingFlows, final List<MicroflowObject> microflowObjects) {
		// Builds the Flow exactly as the main loop does, but registers it only as an outgoing flow
		// of the origin. Its destination is the new end event, and it never enters the incoming
		// map.
		final String caseValue = flow.getNewCaseValue().getStringRepresentation();
		final Flow f = new Flow(("".equals(caseValue)) ? null : caseValue,
				flow.getIsErrorHandler());

		final List<Flow> originFlowList;
		if (outgoingFlows.containsKey(origin)) {
			originFlowList = outgoingFlows.get(origin);
		} else {
			originFlowList = new ArrayList<Flow>();
		}
		originFlowList.add(f);
		outgoingFlows.put(origin, originFlowList);
		final List<Flow> endFlowList = new ArrayList<Flow>();
		endFlowList.add(f);
		// The end event gets no model id, since there is no model end event behind it.
		final EndEvent endEvent = new EndEvent(core, endFlowList, null);
		f.setDestination(endEvent);
		microflowObjects.add(endEvent);
	}

	/**
	 * Loops until it reaches a ModelMicroflowBase, and returns the starting element itself when it
	 * already is one.
	 */
	private ModelMicroflowBase findModelerMicroflow(final ModelElement modelElement) {
		ModelElement currElement = modelElement;
		while (!(currElement instanceof ModelMicroflowBase)) {
			currElement = currElement.getContainer();
		}
		return (ModelMicroflowBase) currElement;
	}

	private MicroflowObject processStartEvent(final ModelStartEvent object, final Map<ModelMicroflowObject, List<Flow>> outgoingFlows,
			final List<MicroflowObject> microflowObjects) {
		final List<Flow> flows = outgoingFlows.get(object);

		final StartEvent s = new StartEvent(flows, null);

		// Only the first outgoing flow gets this start event as its origin.
		final Flow flow = flows.get(0);
		flow.setOrigin(s);

		microflowObjects.add(s);
		return s;
	}

	private void processEndEvent(final ModelEndEvent object, final Map<ModelMicroflowObject, List<Flow>> incomingFlows,
			final List<MicroflowObject> microflowObjects) {
		final List<Flow> incomingSequenceFlows = incomingFlows.get(object);
		// An empty return value string means there is no expression; otherwise the string is
		// parsed against the builder's component.
		final MxExpression returnValue = "".equals(object.getReturnValue()) ? null :
			LanguageParser.parseMxExpression(microflowActionBuilder.getComponent(), object.getReturnValue());
		final EndEvent e = new EndEvent(core, incomingSequenceFlows,
				object.getId(),
				returnValue);
		// Each incoming flow is already in its origin's outgoing list and now points at this end
		// event.
		for (final Flow flow : incomingSequenceFlows) {
			flow.setDestination(e);
		}
		microflowObjects.add(e);
	}

	private void processErrorEvent(final ModelErrorEvent object, final Map<ModelMicroflowObject, List<Flow>> incomingFlows,
			final List<MicroflowObject> microflowObjects) {
		final List<Flow> incomingSequenceFlows = incomingFlows.get(object);
		final ErrorEvent e = new ErrorEvent(incomingSequenceFlows,
				object.getId());
		for (final Flow flow : incomingSequenceFlows) {
			flow.setDestination(e);
		}
		microflowObjects.add(e);
	}

	private void processContinueEvent(final ModelContinueEvent object, final Map<ModelMicroflowObject, List<Flow>> incomingFlows,
			final List<MicroflowObject> microflowObjects) {
		final List<Flow> incomingSequenceFlows = incomingFlows.get(object);
		final EndEvent e = new EndEvent(core, incomingSequenceFlows,
				null);
		for (final Flow flow : incomingSequenceFlows) {
			flow.setDestination(e);
		}
		microflowObjects.add(e);
	}

	private void processBreakEvent(final ModelBreakEvent object, final Map<ModelMicroflowObject, List<Flow>> incomingFlows,
			final List<MicroflowObject> microflowObjects) {
		final List<Flow> incomingSequenceFlows = incomingFlows.get(object);
		final BreakEvent e = new BreakEvent(incomingSequenceFlows,
				object.getId());
		for (final Flow flow : incomingSequenceFlows) {
			flow.setDestination(e);
		}
		microflowObjects.add(e);
	}

	private MicroflowObject processActivity(final String microflowName,
			final ModelMicroflowObject object,
			final Map<ModelMicroflowObject, List<Flow>> incomingFlows,
			final Map<ModelMicroflowObject, List<Flow>> outgoingFlows,
			final List<MicroflowObject> microflowObjects) {
		MicroflowObject start = null;
		final List<Flow> incomingSequenceFlows = incomingFlows.get(object);
		final List<Flow> outgoingSequenceFlows = outgoingFlows.get(object);
		// Used alike for activities, exclusive splits and inheritance splits. The builder receives
		// both the model object and the new Activity, and the resulting action is attached to the
		// Activity.
		final Activity a = new Activity(incomingSequenceFlows,
				outgoingSequenceFlows,
				object.getId());
		final MicroflowAction microflowAction =
				microflowActionBuilder.createMicroflowAction(object, a, microflowName);
		a.setMicroflowAction(microflowAction);

		// An activity with no incoming flows gets its own synthetic start event, which is returned
		// to the caller as a candidate entry point.
		if (incomingSequenceFlows != null) {
			for (final Flow flow : incomingSequenceFlows) {
				flow.setDestination(a);
			}
		} else {
			final Flow flow = new Flow();
			final StartEvent startEvent = new StartEvent(
					Lists.newArrayList(flow), null);
			flow.setOrigin(startEvent);
			flow.setDestination(a);
			a.setIncomingFlows(Lists.newArrayList(flow));
			start = startEvent;
			microflowObjects.add(startEvent);
		}
		// Outgoing flows get this activity as their origin. With no outgoing flows, a synthetic
		// end event is attached, so execution ends here instead of throwing for a missing flow.
		if (outgoingSequenceFlows != null) {
			for (final Flow flow : outgoingSequenceFlows) {
				flow.setOrigin(a);
			}
		} else {
			final Flow flow = new Flow();
			final EndEvent e = new EndEvent(core,
					Lists.newArrayList(flow), null);
			flow.setOrigin(a);
			flow.setDestination(e);
			a.setOutgoingFlows(Lists.newArrayList(flow));
			microflowObjects.add(e);
		}

		// The activity is added to the list after any synthetic events it created.
		microflowObjects.add(a);
		return start;
	}
}

/*
 * Turns a model microflow object collection into a MicroflowDefinition: a graph of FlowObject
 * nodes joined by ObjectFlow edges. A first pass creates one ObjectFlow per sequence flow and
 * indexes it twice, under its origin model object and under its destination model object.
 * Exclusive merges are removed along the way by redirecting flows to the real object behind them.
 * A second pass wraps each model object in a node and uses the two shared maps to set each flow's
 * origin and destination. Both maps and the nodes list are passed through the private helpers, so
 * the first pass must finish before any node is created.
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

public final class MicroflowGraphBuilder {

	/**
	 * Supplies the component used to parse end-event return expressions and creates the action of
	 * each activity node.
	 */
	private final MicroflowObjectConverter contextProvider;
	private final ICore core;

	public MicroflowGraphBuilder(ICore core, MicroflowObjectConverter contextProvider) {
		this.contextProvider = contextProvider;
		this.core = core;
	}

	/**
	 * The start node is the last one found while iterating the objects, either a start event or an
	 * activity with no incoming flow. Parameters are collected as name/type pairs in object order.
	 */
	public MicroflowDefinition buildDefinition(final String name, final ModelMicroflowObjectCollection collection) {

		final ModelMicroflowBase base = findMicroflowBase(collection);

		FlowObject start = null;
		List<FlowObject> nodes = Lists.newArrayList();
		List<StringPair> parameters = Lists.newArrayList();

		// Maps each model object to the flows entering it, keyed by destination, and to the flows
		// leaving it, keyed by origin. The same ObjectFlow instance appears in both maps.
		Map<ModelMicroflowObject, List<ObjectFlow>> objectFlowsToDestinationNodeMap = Maps.newHashMap();
		Map<ModelMicroflowObject, List<ObjectFlow>> objectFlowsFromOriginNodeMap = Maps.newHashMap();

		// First walk through the flows to and from of each model microflow object. This collection of objectflows are
		// later used to configure the transitions within ActivityNode's of this microflow definition.
		for (ModelSequenceFlow modelSequenceFlow : base.getSequenceFlows()) {
			ModelMicroflowObject modelOriginPointer = modelSequenceFlow.getOriginPointer();
			ModelMicroflowObject modelDestinationPointer = modelSequenceFlow.getDestinationPointer();

			// Flows leaving an ExclusiveMerge are skipped; merges are resolved below by following them
			// from their incoming flows
			if (modelOriginPointer instanceof ModelExclusiveMerge) {
				continue;
			}

			// If microflow pointers are ExclusiveMerges, keep following the outgoing sequence flows until you hit a real pointer
			if (modelDestinationPointer instanceof ModelExclusiveMerge) {
				// Only the first outgoing flow of each merge is followed. Example: A → Merge1 →
				// Merge2 → B becomes a single flow that is stored under origin A and destination
				// B. If a merge in the chain has no outgoing flow, the flow goes to a new end node
				// instead.
				boolean objectFlowToExclusiveMerge = false;
				while (modelDestinationPointer instanceof ModelExclusiveMerge) {
					List<ModelSequenceFlow> outgoingSequenceFlows = modelDestinationPointer.getOutgoingSequenceFlows();
					if (outgoingSequenceFlows.size() == 0) {
						objectFlowToExclusiveMerge = true;
						// Add the sequenceflow from ModelOrigin -> DestinationPointer (which is Exclusive merge),
						// so if you don't have outgoingFlows (size == 0), then create an endobject to connect the graph
						this.connectOrphanFlow(modelSequenceFlow, modelOriginPointer, objectFlowsFromOriginNodeMap, nodes);
						break;
					}
					modelDestinationPointer = outgoingSequenceFlows.get(0).getDestinationPointer();
				}
				if (objectFlowToExclusiveMerge) {
					continue;
				}
			}

			// An empty case value becomes null on the ObjectFlow, so unconditioned flows carry no
			// case.
			String newCaseValue = modelSequenceFlow.getNewCaseValue().getStringRepresentation();
			ObjectFlow objectFlow = new ObjectFlow("".equals(newCaseValue) ? null : newCaseValue,
					modelSequenceFlow.getIsErrorHandler());

			List<ObjectFlow> destinationObjectFlows;
			// Putting the same list back after adding to it is harmless, because the map entry
			// already points to that list.
			if(objectFlowsToDestinationNodeMap.containsKey(modelDestinationPointer)) {
				destinationObjectFlows = objectFlowsToDestinationNodeMap.get(modelDestinationPointer);
			} else {
				destinationObjectFlows = new ArrayList<>();
			}
			destinationObjectFlows.add(objectFlow);
			objectFlowsToDestinationNodeMap.put(modelDestinationPointer, destinationObjectFlows);

			List<ObjectFlow> originObjectFlows;
			if(objectFlowsFromOriginNodeMap.containsKey(modelOriginPointer)) {
				originObjectFlows = objectFlowsFromOriginNodeMap.get(modelOriginPointer);
			} else {
				originObjectFlows = new ArrayList<>();
			}
			originObjectFlows.add(objectFlow);
			objectFlowsFromOriginNodeMap.put(modelOriginPointer, originObjectFlows);
		}

		// If there are no ModelMicroflowObjects at all, insert a StartObject and an EndNode
		if (collection.getObjects().size() == 0) {

			// An empty collection still yields a runnable graph: one start node joined to one end
			// node by a single flow.
			ObjectFlow objectFlow = new ObjectFlow();

			StartObject startNode = new StartObject(Lists.newArrayList(objectFlow), null);
			EndNode endNode = new EndNode(core, Lists.newArrayList(objectFlow), null);

			objectFlow.setOrigin(startNode);
			objectFlow.setDestination(endNode);

			nodes.add(startNode);
			nodes.add(endNode);

			start = startNode;
		} else {
			// Objects of any type not matched below, including exclusive merges, produce no node.
			for (ModelMicroflowObject modelObject : collection.getObjects()) {

				// The microflow model objects are wrapped by FlowObject nodes, which include
				// the sequence flow connections between them
				if (modelObject instanceof ModelStartEvent) {
					start = this.createStartNode((ModelStartEvent) modelObject, objectFlowsFromOriginNodeMap, nodes);
				} else if (modelObject instanceof ModelEndEvent) {
					this.createEndNode((ModelEndEvent) modelObject, objectFlowsToDestinationNodeMap, nodes);
				} else if (modelObject instanceof ModelErrorEvent) {
					this.createErrorNode((ModelErrorEvent) modelObject, objectFlowsToDestinationNodeMap, nodes);
				} else if (modelObject instanceof ModelContinueEvent) {
					this.createContinueNode((ModelContinueEvent) modelObject, objectFlowsToDestinationNodeMap, nodes);
				} else if (modelObject instanceof ModelBreakEvent) {
					this.createBreakNode((ModelBreakEvent) modelObject, objectFlowsToDestinationNodeMap, nodes);
				} else if (modelObject instanceof ModelActivity || modelObject instanceof ModelExclusiveSplit
						|| modelObject instanceof ModelInheritanceSplit) {
					// Exclusive and inheritance splits are built as activity nodes as well; their
					// branches come from the case values on the outgoing flows.
					FlowObject result = this.createActivityNode(name, modelObject, objectFlowsToDestinationNodeMap,
							objectFlowsFromOriginNodeMap, nodes);
					// A non-null result means the activity had no incoming flow and got its own
					// start node, which then replaces any start found earlier.
					if (result != null) {
						// If the createActivityNode had to make a startNode for the activity as microflow starting point
						// then return that
						start = result;
					}
				} else if (modelObject instanceof ModelMicroflowParameter) {
					ModelMicroflowParameter modelParameter = (ModelMicroflowParameter) modelObject;
					parameters.add(new StringPair(modelParameter.getName(), modelParameter.getType()));
				}
			}
		}

		// Add the info about the associated Microflow to the definition
		// Only a ModelMicroflow carries concurrency settings:
		if (base instanceof ModelMicroflow) {
			ModelMicroflow microflow = (ModelMicroflow) base;
			return new MicroflowDefinition(name, start, nodes, parameters, microflow.getAllowConcurrentExecution(), String.valueOf(microflow.getConcurrenyErrorMessage().getId()), microflow.getConcurrencyErrorMicroflow(), base.getReturnType(), !base.getApplyEntityAccess(), base.getId());
		} else {
			// Other microflow bases have no concurrency error parameters:
			return new MicroflowDefinition(name, start, nodes, parameters, true, null, null, base.getReturnType(), !base.getApplyEntityAccess(), base.getId());
		}
	}

	/**
	 * Registers the given flow as an outgoing flow of its origin and lets it end in a new EndNode, so a flow into
	 * an ExclusiveMerge without outgoing flows doesn't leave the graph disconnected.
	 */
	private void connectOrphanFlow(ModelSequenceFlow flow,
	               ModelMicroflowObject modelOriginPointer,
	               Map<ModelMicroflowObject, List<ObjectFlow>> objectFlowsFromDestinationNodeMap,
	               List<FlowObject> nodes) {
		// The map passed in is the origin-keyed map. The flow's origin is not set here; it is set
		// later, when the origin object's node walks its outgoing flows. The new end node carries
		// no model id.
		String newCaseValue = flow.getNewCaseValue().getStringRepresentation();
		ObjectFlow objectFlow = new ObjectFlow("".equals(newCaseValue) ? null : newCaseValue,
				flow.getIsErrorHandler());

		List<ObjectFlow> originObjectFlows;
		if(objectFlowsFromDestinationNodeMap.containsKey(modelOriginPointer)) {
			originObjectFlows = objectFlowsFromDestinationNodeMap.get(modelOriginPointer);
		} else {
			originObjectFlows = new ArrayList<>();
		}
		originObjectFlows.add(objectFlow);
		objectFlowsFromDestinationNodeMap.put(modelOriginPointer, originObjectFlows);

		List<ObjectFlow> destinationObjectFlows = new ArrayList<>();
		destinationObjectFlows.add(objectFlow);
		EndNode endNode = new EndNode(core, destinationObjectFlows, null);
		objectFlow.setDestination(endNode);
		nodes.add(endNode);
	}

	/**
	 * Walks up the container chain until it reaches the enclosing microflow base.
	 */
	private ModelMicroflowBase findMicroflowBase(ModelElement modelElement) {
		while (!(modelElement instanceof ModelMicroflowBase)) {
			modelElement = modelElement.getContainer();
		}
		return (ModelMicroflowBase) modelElement;
	}

	/**
	 * The start node takes all outgoing flows of the event but is set as origin only on the first
	 * one.
	 */
	private FlowObject createStartNode(ModelStartEvent event, Map<ModelMicroflowObject,
			List<ObjectFlow>> objectFlowsFromOriginNodeMap, List<FlowObject> nodes) {
		List<ObjectFlow> objectFlows = objectFlowsFromOriginNodeMap.get(event);
		StartObject startNode = new StartObject(objectFlows, null);
		objectFlows.get(0).setOrigin(startNode);
		nodes.add(startNode);
		return startNode;
	}

	private void createEndNode(ModelEndEvent event, Map<ModelMicroflowObject, List<ObjectFlow>> objectFlowsToDestinationNodeMap,
							   List<FlowObject> nodes) {
		// An empty return value means no return expression; otherwise it is parsed as an
		// expression. Every incoming flow ends at the new node.
		List<ObjectFlow> objectFlows = objectFlowsToDestinationNodeMap.get(event);
		MxExpression expr = ("".equals(event.getReturnValue()) ? null
				: LanguageParser.parseMxExpression(contextProvider.getComponent(), event.getReturnValue()));
		EndNode endNode = new EndNode(core, objectFlows, event.getId(), expr);
		for (ObjectFlow objectFlow : objectFlows) {
			objectFlow.setDestination(endNode);
		}
		nodes.add(endNode);
	}

	private void createErrorNode(ModelErrorEvent event, Map<ModelMicroflowObject,
			List<ObjectFlow>> objectFlowsToDestinationNodeMap, List<FlowObject> nodes) {
		// Every flow into the error event ends at a new ErrorNode that carries the event id.
		List<ObjectFlow> objectFlows = objectFlowsToDestinationNodeMap.get(event);
		ErrorNode errorNode = new ErrorNode(objectFlows, event.getId());
		for (ObjectFlow objectFlow : objectFlows) {
			objectFlow.setDestination(errorNode);
		}
		nodes.add(errorNode);
	}

	private void createContinueNode(ModelContinueEvent event, Map<ModelMicroflowObject,
			List<ObjectFlow>> objectFlowsToDestinationNodeMap, List<FlowObject> nodes) {
		// A continue event is built as a plain EndNode without a model id, unlike a break event,
		// which gets its own BreakObject.
		List<ObjectFlow> objectFlows = objectFlowsToDestinationNodeMap.get(event);
		EndNode endNode = new EndNode(core, objectFlows, null);
		for (ObjectFlow objectFlow : objectFlows) {
			objectFlow.setDestination(endNode);
		}
		nodes.add(endNode);
	}

	private void createBreakNode(ModelBreakEvent event, Map<ModelMicroflowObject,
			List<ObjectFlow>> objectFlowsToDestinationNodeMap, List<FlowObject> nodes) {
		// Every flow into the break event ends at a BreakObject that carries the event id.
		List<ObjectFlow> objectFlows = objectFlowsToDestinationNodeMap.get(event);
		BreakObject breakNode = new BreakObject(objectFlows, event.getId());
		for (ObjectFlow objectFlow : objectFlows) {
			objectFlow.setDestination(breakNode);
		}
		nodes.add(breakNode);
	}

	/**
	 * Returns the start node created for an activity that has no incoming flow, and otherwise
	 * null. An activity with no outgoing flow gets its own end node, so every activity node ends
	 * up with at least one incoming and one outgoing flow.
	 */
	private FlowObject createActivityNode(String name, ModelMicroflowObject modelObject,
	                                      Map<ModelMicroflowObject, List<ObjectFlow>> objectFlowsToDestinationNodeMap,
	                                      Map<ModelMicroflowObject, List<ObjectFlow>> objectFlowsFromOriginNodeMap, List<FlowObject> nodes) {
		StartObject startNode = null;

		List<ObjectFlow> incomingFlows = objectFlowsToDestinationNodeMap.get(modelObject);
		List<ObjectFlow> outgoingFlows = objectFlowsFromOriginNodeMap.get(modelObject);

		// Either list may still be null here; the branches below replace a null list with a
		// one-flow list.
		ActivityNode activityNode = new ActivityNode(incomingFlows, outgoingFlows, modelObject.getId());

		// The action is created before the flows are wired, with the activity node and the
		// microflow name passed in.
		activityNode.setAction(this.contextProvider.createAction(modelObject, activityNode, name));

		if (incomingFlows != null) {
			for (ObjectFlow objectFlow : incomingFlows) {
				objectFlow.setDestination(activityNode);
			}
		} else {
			ObjectFlow objectFlow = new ObjectFlow();

			// This activity does not have an incoming sequence flow, so it gets a start node of its own
			StartObject activityStartNode = new StartObject(Lists.newArrayList(objectFlow), null);
			objectFlow.setOrigin(activityStartNode);
			objectFlow.setDestination(activityNode);
			activityNode.setIncomingFlows(Lists.newArrayList(objectFlow));

			startNode = activityStartNode;
			nodes.add(activityStartNode);
		}
		if (outgoingFlows != null) {
			for (ObjectFlow objectFlow : outgoingFlows) {
				objectFlow.setOrigin(activityNode);
			}
		} else {
			ObjectFlow objectFlow = new ObjectFlow();

			// This activity does not have an outgoing sequence flow
			EndNode completionNode = new EndNode(core, Lists.newArrayList(objectFlow), null);
			objectFlow.setOrigin(activityNode);
			objectFlow.setDestination(completionNode);
			activityNode.setOutgoingFlows(Lists.newArrayList(objectFlow));

			nodes.add(completionNode);
		}
		nodes.add(activityNode);
		// Only the activity node and any start or end node created here are added to nodes; nodes
		// for the other side of its flows are added when those objects are visited.
		return startNode;
	}
}

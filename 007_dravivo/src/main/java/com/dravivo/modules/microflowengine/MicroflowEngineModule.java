/*
 * Turns each microflow in the component's model store into an optimized MicroflowDefinition kept
 * in a map keyed by name, then uses that map to create executions and to report parameter and
 * return types. initialize must run first, because it fills the map and sets the core, the
 * component and the builders that the other methods read. Input values reach an execution by
 * parameter name from a map, or by matching each positional value's object type to the declared
 * parameters. An unknown name logs an error and yields null or an empty result.
 */
package com.dravivo.modules.microflowengine;

import com.dravivo.ActivityActionFactory;
import com.dravivo.MicroflowDefinition;
import com.dravivo.MicroflowExecution;
import com.dravivo.MicroflowGraphBuilder;
import com.dravivo.MicroflowObjectConverter;
import com.dravivo.MicroflowOptimizer;
import com.dravivo.StringPair;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.languages.LanguageParser;
import com.dravivo.languages.expressions.ExpressionException;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.microflows.ModelMicroflowBase;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class MicroflowEngineModule {

	private LocalComponent component;
	private ICore core;
	private MicroflowGraphBuilder microflowStructureFactory;
	private MicroflowObjectConverter microflowActionFactory;
	private ComponentModelStore componentModelStore;
	/**
	 * Filled by initialize and putMicroflowStructure and read by every lookup;
	 * getMicroflowStructures hands out this same map.
	 */
	private final Map<String, MicroflowDefinition> microflowStructures = new HashMap<String, MicroflowDefinition>();

	public void initialize(LocalComponent component, ActivityActionFactory activityActionFactory) {
		this.component = component;
		this.core = component.core();
		this.componentModelStore = component.store();
		ILogNode logger = core.getLogger("MicroflowEngine");
		logger.debug("Initializing microflow module");

		microflowActionFactory = new MicroflowObjectConverter(component, activityActionFactory);
		// The graph builder takes the converter, so the converter must be created first.
		microflowStructureFactory = new MicroflowGraphBuilder(core, microflowActionFactory);

		for (Entry<String, ModelMicroflowBase> microflowEntry : component.store().getMicroflows().entrySet()) {
			String microflowName = microflowEntry.getKey();
			ModelMicroflowBase microflow = microflowEntry.getValue();

			MicroflowDefinition microflowDefinition;
			// Each definition is built from the stored object collection and then replaced by the
			// optimizer's result, with a new MicroflowOptimizer for each microflow.
			microflowDefinition = microflowStructureFactory.buildDefinition(microflowName, microflow.getObjectCollection());
			microflowDefinition = new MicroflowOptimizer(component).optimize(microflowDefinition);
			microflowStructures.put(microflowName, microflowDefinition);
		}

		logger.debug("Initializing microflow module done");
	}

	public LocalComponent getComponent() {
		return component;
	}

	/**
	 * Sets every declared parameter in event order from the map by name, so a name missing from
	 * the map is set to null. For an enumeration parameter the given value is used as a key into
	 * the enumeration's values, which gives null when no key matches.
	 */
	public Microflow createMicroflow(IContext context, String microflowName, boolean inTransaction,
			Map<String, Object> inputParameterValues) {
		MicroflowExecution microflowExecution = constructMicroflow(context, microflowName, inTransaction);

		if (microflowExecution != null && inputParameterValues != null) {
			MicroflowDefinition microflow = microflowStructures.get(microflowName);
			// Each event pairs a parameter name (first) with a type string (second) that
			// core.createDataType turns into an IDataType.
			for (StringPair event : microflow.getEvents()) {
				String parameterName = event.getFirst();
				Object parameterValue = inputParameterValues.get(parameterName);

				IDataType type = core.createDataType(event.getSecond());
				if (type.getType() == DataTypeEnum.Enumeration) {
					parameterValue = type.getEnumeration().getEnumValues().get(parameterValue);
				}
				microflowExecution.setVariable2(parameterName, parameterValue);
			}
		}

		return microflowExecution;
	}

	public MicroflowExecution createMicroflow(IContext context, String microflowName, boolean inTransaction,
			Object... inputParameterValues) {
		MicroflowExecution microflowExecution = constructMicroflow(context, microflowName, inTransaction);

		// An empty varargs array skips matching, so no parameter is set.
		if (microflowExecution != null && inputParameterValues != null && inputParameterValues.length > 0) {
			MicroflowDefinition microflow = microflowStructures.get(microflowName);
			addParameters(context, microflowExecution, microflow, inputParameterValues);
		}

		return microflowExecution;
	}

	/**
	 * Returns null after logging when the name is unknown, and both createMicroflow overloads pass
	 * that null back. The caption and documentation go to the concurrent microflow and concurrent
	 * error message settings.
	 */
	public MicroflowExecution constructMicroflow(IContext context, String microflowName, boolean inTransaction) {
		MicroflowExecution microflowExecution = null;

		MicroflowDefinition microflow = microflowStructures.get(microflowName);
		if (microflow == null) {
			ILogNode logNode = core.getLogger("MicroflowEngine");
			logNode.error("Microflow '" + microflowName + "' could not be found");
		} else {
			microflowExecution = new MicroflowExecution(component, context, microflow, inTransaction,
					microflow.isConcurrent());
			microflowExecution.setActionName(microflowName);
			microflowExecution.setConcurrentMicroflow(microflow.getCaption());
			microflowExecution.setConcurrentErrorMessage(microflow.getDocumentation());
		}

		return microflowExecution;
	}

	private void addParameters(IContext context, MicroflowExecution microflowExecution,
			MicroflowDefinition microflow, Object[] inputParameterValues) {
		// Each value gets an object type name, and that name decides where it goes. A list takes
		// the type of its first element, an IDravivoObject takes its own type, and an
		// IDravivoIdentifier takes the type of the object core retrieves for it. An empty list, a
		// null or any other kind of value gets no type and is skipped.
		for (Object inputParameterValue : inputParameterValues) {
			String dravivoObjectType = null;

			if (inputParameterValue instanceof List) {
				@SuppressWarnings("unchecked")
				List<IDravivoObject> objectList = (List<IDravivoObject>) inputParameterValue;
				if (objectList.size() > 0) {
					dravivoObjectType = objectList.get(0).getType();
				}
			} else {
				IDravivoObject object = null;
				if (inputParameterValue instanceof IDravivoObject) {
					object = (IDravivoObject) inputParameterValue;
				} else if (inputParameterValue instanceof IDravivoIdentifier) {
					try {
						object = core.retrieveId(context, (IDravivoIdentifier) inputParameterValue);
					} catch (CoreException e) {
						// A failed retrieval stops the whole call with an unchecked exception
						// whose message holds the identifier's long value.
						throw new CoreRuntimeException("Could not retrieve object for guid '"
								+ ((IDravivoIdentifier) inputParameterValue).toLong() + "'");
					}
				}
				if (object != null) {
					dravivoObjectType = object.getType();
				}
			}

			if (dravivoObjectType != null) {
				searchAndSetInputParameter(microflowExecution, microflow.getEvents(), inputParameterValue,
						dravivoObjectType);
			}
		}
	}

	private void searchAndSetInputParameter(MicroflowExecution microflowExecution, List<StringPair> events,
			Object inputParameterValue, String dravivoObjectType) {
		// Events are tried in declaration order, and only the first free match takes the value.
		// Example: with parameters A and B of the same object type and two objects passed, the
		// first object fills A, and the second finds A set and fills B. A value that matches no
		// parameter is dropped silently.
		for (StringPair event : events) {
			String parameterName = event.getFirst();

			IDataType type = core.createDataType(event.getSecond());
			if (core.isSubClassOf(type.getObjectType(), dravivoObjectType)) {
				// List values go only to list parameters, and single values go only to non-list
				// parameters.
				if (type.isList() && inputParameterValue instanceof List
						|| !type.isList() && !(inputParameterValue instanceof List)) {
					// A parameter already filled by an earlier value is left alone, and the loop
					// goes on, so the value is passed to a later matching parameter.
					if (microflowExecution.getVariable(parameterName) == null) {
						microflowExecution.setVariable2(parameterName, inputParameterValue);
						break;
					}
				}
			}
		}
	}

	/**
	 * Built new on each call; an unknown name gives an empty map after the error is logged.
	 */
	public Map<String, IDataType> getMicroflowInputParameterTypes(String microflowName) {
		Map<String, IDataType> result = new HashMap<String, IDataType>();

		MicroflowDefinition microflow = microflowStructures.get(microflowName);
		if (microflow == null) {
			ILogNode logNode = core.getLogger("MicroflowEngine");
			logNode.error("Microflow '" + microflowName + "' could not be found");
		} else {
			for (StringPair event : microflow.getEvents()) {
				result.put(event.getFirst(), core.createDataType(event.getSecond()));
			}
		}

		return result;
	}

	public IDataType getMicroflowReturnType(String microflowName) {
		MicroflowDefinition microflow = microflowStructures.get(microflowName);
		if (microflow == null) {
			ILogNode logNode = core.getLogger("MicroflowEngine");
			logNode.error("Microflow '" + microflowName + "' could not be found");
		} else {
			// The return type is built from the definition's description string.
			return core.createDataType(microflow.getDescription());
		}
		return null;
	}

	public Map<String, MicroflowDefinition> getMicroflowStructures() {
		return microflowStructures;
	}

	public MicroflowDefinition getMicroflowStructure(String microflowName) {
		return microflowStructures.get(microflowName);
	}

	/**
	 * Replaces any definition already stored under that name.
	 */
	public void putMicroflowStructure(String microflowName, MicroflowDefinition microflow) {
		microflowStructures.put(microflowName, microflow);
	}

	public Object evaluateMicroflowExpression(IContext context, Map<String, Object> inputValues, String expression)
			throws ExpressionException {
		// Parses the expression again on every call, then evaluates it with the given context and
		// input values.
		return LanguageParser
				.parseMxExpression(component, expression)
				.evaluate(context, inputValues);
	}

	public MicroflowGraphBuilder getMicroflowStructureFactory() {
		return microflowStructureFactory;
	}

	public MicroflowObjectConverter getMicroflowActionFactory() {
		return microflowActionFactory;
	}

	public ComponentModelStore getModelMxComponentStore() {
		return componentModelStore;
	}

}

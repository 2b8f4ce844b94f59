/*
 * Builds one optimized microflow structure for each microflow in a component's model store and
 * keeps them in a map keyed by microflow id. Later calls use that map to create runnable microflow
 * instances and bind their input parameters. initialize(LocalComponent, registry) must run before
 * the other methods, because it sets the core, component, action builder and structure factory
 * that they rely on. Input arguments come either as a name-to-value map, where enumeration values
 * are translated by key, or as positional objects matched to declared parameters by entity type
 * and list-ness. Unknown microflow ids are logged as errors and give null or empty results.
 */
package com.dravivo.modules.microflowengine;

import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.languages.LanguageParser;
import com.dravivo.languages.expressions.ExpressionException;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.microflows.ModelMicroflowBase;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionBuilder;
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl;
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure;
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructureFactory;
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructureInputParameter;
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructureOptimizer;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MicroflowEngineModule {
	private ComponentModelStore componentModelStore;
	private LocalComponent component;
	private MicroflowActionBuilder microflowActionBuilder;
	private MicroflowStructureFactory microflowStructureFactory;
	/**
	 * Keyed by microflow id. It is filled by initialize and putMicroflowStructure, and the same
	 * mutable map is handed out by getMicroflowStructures.
	 */
	private final Map<String, MicroflowStructure> microflowStructures;
	private ICore core;

	public MicroflowEngineModule() {
		this.microflowStructures = new HashMap<String, MicroflowStructure>();
	}

	/**
	 * Builds every microflow of the component the module was made for.
	 */
	public abstract void initialize();

	/**
	 * Takes the core and model store from the component. For each model microflow it builds a
	 * structure from the microflow's object collection, optimizes it and stores the result,
	 * overwriting any structure already held under that id.
	 */
	public void initialize(LocalComponent localComponent, MicroflowActionRegistry microflowActionRegistry) {
		this.component = localComponent;
		this.core = component.core();
		this.componentModelStore = component.store();
		ILogNode logger = core.getLogger("MicroflowEngine");
		logger.debug("Initializing microflow module");
		// The structure factory is given the action builder, so the builder has to exist first;
		// the builder in turn receives this module.
		this.microflowActionBuilder = new MicroflowActionBuilder(this, component, microflowActionRegistry);
		this.microflowStructureFactory = new MicroflowStructureFactory(core, microflowActionBuilder);
		for (Map.Entry<String, ModelMicroflowBase> el : localComponent.store().getMicroflows().entrySet()) {
			String microflowId = el.getKey();
			ModelMicroflowBase microflowItem = el.getValue();
			MicroflowStructure microflowStructure = microflowStructureFactory.createMicroflowStructure(microflowId,
					microflowItem.getObjectCollection());
			// A new optimizer is made for each microflow, and only its output is stored; the
			// unoptimized structure is discarded.
			MicroflowStructure optimizedMicroflowStructure = new MicroflowStructureOptimizer(localComponent).optimizeStructure(microflowStructure);
			microflowStructures.put(microflowId, optimizedMicroflowStructure);
		}
		logger.debug("Initializing microflow module done");
	}

	public LocalComponent getComponent() {
		return component;
	}

	/**
	 * Returns null when the id is unknown. Otherwise it sets every declared parameter, including
	 * those missing from the map, which get null.
	 */
	public Microflow createMicroflow(IContext context, String microflowAction,
			boolean returnToClientWhenComplete, Map<String, Object> inputParameters) {
		MicroflowImpl microflow = constructMicroflow(context, microflowAction, returnToClientWhenComplete);

		if (microflow != null) {
			if (inputParameters != null) {
				MicroflowStructure microflowStructure = microflowStructures.get(microflowAction);
				for (MicroflowStructureInputParameter inParam : microflowStructure.getInputParameters()) {
					String inputParamName = inParam.getName();
					Object inputParamValue = inputParameters.get(inputParamName);
					IDataType inputParamType = this.core.createDataType(inParam.getType());
					// For an enumeration parameter, the passed value is used as a key into the
					// enumeration's value map and replaced by the mapped value; an unknown key
					// becomes null.
					if (inputParamType.getType() == IDataType.DataTypeEnum.Enumeration) {
						Map<String, ?> enumerationValues = inputParamType.getEnumeration().getEnumValues();
						inputParamValue = enumerationValues.get(inputParamValue);
					}
					microflow.setVariable(inputParamName, inputParamValue);
				}

			}
		}

		return microflow;
	}

	/**
	 * Positional arguments carry no names, so addParameters matches each one to a declared
	 * parameter by its entity type; an empty or null argument array binds nothing.
	 */
	public MicroflowImpl createMicroflow(IContext context, String microflowAction,
			boolean returnToClientWhenComplete, Object... inputParameters) {

		MicroflowImpl microflow = constructMicroflow(context, microflowAction, returnToClientWhenComplete);

		if ((microflow != null) && (inputParameters != null) && (inputParameters.length > 0)) {
			addParameters(context, microflow, microflowStructures.get(microflowAction), inputParameters);
		}

		return microflow;
	}

	/**
	 * Logs an error and returns null when no structure exists for the id. The instance takes its
	 * concurrency permission, when-locked microflow and when-locked message key from the
	 * structure.
	 */
	public MicroflowImpl constructMicroflow(IContext context, String microflowAction, boolean returnToClientWhenComplete) {
		MicroflowImpl microflow = null;
		MicroflowStructure microflowStructure = microflowStructures.get(microflowAction);
		if (microflowStructure == null) {
			core.getLogger("MicroflowEngine").error("Microflow '" + microflowAction + "' could not be found");
		} else {
			microflow = new MicroflowImpl(component, context, microflowStructure,
					returnToClientWhenComplete, microflowStructure.isConcurrentExecutionAllowed());

			microflow.setActionName(microflowAction);

			microflow.setWhenLockedActionName(microflowStructure.getWhenLockedMicroflow());
			microflow.setI18NWhenLockedMessageKey(microflowStructure.getI18NWhenLockedMessageKey());
		}

		return microflow;
	}

	/**
	 * Finds an entity name for each argument: from the first element of a non-empty list, from an
	 * object directly, or by retrieving the object for an identifier. Empty lists, nulls and other
	 * types are skipped.
	 */
	private void addParameters(IContext context, MicroflowImpl microflowImpl, MicroflowStructure structure,
			Object[] inputParameters) {
		for (Object inputParameter : inputParameters) {

			String inputParameterEntityName = null;

			if (inputParameter instanceof List) {
				List<?> listInputParameters = (List<?>) inputParameter;
				if (listInputParameters.size() > 0) {
					// Only the first element decides the entity type of the whole list; an element
					// that is not an IDravivoObject throws ClassCastException.
					inputParameterEntityName = ((IDravivoObject) listInputParameters.get(0)).getType();
				}
			} else {
				IDravivoObject dravivoObject = null;
				if (inputParameter instanceof IDravivoObject) {
					dravivoObject = (IDravivoObject) inputParameter;
				} else if (inputParameter instanceof IDravivoIdentifier) {
					try {
						// The retrieved object only supplies the entity name; the identifier
						// itself is what gets bound to the parameter.
						dravivoObject = this.core.retrieveId(context, (IDravivoIdentifier) inputParameter);
					} catch (CoreException e) {
						// A failed retrieval becomes an unchecked exception carrying the
						// identifier's long value.
						throw new CoreRuntimeException("Could not retrieve object for guid '"
								+ ((IDravivoIdentifier) inputParameter).toLong() + "'");
					}
				}

				if (dravivoObject != null) {
					inputParameterEntityName = dravivoObject.getType();
				}

			}

			if (inputParameterEntityName != null) {
				searchAndSetInputParameter(microflowImpl, structure.getInputParameters(), inputParameter,
						inputParameterEntityName);
			}
		}
	}

	private void searchAndSetInputParameter(MicroflowImpl microflowImpl, List<MicroflowStructureInputParameter> list,
			Object inputParameter, String inputParameterEntityName) {
		// Takes the first declared parameter whose entity matches and whose list-ness matches the
		// argument. If that parameter is already set, the argument is tried against later
		// parameters, so two arguments of the same entity fill two parameters in order.
		for (MicroflowStructureInputParameter parameter : list) {
			String parameterName = parameter.getName();

			IDataType dataType = this.core.createDataType(parameter.getType());
			if (this.core.isSubClassOf(dataType.getObjectType(), inputParameterEntityName)) {
				if (((dataType.isList()) && (inputParameter instanceof List))
						|| (((!dataType.isList()) && (!(inputParameter instanceof List))))) {

					Object variable = microflowImpl.getVariable(parameterName);
					// An argument that finds no free matching parameter is dropped without any
					// error.
					if (variable != null) {
						continue;
					}

					microflowImpl.setVariable(parameterName, inputParameter);

					break;
				}
			}
		}
	}

	/**
	 * Returns a new map from parameter name to data type, which is empty rather than null when the
	 * microflow is unknown.
	 */
	public Map<String, IDataType> getMicroflowInputParameterTypes(String microFlowName) {
		Map<String, IDataType> microflowParametersMap = new HashMap<String, IDataType>();
		MicroflowStructure microflowStructure = microflowStructures.get(microFlowName);
		if (microflowStructure == null) {
			core.getLogger("MicroflowEngine").error("Microflow '" + microFlowName + "' could not be found");
		} else {
			for (MicroflowStructureInputParameter param : microflowStructure.getInputParameters()) {
				microflowParametersMap.put(param.getName(), this.core.createDataType(param.getType()));
			}
		}
		return microflowParametersMap;
	}

	/**
	 * Returns null after logging when the microflow is unknown.
	 */
	public IDataType getMicroflowReturnType(String microFlowName) {
		MicroflowStructure microflowStructure = microflowStructures.get(microFlowName);
		if (microflowStructure == null) {
			core.getLogger("MicroflowEngine").error("Microflow '" + microFlowName + "' could not be found");
			return null;
		}
		return this.core.createDataType(microflowStructure.getReturnType());
	}

	/**
	 * Returns the live internal map, so changes made by callers affect later lookups and
	 * creations.
	 */
	public Map<String, MicroflowStructure> getMicroflowStructures() {
		return microflowStructures;
	}

	public MicroflowStructure getMicroflowStructure(String microflowId) {
		return microflowStructures.get(microflowId);
	}

	/**
	 * Adds or replaces a structure under the id; it is stored as given, without running the
	 * optimizer.
	 */
	public void putMicroflowStructure(String microflowId, MicroflowStructure microflowStructure) {
		this.microflowStructures.put(microflowId, microflowStructure);
	}

	public Object evaluateMicroflowExpression(IContext context, Map<String, Object> inputParameters, String expression)
			throws ExpressionException {

		// Parses the expression against the component on every call, then evaluates it with the
		// given map as its input parameters.
		return LanguageParser.parseMxExpression(component, expression).evaluate(context, inputParameters);
	}

	public MicroflowStructureFactory getMicroflowStructureFactory() {
		return this.microflowStructureFactory;
	}

	public MicroflowActionBuilder getMicroflowActionBuilder() {
		return this.microflowActionBuilder;
	}

	public ComponentModelStore getModelMxComponentStore() {
		return componentModelStore;
	}
}

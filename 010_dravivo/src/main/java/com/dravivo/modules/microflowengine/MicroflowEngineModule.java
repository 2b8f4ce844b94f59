package com.dravivo.modules.microflowengine;

import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.MicroflowActionFactory2;
import com.dravivo.MicroflowActionRegistry;
import com.dravivo.MicroflowCall;
import com.dravivo.MicroflowConverter;
import com.dravivo.MicroflowModel;
import com.dravivo.MicroflowOptimizer;
import com.dravivo.ParameterInfo;
import com.dravivo.languages.LanguageParser;
import com.dravivo.languages.expressions.ExpressionException;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.microflows.ModelMicroflowBase;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds every microflow of the model store, converted and optimized once at initialization, keyed
 * by name.
 */
public final class MicroflowEngineModule
{
	/**
	 * HashMap that contains the MicroflowStructures
	 */
	private final Map<String, MicroflowModel> microflowStructures = new HashMap<String, MicroflowModel>();

	private LocalComponent mx;
	private ICore core;
	private ComponentModelStore componentModelStore;


	private MicroflowActionFactory2 microflowActionFactory;
	private MicroflowConverter microflowStructureFactory;

	/**
	 * Module initialization
	 */
	public void initialize(LocalComponent mx, MicroflowActionRegistry actionRegistry)
	{
		this.mx = mx;
		this.core = mx.core();
		this.componentModelStore = mx.store();

		ILogNode log = core.getLogger("MicroflowEngine");
		log.debug("Initializing microflow module");

		microflowActionFactory = new MicroflowActionFactory2(mx, actionRegistry);

		//Create the microflow structures used by the microflow engine
		microflowStructureFactory = new MicroflowConverter(core, microflowActionFactory);

		//Loop over all microflows
		for(Map.Entry<String, ModelMicroflowBase> currentEntry : this.mx.store().getMicroflows().entrySet())
		{
			String microflowName = currentEntry.getKey();
			ModelMicroflowBase microflowInformation = currentEntry.getValue();

			// Each microflow is converted and then optimized before it is stored; lookups only see
			// the optimized model.
			MicroflowModel microflowStructure = microflowStructureFactory.convert(microflowName, microflowInformation.getObjectCollection());
			MicroflowOptimizer optimizer = new MicroflowOptimizer(mx);
			microflowStructure = optimizer.optimize(microflowStructure);

			//Add microflow to microflow list
			this.microflowStructures.put(microflowName, microflowStructure);

		}
				
		log.debug("Initializing microflow module done");
	}

	public LocalComponent getComponent(){
	  return mx;
	}

	/**
	 * Sets parameters by name; a parameter missing from the map is set to null.
	 */
	public Microflow createMicroflow(IContext context, String microflowName, boolean setAdministrator, Map<String, Object> parameterValues)
	{
		MicroflowCall microflow = constructMicroflow(context, microflowName, setAdministrator);

		if (microflow != null && parameterValues != null) {
			for (ParameterInfo info : this.microflowStructures.get(microflowName).getParameters()) {
				String parameterName = info.getName();
				Object parameter = parameterValues.get(parameterName);
				
				IDataType type = core.createDataType(info.getType());
				if (type.getType() == IDataType.DataTypeEnum.Enumeration) {
					// Enumeration parameters are passed in by key and replaced here by the
					// matching enum value; an unknown key gives null.
					parameter = type.getEnumeration().getEnumValues().get(parameter);
				}
				microflow.setVariable(parameterName, parameter);
			}
		}
		return microflow;
	}

	/**
	 * Instantiates a microflow. The parameters of the microflow are initialized with the values passed to this function.
	 * Each value is assigned to an input parameter of a matching type.
	 *
	 * @param setAdministrator if this microflow should be executed as administrator, or within context user
	 * @return microflow
	 */
	public MicroflowCall createMicroflow(IContext context, String microflowName, boolean setAdministrator, Object... parameterValues)
	{
		MicroflowCall microflow = constructMicroflow(context, microflowName, setAdministrator);

		// Positional values are matched to parameters by type, not by position.
		if (microflow != null && parameterValues != null && parameterValues.length > 0) {
			MicroflowModel microflowStructure = this.microflowStructures.get(microflowName);

			addParameters(context, microflow, microflowStructure, parameterValues);
		}

		return microflow;
	}
	
	/**
	 * Returns null and logs an error when the name is unknown, so callers must check for null.
	 */
	public MicroflowCall constructMicroflow(IContext context, String microflowName, boolean setAdministrator)
	{
		MicroflowCall microflow = null;
		MicroflowModel microflowStructure = this.microflowStructures.get(microflowName);
		
		if (microflowStructure == null) {
			this.core.getLogger("MicroflowEngine").error("Microflow '" + microflowName + "' could not be found");
		} else {
			// Concurrency settings come from the stored model, so every call of a microflow
			// behaves the same way.
			microflow = new MicroflowCall(mx, context, microflowStructure, setAdministrator, microflowStructure.isAllowConcurrentExecution());
			microflow.setActionName(microflowName);
			microflow.setConcurrencyErrorMicroflow(microflowStructure.getConcurrencyErrorMicroflow());
			microflow.setConcurrencyErrorMessageId(microflowStructure.getConcurrencyErrorMessageId());
		}
		return microflow;
	}

	private void addParameters(IContext context, MicroflowCall microflow, MicroflowModel microflowStructure, Object... parameterValues) {
		/*
		 * Find an input parameter with the same type as the parameter
		 */
		for (Object parameter : parameterValues) {
			String parameterType = null;
			// An empty list cannot reveal its type and is skipped.
			if (parameter instanceof List<?>) {
				List<?> parameterAsList = (List<?>) parameter;
				if (parameterAsList.size() > 0) {
					// The type of a list is taken from its first element, and every element is
					// assumed to be an IDravivoObject.
					IDravivoObject firstDravivoObject = (IDravivoObject) parameterAsList.get(0);
					parameterType = firstDravivoObject.getType();
				}
			} else {
				//We check if the parameter supplied is an object or id
				IDravivoObject parameterAsObject = null;
				if (parameter instanceof IDravivoObject) {
					parameterAsObject = (IDravivoObject) parameter;
				} else if(parameter instanceof IDravivoIdentifier) {
					//Try to retrieve the object so we can determine the type
					try {
						// An identifier has to be retrieved to learn its entity type, which costs
						// a database round-trip for each such value.
						parameterAsObject = this.core.retrieveId(context, (IDravivoIdentifier) parameter);
					} catch (CoreException ce) {
						throw new CoreRuntimeException("Could not retrieve object for guid '" + ((IDravivoIdentifier) parameter).toLong() + "'");
					}
				}
				if (parameterAsObject != null) {
					parameterType = parameterAsObject.getType();
				}
			}
			// Values that are neither objects, identifiers nor lists have no type and are silently
			// ignored.
			if (parameterType != null) {
				searchAndSetInputParameter(microflow, microflowStructure.getParameters(), parameter, parameterType);
			}
		}

	}

	/**
	 * Looks for a input parameter that is of the same type or a parent type of the newParameterType. If such a parameter is found and
	 * it has not been set yet, the parameterValue is assigned to it.
	 */
	private void searchAndSetInputParameter(MicroflowCall microflow, List<ParameterInfo> inputParameters, Object parameterValue, String newParameterType)
	{
		for(ParameterInfo inputParameter : inputParameters)
		{
			String parameterName = inputParameter.getName();
			IDataType inputParameterDataType = core.createDataType(inputParameter.getType());

			//First check if the inputParameterType is a parent of the newParameterType
			if(core.isSubClassOf(inputParameterDataType.getObjectType(), newParameterType))
			{
				//Then check if the parameters match
				if(inputParameterDataType.isList() && (parameterValue instanceof List<?>) || (!inputParameterDataType.isList() && !(parameterValue instanceof List<?>)))
				{
					//If the parameter is already set with a user supplied value, we should not overwrite
					if (microflow.getVariable(parameterName) == null) {
						microflow.setVariable(parameterName, parameterValue);
						break;
					}
					// When the parameter was already set, the search goes on, so a second value
					// of the same type is passed on to a later matching parameter.
				}
			}
		}
	}

	/**
	 * Returns the input parameter types for the microflow specified
	 * @param microflowName The id of the microflow
	 */
	public Map<String, IDataType> getMicroflowInputParameterTypes(String microflowName)
	{
		Map<String, IDataType> parameterTypes = new HashMap<String, IDataType>();
		MicroflowModel microflowStructure = this.microflowStructures.get(microflowName);
		if (microflowStructure == null) {
			this.core.getLogger("MicroflowEngine").error("Microflow '" + microflowName + "' could not be found");
		} else {
			for(ParameterInfo info : microflowStructure.getParameters()) {
				parameterTypes.put(info.getName(), core.createDataType(info.getType()));
			}
		}
		return parameterTypes;
	}

	/**
	 * Returns null and logs an error for an unknown microflow.
	 */
	public IDataType getMicroflowReturnType(String microflowName)
	{
		IDataType returnType = null;
		MicroflowModel microflow = microflowStructures.get(microflowName);
		if (microflow == null) {
			this.core.getLogger("MicroflowEngine").error("Microflow '" + microflowName + "' could not be found");
		} else {
			returnType = core.createDataType(microflow.getReturnType());
		}
		return returnType;
	}

	/**
	 * Returns the microflow structures
	 */
	public Map<String, MicroflowModel> getMicroflowStructures() {
		// This is the live internal map, so changes made by callers affect every later lookup.
		return this.microflowStructures;
	}

	/**
	 * Returns the microflow structure of the specified microflow
	 */
	public MicroflowModel getMicroflowStructure(String microflowName) {
		return this.microflowStructures.get(microflowName);
	}

	/**
	 * Adds the specified microflow structure to the list
	 */
	public void putMicroflowStructure(String microflowName, MicroflowModel microflowStructure) {
		this.microflowStructures.put(microflowName, microflowStructure);
	}

	/**
	 * Evaluates a microflow expression
	 * @param context The context to use to evaluate the microflow expression
	 * @param scopeVariables Hashmap with scopevariables to evaluate expressions on
	 * @param expression The expression that needs to be evaluated
	 * @throws ExpressionException If the expression could not be parsed/evaluated
	 */
	public Object evaluateMicroflowExpression(IContext context, Map<String, Object> scopeVariables, String expression) throws ExpressionException
	{
		// The expression is parsed again on every call; nothing is cached.
		MxExpression mx = LanguageParser.parseMxExpression(this.mx, expression);
		return mx.evaluate(context, scopeVariables);
	}

	public MicroflowConverter getMicroflowStructureFactory() {
		return this.microflowStructureFactory;
	}

	public MicroflowActionFactory2 getMicroflowActionFactory() {
		return this.microflowActionFactory;
	}

	public ComponentModelStore getModelMxComponentStore() {
		return this.componentModelStore;
	}
}

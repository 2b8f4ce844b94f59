package com.dravivo.modules.microflowengine;

import com.google.common.collect.Lists;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.languages.LanguageParser;
import com.dravivo.languages.expressions.ExpressionException;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.microflows.ModelErrorHandlingType;
import com.dravivo.model.microflows.ModelStringTemplate;
import com.dravivo.model.microflows.ModelTemplateParameter;
import com.dravivo.model.microflows.ModelTextTemplate;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.microflow.Error_CustomRollbacked;
import com.dravivo.modules.microflowengine.microflow.Error_Rollbacked;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.modules.microflowengine.microflow.Scope;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.util.Exceptions;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPFault;
import javax.xml.ws.soap.SOAPFaultException;

public class MicroflowUtil {
	/**
	 * Returns the first guid of a list or a predifined guid
	 * @throws CoreException if the list is empty
	 */
	public static final IDravivoIdentifier translateVariableValueToId(Object parameter) throws CoreException
	{
		IDravivoIdentifier theId = null;

		//First check if it's a single object
		if(parameter instanceof IDravivoObject)
		{
			theId = ((IDravivoObject)parameter).getId();
		}
		//Next, it should be a guid
		else if(parameter instanceof IDravivoIdentifier)
		{
			theId = (IDravivoIdentifier)parameter;
		}
		//Check if it's a list
		else if(parameter instanceof List<?>)
		{
			List<?> idList = (List<?>)parameter;

			// An empty list is an error here, whereas unrecognised types just return null.
			if(idList.size() <= 0)
				throw new CoreException("Retrieved list is empty");

			// Only the first element counts; an element of any other type leaves the result null.
			Object firstValue = idList.get(0);
			if(firstValue instanceof IDravivoIdentifier)
				theId = (IDravivoIdentifier)firstValue;
			else if(firstValue instanceof IDravivoObject)
				theId = ((IDravivoObject)firstValue).getId();
		}

		return theId;
	}

	/**
	 * Returns the first object of a list, the object itself or the object of a guid
	 */
	public static final IDravivoObject translateVariableValueToObj(Object parameter)
	{
		IDravivoObject theObject = null;

		//First check if it's a single object
		if(parameter instanceof IDravivoObject)
		{
			theObject = (IDravivoObject)parameter;
		}
		//Next, it should be a guid
		else if(parameter instanceof IDravivoIdentifier)
		{
			IDravivoIdentifier theIdentifier = (IDravivoIdentifier)parameter;
			theObject = theIdentifier.getObject();
		}
		//Check if it's a list
		else if(parameter instanceof List<?>)
		{
			List<?> objList = (List<?>)parameter;

			if(objList.size() <= 0)
				throw new DravivoRuntimeException("Retrieved list is empty");

			// Assumes the elements are objects; an identifier element causes a ClassCastException.
			theObject = (IDravivoObject)objList.get(0);
		}

		return theObject;
	}

	/**
	 * Translates a value of a variable to a list of identifiers
	 */
	public static final List<IDravivoIdentifier> translateVariableValueToIdList(Object parameter)
	{
		List<IDravivoIdentifier> ids = new ArrayList<IDravivoIdentifier>();

		//First check if it's a single object
		if(parameter instanceof IDravivoObject)
		{
			ids.add(((IDravivoObject)parameter).getId());
		}
		//Next, it should be a guid
		else if(parameter instanceof IDravivoIdentifier)
		{
			IDravivoIdentifier theId = (IDravivoIdentifier)parameter;
			ids.add(theId);
		}
		//Check if it's a list
		else if(parameter instanceof List<?>)
		{
			List<?> idList = (List<?>)parameter;

			// Elements of other types are dropped, so the result can be shorter than the input.
			for (Object value : idList)
			{
				if(value instanceof IDravivoObject)
					ids.add(((IDravivoObject)value).getId());
				else if(value instanceof IDravivoIdentifier)
					ids.add((IDravivoIdentifier)value);
			}
		}

		return ids;
	}

	/**
	 * Translates the value of a variable to an object list
	 */
	public static final List<IDravivoObject> translateVariableValueToObjectList(Object parameter)
	{
		// Other input types, null included, give an empty list.
		List<IDravivoObject> objs = Lists.newArrayList();

		//First check if it's a single object
		if(parameter instanceof IDravivoObject)
		{
			objs = new ArrayList<IDravivoObject>();
			objs.add((IDravivoObject)parameter);
		}
		else if(parameter instanceof List<?>)
		{
			// Unchecked cast: the caller's list is returned as is, and its elements are never
			// checked.
			objs = (List<IDravivoObject>)parameter;
		}

		return objs;
	}

    public static final Object[] translateMicroflowExpressionListToEvaluatedValueArray(Microflow microflow, List<MxExpression> expressions)
    {
    	Object[] returnValues = new Object[expressions.size()];
        int i = 0;
        Object value = null;
        //Now loop over each return value expression and evaluate it
        for(MxExpression expression : expressions)
        {
        	try {
        		value = null;
        		// A null expression stands for the unused slot 0 of template lists and evaluates
        		// to an empty string.
        		value = (expression == null ? "" : expression.evaluate(microflow.getContext(), microflow.getScopeVariables()));
        	} catch (ExpressionException e){
        		throw new DravivoRuntimeException(e);
        	}
            returnValues[i] = value;
            i++;
        }
    	return returnValues;
    }
    
	public static String formatMessage(String messageTemplate, Object[] params)
	{
		//We need to escape single quotes in the template
		messageTemplate = messageTemplate.replaceAll("'", "''");

		//Escape double opening curly braces
		messageTemplate = messageTemplate.replaceAll("\\{\\{", "'\\{'");

		//Format the message
		return MessageFormat.format(messageTemplate, params);
	}
    /**
     * Processes an exception that occurred during microflow execution
     */
    public static void processException(Exception exception, Microflow microflow)
    {
    	processException(exception, microflow, null);
    }

    public static void processException(Exception exception, Microflow microflow, MicroflowAction action) {
		ICore core = microflow.getCore();

		ILogNode logger = core.getLogger("MicroflowEngine");
		IDravivoObject errorObject = null;
		
		MicroflowException microflowException = null;
		if (exception instanceof MicroflowException) {
			microflowException = (MicroflowException) exception;
		} else {
			microflowException = new MicroflowException(microflow.getContext(), exception);
		}
		
		// Without an action, roll back by default
		ModelErrorHandlingType errorHandling = ModelErrorHandlingType.ROLLBACK;
		if (action != null) {
			errorHandling = action.getErrorHandlingType();
		}
		
		//Check if the custom error handling is set
		if(errorHandling == ModelErrorHandlingType.CUSTOM || errorHandling == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK){
			// Error variables are filled before any rollback, so custom handlers can read
			// latestError.
			storeExceptionInVariables(core, exception, microflow.getScope());
		}
		
		if (errorHandling == ModelErrorHandlingType.ROLLBACK) {
			processRollbackErrorHandling(microflowException, microflow);
		}
		else if (errorHandling == ModelErrorHandlingType.CUSTOM) {
			microflow.setReturnValue(Error_CustomRollbacked.instance());
			logger.debug("Exception occurred, all database changes executed by this microflow were rolled back", microflowException);
			// After a custom rollback a new transaction is started so the error handler runs in a
			// live transaction.
			microflow.getContext().startTransaction();
        } else if ((errorHandling == ModelErrorHandlingType.CONTINUE) || (errorHandling == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK)) {
			logger.debug("Exception occurred, continuing microflow", exception);
		}
    }
    
	private static void storeExceptionInVariables(ICore core, Exception exception, Scope scope) {
	    IDravivoObject errorObject;
		// The error objects are created in a system context, separate from the microflow's own
		// context.
		IContext context = core.createSystemContext();
		scope.setLatestError(exception);
		
		SOAPFaultException soapFaultException = Exceptions.findException(exception, SOAPFaultException.class);
		if (soapFaultException != null) {
			SOAPFault fault = soapFaultException.getFault();
			errorObject = core.instantiate(context, "System.SoapFault");
			scope.setVariable("latestSoapFault", errorObject);
			errorObject.setValue(context, "Code", fault.getFaultCode());
			errorObject.setValue(context, "Reason", fault.getFaultString());
			errorObject.setValue(context, "Role", fault.getFaultActor());
			errorObject.setValue(context, "Detail", fault.getDetail() != null? fault.getDetail().getTextContent() : null);
			try {
				errorObject.setValue(context, "Node", fault.getFaultNode());
			} catch (UnsupportedOperationException uoe) {
				//Not every SOAPFault implementation supports fault nodes
				core.getLogger("Webservices").trace("Could not get fault node.", uoe);
			}
		} else {
			// Cleared so that a fault from an earlier error does not remain visible.
			scope.setVariable("latestSoapFault", null);
			errorObject = core.instantiate(context, "System.Error");
		}
		scope.setVariable("latestError", errorObject);
		
		// Type and message come from the innermost cause, while the stack trace covers the whole
		// chain.
		Throwable error = getUltimateCause(exception);
		errorObject.setValue(context, "ErrorType", error.getClass().getName());
		errorObject.setValue(context, "Message", error.getMessage());
		StringBuilder stacktrace = new StringBuilder();
		core.buildException(stacktrace, exception);
		errorObject.setValue(context, "Stacktrace", stacktrace.toString());
	}

	private static Throwable getUltimateCause(Exception e) {
		Throwable result = e;
		// Assumes the cause chain has no cycle; a cycle would make this loop forever.
		while (result.getCause() != null) {
			result = result.getCause();
		}
		return result;
	}
	
	private static void processRollbackErrorHandling(MicroflowException microflowException, Microflow microflow) {
		//if there's a userexception in the stack, we want to rethrow that one as this can create a 'nice' error message for the client
		UserException userException = Exceptions.findException(microflowException, UserException.class);
		
		// A UserException anywhere in the chain is rethrown in place of the wrapper, and no
		// rollback return value is set.
		if (userException != null) {
			microflow.setExceptionToRethrow(userException);
		} else {
			microflow.setReturnValue(Error_Rollbacked.instance());
			microflow.setExceptionToRethrow(microflowException);
		}
	}

	public static List<MxExpression> createMicroflowExpressionsFromTemplate(LocalComponent mx, ModelTextTemplate textTemplate) {
		return createMicroflowExpressionsFromParameters(mx, textTemplate.getParameters());
	}

	public static List<MxExpression> createMicroflowExpressionsFromTemplate(LocalComponent mx, ModelStringTemplate stringTemplate) {
		return createMicroflowExpressionsFromParameters(mx, stringTemplate.getParameters());
	}

	public static List<MxExpression> createMicroflowExpressionsFromParameters(LocalComponent mx, List<ModelTemplateParameter> parameters) {
		List<MxExpression> returnValue = new ArrayList<MxExpression>();
		// Slot 0 is null so that template placeholder {n} lines up with list index n; parameters
		// start at {1}.
		returnValue.add(null);

		//First we prepare the expressions that we need to evaluate for the template values
		for (ModelTemplateParameter parameter : parameters){
			String expression = parameter.getExpression();
			// An empty expression becomes null, which is later evaluated as an empty string.
			returnValue.add("".equals(expression) ? null : LanguageParser.parseMxExpression(mx, expression));
		}
		
		return returnValue;
	}
}

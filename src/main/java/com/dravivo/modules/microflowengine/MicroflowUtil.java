package com.dravivo.modules.microflowengine;

import com.google.common.collect.Lists;
import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.languages.LanguageParser;
import com.dravivo.languages.expressions.ExpressionException;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.microflows.ModelErrorHandlingType;
import com.dravivo.model.microflows.ModelStringTemplate;
import com.dravivo.model.microflows.ModelTemplateArgument;
import com.dravivo.model.microflows.ModelTextTemplate;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.microflow.Error_CustomRollbacked;
import com.dravivo.modules.microflowengine.microflow.Error_Rollbacked;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.modules.microflowengine.microflow.Scope;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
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
	 * Translates varVal (IDravivoObject or IDravivoIdentifier or List<IDravivoObject or IDravivoIdentifier>) to the Id of the object,
	 * If varVal is a list, the id of the first object is used
	 */
	public static final IDravivoIdentifier translateVariableValueToId(Object varVal) throws CoreException {
		IDravivoIdentifier id = null;
		if (varVal instanceof IDravivoObject) {
			id = ((IDravivoObject) varVal).getId();
		} else if (varVal instanceof IDravivoIdentifier) {
			id = (IDravivoIdentifier) varVal;
		} else if (varVal instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> objs = (List<Object>) varVal;
			// An empty list is an error, but a first element of an unknown type, or a non-list
			// value of an unknown type, returns null instead.
			if (objs.size() > 0) {
				Object obj = objs.get(0);

				if (obj instanceof IDravivoIdentifier) {
					id = (IDravivoIdentifier) obj;
				} else if (obj instanceof IDravivoObject) {
					id = ((IDravivoObject) obj).getId();
				}

			} else {
				throw new CoreException("Retrieved list is empty");
			}
		}
		return id;
	}

	/**
	 * Translates varVal (IDravivoObject or IDravivoIdentifier or List<IDravivoObject>) to the IDravivoObject corresponding to the Id,
	 * If varVal is a list, the first object is used
	 */
	public static final IDravivoObject translateVariableValueToObj(Object varVal) {
		IDravivoObject obj = null;
		if (varVal instanceof IDravivoObject) {
			obj = (IDravivoObject) varVal;
		} else if (varVal instanceof IDravivoIdentifier) {
			obj = ((IDravivoIdentifier) varVal).getObject();
		} else if (varVal instanceof List) {
			@SuppressWarnings("unchecked")
			List<IDravivoObject> objs = (List<IDravivoObject>) varVal;
			if (objs.size() > 0) {
				obj = objs.get(0);
			} else {
				throw new DravivoRuntimeException("Retrieved list is empty");
			}
		}
		return obj;
	}

	/**
	 * Translates varVal (IDravivoObject or IDravivoIdentifier or List<IDravivoObject or IDravivoIdentifier>) to a list of IDravivoIdentifier,
	 * Unknown Types are silently removed from the list
	 */
	@SuppressWarnings("unchecked")
	public static final List<IDravivoIdentifier> translateVariableValueToIdList(Object varVal) {
		List<IDravivoIdentifier> idList = new ArrayList<IDravivoIdentifier>();
		if (varVal instanceof IDravivoObject) {
			idList.add(((IDravivoObject) varVal).getId());
		} else if (varVal instanceof IDravivoIdentifier) {
			idList.add((IDravivoIdentifier) varVal);
		} else if (varVal instanceof List) {
			List<Object> values = (List<Object>) varVal;
			for (Object obj : values) {
				if (obj instanceof IDravivoObject) {
					idList.add(((IDravivoObject) obj).getId());
				} else if (obj instanceof IDravivoIdentifier) {
					idList.add((IDravivoIdentifier) obj);
				}
			}
		}
		return idList;
	}

	/**
	 * Translates varVal (IDravivoObject or List<IDravivoObject>) to a list of IDravivoObject,
	 * Unknown Types are returned as empty list
	 */
	public static final List<IDravivoObject> translateVariableValueToObjectList(Object varVal) {
		List<IDravivoObject> objectList = Lists.newArrayList();
		if (varVal instanceof IDravivoObject) {
			objectList = new ArrayList<IDravivoObject>();
			objectList.add((IDravivoObject) varVal);
		} else if (varVal instanceof List) {
			@SuppressWarnings("unchecked")
			List<IDravivoObject> values = (List<IDravivoObject>) varVal;
			// The caller's list itself is returned, so any changes made to the result also show in
			// the variable's value.
			objectList = values;
		}
		return objectList;
	}

	/**
	 * Translates expressions to an array of corresponding values.
	 */
	public static final Object[] translateMicroflowExpressionListToEvaluatedValueArray(Microflow mf, List<MxExpression> expressions) {

		Object arguments[] = new Object[expressions.size()];
		int argcounter = 0;
		for (MxExpression expression : expressions) {
			Object result = null;
			try {
				// A null expression evaluates to an empty string, which also covers the
				// placeholder at index 0.
				result = expression == null ? "" : expression.evaluate(mf.getContext(), mf.getScopeVariables());
			} catch (ExpressionException e) {
				throw new DravivoRuntimeException(e);
			}
			arguments[argcounter] = result;
			argcounter++;
		}
		return arguments;
	}	
	
	public static String formatMessage(String message, Object[] args) {
		// A single quote is doubled so MessageFormat keeps it as literal text, and "{{" becomes a
		// quoted "{", so only a single brace starts a placeholder. For example, "it's {1}" keeps
		// its apostrophe.
		return MessageFormat.format(message.replaceAll("'", "''").replaceAll("\\{\\{", "'\\{'"), args);		
	}
	
	public static void processException(Exception e, Microflow mf){
		processException(e, mf, null);
	}
	
	public static void processException(Exception e, Microflow mf, MicroflowAction action){
		ICore core = mf.getCore();
		ILogNode logNode = core.getLogger("MicroflowEngine");
		ModelErrorHandlingType errorHandlingType = null;
		
		MicroflowException me = null;
		if(e instanceof MicroflowException){
			me = (MicroflowException)e;
		}
		else{
			// Wrapping in a MicroflowException attaches the action stack to the message, and an
			// exception that is already a MicroflowException is not wrapped again.
			me = new MicroflowException(mf.getContext(), e);
		}
		
		if(action != null)
			errorHandlingType = action.getErrorHandlingType();
		else
			errorHandlingType = ModelErrorHandlingType.ROLLBACK;

		// assign the exception to a variable before commit
		if(errorHandlingType == ModelErrorHandlingType.CUSTOM || errorHandlingType == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK){
			// The error variables are filled before any rollback handling runs, so the custom
			// error flow can read latestError.
			storeExceptionInVariables(core, e, mf.getScope());
		}
		if (errorHandlingType == ModelErrorHandlingType.ROLLBACK) {
			// if rollback, just mark error and continue, which means an
			// exception will be raised to piggy back on the current transaction
			processRollbackErrorHandling(me, mf);
		} else if (errorHandlingType == ModelErrorHandlingType.CUSTOM) {
			// if error handling, go in error trace.
			// immediately rollback and start new transaction which can be used
			// in custom error handling
			mf.setReturnValue(Error_CustomRollbacked.instance());
			logNode.debug("Exception occurred, all database changes executed by this microflow were rolled back", me);
			// A new transaction is started so that the custom error flow can still reach the
			// database after the rollback.
			mf.getContext().startTransaction();
		} else if (errorHandlingType == ModelErrorHandlingType.CONTINUE 
				|| errorHandlingType == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK) {
			// if continuation, just log the exception and do nothing, which means
			// continuing a transaction which might be tainted
			logNode.debug("Exception occurred, continuing microflow", e);
		}

	}
		
	/**
	 * Populates context of latestError and latestSoapFault with a (stubbed, not-committed) IDravivoObject
	 */
	private static void storeExceptionInVariables(ICore core, Exception e, Scope scope) {
		// Create sudo clone context to execute the (non-committed) object creation and stubbing with all rights
		// Context object used is wrong context to use when committing (not in microflow/action anymore)
		Context sudoContext = (Context) scope.getMicroflow().getContext().createSudoClone();
		
		scope.setLatestError(e);
		IDravivoObject errorObj = null;
		SOAPFaultException soapFaultException = Exceptions.findException(e, SOAPFaultException.class);
		if(soapFaultException != null){
			SOAPFault soapFault = soapFaultException.getFault();
			errorObj = core.instantiate(sudoContext, "System.SoapFault");
			scope.setVariable("latestSoapFault", errorObj);
			
			errorObj.setValue(sudoContext, "Code", soapFault.getFaultCode());
			errorObj.setValue(sudoContext, "Reason", soapFault.getFaultString());
			errorObj.setValue(sudoContext, "Role", soapFault.getFaultActor());			
			errorObj.setValue(sudoContext, "Detail", soapFault.getDetail() != null ? soapFault.getDetail().getTextContent() : null);
			try{
				// Some SOAP implementations throw UnsupportedOperationException for the fault
				// node, so that failure only leaves Node unset.
				errorObj.setValue(sudoContext, "Node", soapFault.getFaultNode());
			}
			catch(UnsupportedOperationException ue){
				core.getLogger("Webservices").trace("Could not get fault node.", ue);
			}
		}
		else{
			// latestSoapFault is cleared so that a value from an earlier fault does not persist.
			scope.setVariable("latestSoapFault", null);
			errorObj = core.instantiate(sudoContext, "System.Error");
		}
		scope.setVariable("latestError", errorObj);
			
		Throwable original_exception = getUltimateCause(e);
		// The error type and message come from the innermost cause, while the stack trace covers
		// the whole chain.
		errorObj.setValue(sudoContext, "ErrorType", original_exception.getClass().getName());
		errorObj.setValue(sudoContext, "Message", original_exception.getMessage());
		
		StringBuilder sb = new StringBuilder();
		core.buildException(sb, e);
		errorObj.setValue(sudoContext, "Stacktrace", sb.toString());
	}
	
	private static Throwable getUltimateCause(Exception e) {
		Throwable last = e;
		while(last.getCause()!=null)
			last = last.getCause();
		return last;
	}
		
	private static void processRollbackErrorHandling(MicroflowException e, Microflow mf) {
		// A UserException anywhere in the cause chain is rethrown as itself so its message reaches
		// the user unwrapped.
		UserException exceptionToRaise = Exceptions.findException(e, UserException.class);
		if (exceptionToRaise != null) {
			mf.setExceptionToRethrow(exceptionToRaise);
		} else {
			mf.setReturnValue(Error_Rollbacked.instance());
			mf.setExceptionToRethrow(e);
		}
	}
	
	public static List<MxExpression> createMicroflowExpressionsFromTemplate(LocalComponent component, ModelTextTemplate tt) {
		return createMicroflowExpressionsFromParameters(component, tt.getArguments());
	}

	public static List<MxExpression> createMicroflowExpressionsFromTemplate(LocalComponent component, ModelStringTemplate tt) {
		return createMicroflowExpressionsFromParameters(component, tt.getArguments());
	}

	public static List<MxExpression> createMicroflowExpressionsFromParameters(LocalComponent component, List<ModelTemplateArgument> parameters) {
		List<MxExpression> expressions = new ArrayList<>();
		// placeholder for index 0, the parameters start at index 1
		expressions.add(null);
		for (ModelTemplateArgument parameter : parameters) {
			String expressionString = parameter.getExpression();
			expressions.add("".equals(expressionString) ? null :	LanguageParser.parseMxExpression(component, expressionString));
		}
		return expressions;
	}

}

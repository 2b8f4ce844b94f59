/*
 * Runs one microflow as a user action. The constructor prepares a cloned context, a fresh scope
 * and a creation event. executeAction then walks the structure's objects from the start object;
 * each object's execute returns the next one, and the walk stops at null. Before the walk, the
 * monitor is taken from the nearest calling microflow on the context's action stack, or created
 * anew for a top-level call, so nested calls share one monitor and inherit step mode. Objects
 * report back through setVariable, setReturnValue and setExceptionToRethrow; the last two decide,
 * in executeAction's finally block, whether the transaction ends and what is thrown.
 */
package com.dravivo.modules.microflowengine.microflow.impl;

import static com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants.CURRENT_SESSION_VARIABLE_NAME;

import com.google.common.collect.Maps;
import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.event.EventConstants;
import com.dravivo.core.CoreException;
import com.dravivo.core.ICore;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.logging.ILogNode;
import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.modules.microflowengine.actions.other.NestedLoopedMicroflowAction;
import com.dravivo.modules.microflowengine.debugger.internal.ExecutionMode;
import com.dravivo.modules.microflowengine.debugger.internal.MicroflowMonitor;
import com.dravivo.modules.microflowengine.microflow.Error_CustomRollbacked$;
import com.dravivo.modules.microflowengine.microflow.Error_Rollbacked$;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.modules.microflowengine.microflow.Scope;
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.ISession;
import com.dravivo.systemwideinterfaces.core.UserAction;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.util.Exceptions;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Stack;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class MicroflowImpl extends UserAction<Object> implements Microflow {
	
	public static final String ITERATION = "iteration";
	public static final String ITERATIONS = "iterations";
	
	private final String name;
	/**
	 * Not final, because setScope lets actions swap in another scope. getVariable and setVariable
	 * always go through the current one.
	 */
	private Scope scope;
	private final MicroflowObject startSource;
	private MicroflowMonitor monitor;
	private final boolean executeInTransaction;
	/**
	 * Objects set this during execution, and it is thrown after the walk finishes, in
	 * executeAction's finally block.
	 */
	private Exception exceptionToRethrow;
	/**
	 * Cursor of the walk. It starts at startSource and becomes null when the microflow ends. A
	 * nested microflow reads it on its parent to see which action called it.
	 */
	private MicroflowObject currentlyExecutingMicroflowObject;
	private final MicroflowStructure structure;
	private Object returnValue;
	private final ILogNode logger;
	private String whenLockedActionName;
	private String i18nWhenLockedMessageKey;
	private final LocalComponent component;
	private ExecutionMode executionMode = ExecutionMode.RUN; 
	private boolean stepInto = false;
	private boolean loop = false;
	private String callingFlowName;

	public MicroflowImpl(LocalComponent component, IContext context, MicroflowStructure structure, boolean executeInTransaction, boolean allowsConcurrentExecution) {
		// The context is cloned before use, and a sudo clone is taken when the structure asks to
		// run in sudo mode, so this microflow works on its own context object rather than the
		// caller's.
		super(cloneContext(structure, context));
		this.component = component;
		logger = component.core().getLogger("MicroflowEngine");
		name = structure.getName();		
		setMetaInfo(getMetaInfo().put("type", "Microflow").put("name", name));
		// current_activity is dropped here and set again for each activity in
		// executeAfterBreakingIfNecessary.
		getMetaInfo().remove("current_activity");
		startSource = structure.getStartMicroflowObject();
		scope = new ScopeImpl(this);
		ISession session = context.getSession();
		if (session != null) {
			scope.setVariable(CURRENT_SESSION_VARIABLE_NAME, session.getDravivoObject());
		}
		this.executeInTransaction = executeInTransaction;
		setAllowsConcurrentExecution(allowsConcurrentExecution);
		this.structure = structure;
		
		EventAdmin eventAdmin = component.runtime().getEventAdmin();
		Map<String, Object> properties = Maps.newHashMap();
		properties.put(EventConstants.Context(), getContext());
		properties.put(EventConstants.Microflow(), this);
		Event event = new Event(EventConstants.MicroflowCreatedTopic(), properties);
		// EventAdmin.sendEvent delivers synchronously, so listeners have handled the new microflow
		// before the constructor returns.
		eventAdmin.sendEvent(event);
	}
	
	@Override
	public Context getContext() {
		return (Context) super.getContext();
	}

	public LocalComponent getComponent() {
		return component;
	}

	private static IContext cloneContext(MicroflowStructure structure, IContext context) {
		return structure.runInSudoMode() ? context.createSudoClone() : context.clone();
	}
	
	private void initializeMonitor() {
		Context context = getContext();
		
		// When another microflow is the caller, this one reuses the caller's monitor. If the
		// caller is executing a nested-loop action, loop and callingFlowName record that. A caller
		// that requested step-into switches this microflow to STEP mode.
		Microflow parentMicroflow = findCallingMicroflow(context);
		if (parentMicroflow != null) {
			if (parentMicroflow.getCurrentlyExecutingMicroflowObject().getMicroflowAction() instanceof NestedLoopedMicroflowAction) {
				loop = true;
				callingFlowName = parentMicroflow.getName();
			}
			monitor = parentMicroflow.getMonitor();
			if (parentMicroflow.stepInto())
				setExecutionMode(ExecutionMode.STEP);
		} else {
			// Top-level call: this run gets a new monitor of its own.
			monitor = new MicroflowMonitor(component, context);
		}
	}
	
	private Microflow findCallingMicroflow(Context context) {
		Stack<CoreAction> stack = context.getActionStack();
		// Walks from the top of the stack downwards, so the nearest enclosing microflow is found
		// first. This instance is skipped if it is already on the stack.
		for (int i = stack.size() - 1; i >= 0; i--) {
			CoreAction action = stack.get(i);
			if (action != this && action instanceof Microflow) {
				return (Microflow) action;
			}
		}
		return null;
	}
	
	@Override
	public Object executeAction() throws Exception {
		// This must come before the walk, because every step calls monitor.handleExecution.
		initializeMonitor();
		
		if (executeInTransaction) {
			getContext().startTransaction();
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("[" +  getContext().getExecutionId() + "] " + "Starting execution of microflow '" + name + "'");
		}
		
		try {
			currentlyExecutingMicroflowObject = startSource;
			// Each iteration executes one object and moves the cursor to the object that it
			// returns.
			while (currentlyExecutingMicroflowObject != null) {
				executeAfterBreakingIfNecessary();
			}
		} catch (Exception e) {
			// Exceptions that contain a MicroflowException are rethrown without being logged here.
			if (Exceptions.findException(e, MicroflowException.class) == null) {
				logger.error("Exception occurred between two microflow object executions, microflow '" + getName() + "' is terminated.", e);
			}
			throw e;
		} finally {
			// The transaction is ended when the return value is Error_CustomRollbacked, or when
			// this microflow started a transaction and the return value is not Error_Rollbacked,
			// since that path has already rolled back. For example, executeInTransaction true with
			// a normal return ends the transaction; the same setting with Error_Rollbacked leaves
			// it alone.
			boolean endOfMicroflowReached = (returnValue instanceof Error_CustomRollbacked$);
			// an uncaught microflow exception has already rolled back the current transaction
			boolean rollbackOccurred = (returnValue instanceof Error_Rollbacked$);
			if (endOfMicroflowReached || (executeInTransaction && !rollbackOccurred))
				getContext().endTransaction();

			if (logger.isDebugEnabled()) {
				logger.debug("[" +  getContext().getExecutionId() + "] " + "Finished execution of microflow '" + name + "'");
			}
			
			// don't swallow microflow exceptions
			if (exceptionToRethrow != null) {
				// An exception thrown from finally replaces any exception the catch block was
				// rethrowing, and it also skips the normal return.
				throw exceptionToRethrow;
			}
		}
		return getReturnValue();
	}

	@Override
	public void handleConcurrentExecution() throws UserException, CoreException {
		// Null and empty settings count as absent. A configured action name takes precedence over
		// a message key; with neither, a generic UserException naming the action is thrown.
		if (whenLockedActionName != null && !"".equals(whenLockedActionName)) {
			component.core().execute(getContext(), whenLockedActionName);
		} else if (i18nWhenLockedMessageKey != null && !"".equals(i18nWhenLockedMessageKey)) {
			throw new UserException(UserException.ExceptionCategory.Custom, component.core().getInternationalizedString(getContext(), i18nWhenLockedMessageKey));
		} else {
			throw new UserException(UserException.ExceptionCategory.Custom, "Action '" + getActionName() + "' has not been executed, as it does not allow concurrent execution");
		}
	}

	public void executeAfterBreakingIfNecessary() {
		// Records the activity about to run in the meta info, so trace logs and observers see it.
		setMetaInfo(getMetaInfo().put("type", "Microflow").put("name", name).put("current_activity", currentlyExecutingMicroflowObject.getMetaInfo()));
		if (logger.isTraceEnabled()) {
			logger.trace("[" +  getContext().getExecutionId() + "] " + "Executing activity: " + getMetaInfo());
		}
		
		// stepInto is cleared before each step, so only a request made during this step carries
		// into a sub-microflow, which reads it through stepInto() in initializeMonitor.
		setStepInto(false);
		// The monitor is consulted before every activity executes.
		monitor.handleExecution();
		currentlyExecutingMicroflowObject = currentlyExecutingMicroflowObject.execute(this);
	}
	
	/**
	 * Stores an exception that is thrown again once the microflow has finished executing.
	 */
	@Override
	public void setExceptionToRethrow(Exception exceptionToRethrow) {
		this.exceptionToRethrow = exceptionToRethrow;
	}
	
	public MicroflowObject getStartSource() {
		return startSource;
	}
	
	@Override
	public Scope getScope() {
		return scope;
	}

	@Override
	public void setScope(Scope scope) {
		this.scope = scope;
	}
	
	@Override	
	public Object getVariable(String variableName) {
		return scope.getVariable(variableName);
	}
	
	@Override
	public Map<String, Object> getScopeVariables() {
		return scope.getVariables();
	}
	
	public void setVariable(String variableName, Object variableValue) {
		scope.setVariable(variableName, variableValue);
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public Object getReturnValue() {
		return returnValue;
	}
	
	@Override
	public void setReturnValue(Object returnValue) {
		// Converts the value to the declared return type. An enumeration value keeps only its
		// identifier. A BigDecimal returned where Float is declared becomes a double (2.5 becomes
		// 2.5d), and a Long where Decimal is declared becomes a BigDecimal (3L becomes 3). Other
		// values, including engine markers such as Error_Rollbacked, are stored unchanged.
		IDataType returnType = component.core().createDataType(structure.getReturnType());
		if (returnValue instanceof IMetaEnumValue) { // for enumerations, keep only the identifier
			this.returnValue = ((IMetaEnumValue) returnValue).getIdentifier();
		}
		// convert numeric values to the declared return type
		else if (returnValue instanceof BigDecimal && returnType.getType() == IDataType.DataTypeEnum.Float) {
			this.returnValue = ((BigDecimal)returnValue).doubleValue();
		} else if (returnValue instanceof Long && returnType.getType() == IDataType.DataTypeEnum.Decimal) {
			this.returnValue = new BigDecimal((Long) returnValue);
		} else {
			this.returnValue = returnValue;
		}
	}
	
	public final void setI18NWhenLockedMessageKey(String i18nWhenLockedMessageKey) {
		this.i18nWhenLockedMessageKey = i18nWhenLockedMessageKey;
	}

	public final void setWhenLockedActionName(String whenLockedActionName) {
		this.whenLockedActionName = whenLockedActionName;
	}
	
	@Override
	public MicroflowObject getCurrentlyExecutingMicroflowObject() {
		return currentlyExecutingMicroflowObject;
	}

	public MicroflowStructure getStructure() {
		return structure;
	}

	public ExecutionMode getExecutionMode() {
		return executionMode;
	}

	public void setExecutionMode(ExecutionMode executionMode) {
		this.executionMode = executionMode;
	}

	@Override
	public boolean stepInto() {
		return stepInto;
	}

	public void setStepInto(boolean stepInto) {
		this.stepInto = stepInto;
	}

	public boolean isLoop() {
		return loop;
	}

	public String getCallingFlowName() {
		return callingFlowName;
	}

	@Override
	public MicroflowMonitor getMonitor() {
		return monitor;
	}

	@Override
	public ICore getCore() {
		return component.core();
	}

}

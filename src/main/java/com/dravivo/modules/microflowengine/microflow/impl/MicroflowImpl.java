/*
 * Runs one microflow as a UserAction. The constructor prepares a context clone, a fresh scope
 * holding currentSession, and synchronously sends a created event. executeAction attaches a debug
 * monitor, shared with the nearest calling microflow on the action stack or newly made, and may
 * start a transaction. It then advances currentlyExecutingMicroflowObject by calling execute on it
 * until it returns null. The finally block ends the transaction depending on returnValue and
 * throws any exception registered through setExceptionToRethrow. Nodes interact with the run
 * through the variable, return-value and context accessors.
 */
package com.dravivo.modules.microflowengine.microflow.impl;

import com.google.common.collect.Maps;
import com.dravivo.core.CoreException;
import com.dravivo.core.action.Context;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.event.EventConstants;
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
	private Scope scope;
	private final MicroflowObject startSource;
	private MicroflowMonitor monitor;
	private final boolean executeInTransaction;
	/**
	 * When set, it is thrown from the finally block after transaction handling, replacing both the
	 * normal result and any exception raised in the try block.
	 */
	private Exception exceptionToRethrow;
	/**
	 * Null ends the run loop; a called microflow reads it to see which node invoked it.
	 */
	private MicroflowObject currentlyExecutingMicroflowObject;
	private final MicroflowStructure structure;
	/**
	 * Besides being the result, its type decides whether the transaction is ended.
	 */
	private Object returnValue;
	private final ILogNode logger;
	private String whenLockedActionName;
	private String i18nWhenLockedMessageKey;
	private final LocalComponent component;
	
	// Activity stepping
	private ExecutionMode executionMode = ExecutionMode.RUN;
	/**
	 * Cleared before every step; a microflow started during that step reads it to choose STEP
	 * mode.
	 */
	private boolean stepInto = false;
	private boolean loop = false;
	private String callingFlowName;
	

	public MicroflowImpl(
			LocalComponent component,
			IContext context,
			MicroflowStructure structure,
			boolean executeInTransaction,
			boolean allowsConcurrentExecution) {

		// The context is chosen before anything else: the runtime uses createSudoClone when the
		// structure requests sudo mode, otherwise clone.
		super(cloneContext(structure, context));
		this.component = component;
		this.logger = component.core().getLogger("MicroflowEngine");
		this.name = structure.getName();
		this.metaInfo = this.metaInfo.put("type", "Microflow").put("name",
				this.name);
		// "current_activity" stays absent until the first step sets it.
		this.metaInfo.remove("current_activity");

		this.startSource = structure.getStartMicroflowObject();
		this.scope = new ScopeImpl(this);

		ISession session = getContext().getSession();
		// currentSession is set only when the context has a session.
		if (session != null)
			this.scope.setVariable("currentSession", session.getDravivoObject());

		this.executeInTransaction = executeInTransaction;
		this.allowsConcurrentExecution = allowsConcurrentExecution;
		this.structure = structure;

		EventAdmin eventAdmin = component.runtime().getEventAdmin();
		Map<String, Object> properties = Maps.newHashMap();
		properties.put(EventConstants.Context(), getContext());
		properties.put(EventConstants.Microflow(), this);

		eventAdmin
				.sendEvent(new Event(EventConstants.MicroflowCreatedTopic(), properties));
	}

	private static IContext cloneContext(MicroflowStructure structure,
			IContext context) {
		if (structure.runInSudoMode())
			return context.createSudoClone();
		else
			return context.clone();
	}
	
	/**
	 * Called from executeAction, so the action stack reflects the callers at run time and not at
	 * construction.
	 */
	private void initializeMonitor() {
		Context context = (Context) getContext();
		Microflow callingMicroflow = findCallingMicroflow(context);

		if (callingMicroflow != null) {
			// The caller's current node is the one that started this microflow; a nested loop
			// action marks this run as a loop and records the caller's name.
			if (callingMicroflow.getCurrentlyExecutingMicroflowObject()
					.getMicroflowAction() instanceof NestedLoopedMicroflowAction) {
				loop = true;
				callingFlowName = callingMicroflow.getName();
			}
			monitor = callingMicroflow.getMonitor();
			if (callingMicroflow.stepInto()) {
				setExecutionMode(ExecutionMode.STEP);
			}
		} else {
			monitor = new MicroflowMonitor(component, context);
		}
	}

	private Microflow findCallingMicroflow(Context context) {
		Stack<CoreAction<?>> actionStack = context.getActionStack();

		// Walks from the top of the stack down, skipping this microflow, so the nearest enclosing
		// microflow is found.
		for (int i = (actionStack.size() - 1); i >= 0; --i) {
			CoreAction action = actionStack.get(i);
			if (action != this && action instanceof Microflow) {
				return (Microflow) action;
			}
		}

		return null;
	}

	public Object executeAction() throws Exception {
		initializeMonitor();

		if (this.executeInTransaction) {
			getContext().startTransaction();
		}

		if (this.logger.isDebugEnabled()) {
			this.logger.debug("[" + getContext().getExecutionId() + "] "
					+ "Starting execution of microflow '" + this.name + "'");
		}
		try {
			this.currentlyExecutingMicroflowObject = this.startSource;

			// Each pass runs one node; the loop ends when a node returns null, such as an end or
			// break event or an error outcome.
			while (this.currentlyExecutingMicroflowObject != null) {				
				executeAfterBreakingIfNecessary();
			}		
		} catch (Exception exception) {
			// The error is logged only when no MicroflowException is found in the exception; it is
			// rethrown either way.
			if (Exceptions.findException(exception, MicroflowException.class) == null) {
				this.logger.error("Exception occurred between two microflow object executions, microflow '"
						+ getName() + "' is terminated.", exception);
			}
			throw exception;
		} finally {
			// The transaction is ended if the result is Error_CustomRollbacked, even without
			// executeInTransaction, or if executeInTransaction is set and the result is not
			// Error_Rollbacked. For example, a transactional run returning Error_Rollbacked skips
			// endTransaction.
			boolean isCustomRollback = (this.returnValue instanceof Error_CustomRollbacked$);
			boolean isRollback = (this.returnValue instanceof Error_Rollbacked$);
			if (isCustomRollback
					|| (this.executeInTransaction && !isRollback)) {
				getContext().endTransaction();
			}
			if (this.logger.isDebugEnabled()) {
				this.logger.debug("[" + getContext().getExecutionId() + "] "
						+ "Finished execution of microflow '" + this.name + "'");
			}

			if (this.exceptionToRethrow != null) {
				throw this.exceptionToRethrow;
			}
		}
		return getReturnValue();
	}

	@Override
	protected void handleConcurrentExecution() throws UserException,
			CoreException {
		// Priority order: a non-empty when-locked action name is executed; otherwise a non-empty
		// message key gives a localized UserException; otherwise a generic message names the
		// action.
		if ((this.whenLockedActionName != null)
				&& (!("".equals(this.whenLockedActionName)))) {
			this.component.core().execute(getContext(),
					this.whenLockedActionName);
		} else if ((this.i18nWhenLockedMessageKey != null)
				&& (!("".equals(this.i18nWhenLockedMessageKey)))) {
			throw new UserException(UserException.ExceptionCategory.Custom,
					this.component.core().getInternationalizedString(
							getContext(), this.i18nWhenLockedMessageKey));
		} else {
			throw new UserException(UserException.ExceptionCategory.Custom,
					"Action '"
							+ this.actionName
							+ "' has not been executed, as it does not allow concurrent execution");
		}
	}
	
	public void executeAfterBreakingIfNecessary() {
		// Refreshed before every step so the trace log and monitor see the activity about to run.
		this.metaInfo = this.metaInfo
				.put("type", "Microflow")
				.put("name", this.name)
				.put("current_activity",
						this.currentlyExecutingMicroflowObject.getMetaInfo());

		if (this.logger.isTraceEnabled()) {
			this.logger.trace("[" + getContext().getExecutionId() + "] "
					+ "Executing activity: " + this.metaInfo);
		}
		
		this.setStepInto(false);
		monitor.handleExecution();
		// The returned node, or null, becomes the next loop target.
		currentlyExecutingMicroflowObject = currentlyExecutingMicroflowObject
				.execute(this);
	}

	public void setExceptionToRethrow(Exception exception) {
		this.exceptionToRethrow = exception;
	}

	public MicroflowObject getStartSource() {
		return this.startSource;
	}

	public Scope getScope() {
		return this.scope;
	}

	public void setScope(Scope scope) {
		this.scope = scope;
	}

	public Object getVariable(String name) {
		return this.scope.getVariable(name);
	}

	public Map<String, Object> getScopeVariables() {
		return this.scope.getVariables();
	}

	public void setVariable(String name, Object value) {
		this.scope.setVariable(name, value);
	}

	public String getName() {
		return this.name;
	}

	public Object getReturnValue() {
		return this.returnValue;
	}

	public void setReturnValue(Object value) {
		// The declared return type is resolved on each call. Enum values become their identifier,
		// BigDecimal 2.5 becomes double 2.5 for a Float type, and Long 7 becomes BigDecimal 7 for
		// a Decimal type; anything else, including the rollback singletons, is kept as is.
		IDataType returnType = this.component.core().createDataType(this.structure.getReturnType());
		if (value instanceof IMetaEnumValue) {
			this.returnValue = ((IMetaEnumValue) value).getIdentifier();
		} else if (value instanceof BigDecimal && returnType.getType() == IDataType.DataTypeEnum.Float) {
			this.returnValue = ((BigDecimal)value).doubleValue();
		} else if (value instanceof Long && returnType.getType() == IDataType.DataTypeEnum.Decimal) {
			this.returnValue = new BigDecimal((Long)value);
		} else {
			this.returnValue = value;
		}
	}

	public final void setI18NWhenLockedMessageKey(String key) {
		this.i18nWhenLockedMessageKey = key;
	}

	public final void setWhenLockedActionName(String actionname) {
		this.whenLockedActionName = actionname;
	}

	public MicroflowObject getCurrentlyExecutingMicroflowObject() {
		return currentlyExecutingMicroflowObject;
	}

	public MicroflowStructure getStructure() {
		return structure;
	}

	public ExecutionMode getExecutionMode() {
		return executionMode;
	}

	public void setExecutionMode(ExecutionMode mode) {
		this.executionMode = mode;
	}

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

	public MicroflowMonitor getMonitor() {
		return monitor;
	}

	public ICore getCore() {
		return this.component.core();
	}
}

/*
 * Runs one microflow as a user action. The constructor prepares the context, sudo mode, a scope
 * holding the current user, and a creation event. executeAction then walks the graph of
 * MicroflowObjects from the structure's start object: each step goes through
 * executeAfterBreakingIfNecessary, which consults the monitor and asks the current object for its
 * successor, until an object returns null. While they run, activities call back into this class
 * through setVariable, setReturnValue and setExceptionToRethrow. The finally block of
 * executeAction uses the recorded return value to decide whether to end the transaction, then
 * rethrows any recorded exception.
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
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants;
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

public class MicroflowImpl extends UserAction<Object> implements com.dravivo.modules.microflowengine.microflow.Microflow {

	public static final String ITERATION = "iteration";
	public static final String ITERATIONS = "iterations";
	private final String name;
	/**
	 * Replaceable through setScope, so getVariable, setVariable and getScopeVariables act on
	 * whichever scope was set last.
	 */
	private Scope scope;
	private final MicroflowObject startSource;
	/**
	 * Null until executeAction runs initializeMonitor, so getMonitor returns null to anything
	 * holding this instance earlier, including listeners of the creation event.
	 */
	private MicroflowMonitor monitor;
	private final boolean executeInTransaction;
	/**
	 * Set by activities through setExceptionToRethrow and thrown from the finally block of
	 * executeAction, which replaces both the normal return value and any exception already
	 * propagating.
	 */
	private Exception exceptionToRethrow;
	/**
	 * Also serves as the cursor of the loop in executeAction: null means the walk is over.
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
	/**
	 * Set together with callingFlowName only when the calling microflow's current action is a
	 * NestedLoopedMicroflowAction.
	 */
	private boolean loop = false;
	private String callingFlowName;

	@SuppressWarnings("unchecked")
	public MicroflowImpl(LocalComponent mfeComponent, IContext context, MicroflowStructure structure,
			boolean executeInTransaction, boolean allowConcurrency) {
		super(context);
		this.component = mfeComponent;
		logger = component.core().getLogger("MicroflowEngine");
		name = structure.getName();
		// metaInfo comes from the superclass; a stale current_activity is dropped here and
		// refilled before every step.
		metaInfo = metaInfo.put("type", "Microflow").put("name", name);
		metaInfo.remove("current_activity");
		setContext(context);
		// A context that is already sudo stays sudo; otherwise the structure's setting decides, so
		// this constructor never turns sudo off.
		if (!context.isSudo()) {
			getContext().setSudo(structure.runInSudoMode());
		}
		startSource = structure.getStartMicroflowObject();
		scope = new ScopeImpl(this);

		ISession session = getContext().getSession();
		// currentUser exists in the scope only when there is a session with a user; without one,
		// expressions find no such variable.
		if (session != null && session.getUser() != null) {
			scope.setVariable(MicroflowActionConstants.CURRENT_USER_VARIABLE_NAME,
					session.getUser().getDravivoObject());
		}
		this.executeInTransaction = executeInTransaction;
		allowsConcurrentExecution = allowConcurrency;
		this.structure = structure;

		// announce the creation of this microflow
		EventAdmin eventAdmin = mfeComponent.runtime().getEventAdmin();
		Map<String, Object> eventProperties = Maps.newHashMap();
		eventProperties.put(EventConstants.Session(), session);
		eventProperties.put(EventConstants.Microflow(), this);
		eventAdmin.sendEvent(new Event(EventConstants.MicroflowCreatedTopic(), eventProperties));
	}

	private void initializeMonitor() {
		Context context = (Context) getContext();
		// A microflow found on the action stack means this is a nested call, which shares that
		// caller's monitor instead of creating its own.
		Microflow calledBy = findCallingMicroflow(context);
		if (calledBy != null) {
			if (calledBy.getCurrentlyExecutingMicroflowObject()
					.getMicroflowAction() instanceof NestedLoopedMicroflowAction) {
				loop = true;
				callingFlowName = calledBy.getName();
			}
			monitor = calledBy.getMonitor();
			// keep stepping when the calling microflow steps into this one
			if (calledBy.stepInto()) {
				setExecutionMode(ExecutionMode.STEP);
			}
		} else {
			monitor = new MicroflowMonitor(component, context);
		}
	}

	private Microflow findCallingMicroflow(Context context) {
		Stack callingActions = context.getActionStack();
		// search in reverse order since the directly calling microflow must be the last microflow in stack
		for (int i = callingActions.size() - 1; i >= 0; i--) {
			CoreAction action = (CoreAction) callingActions.get(i);
			// This instance is skipped because it may already be on the stack; the first other
			// microflow from the top is the direct caller.
			if (action != this && action instanceof Microflow) {
				return (Microflow) action;
			}
		}

		// Null marks a top-level run, for which initializeMonitor creates a fresh monitor.
		return null;
	}

	@Override
	public Object executeAction() throws Exception {
		initializeMonitor();
		// The transaction starts after the monitor is ready and before the first activity runs;
		// the finally block below may end it.
		if (executeInTransaction) {
			getContext().startTransaction();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("[" + getContext().getExecutionId() + "] "
					+ "Starting execution of microflow " + "'" + name + "'");
		}
		try {
			currentlyExecutingMicroflowObject = startSource;
			// Each pass runs one object and moves to the successor it returns. End and break
			// events, ROLLBACK handling and unmatched error markers return null and stop the loop.
			while (currentlyExecutingMicroflowObject != null) {
				executeAfterBreakingIfNecessary();
			}
		} catch (Exception e) {
			// MF error is already logged so in case it is a real java exception we do an additional check and log it
			if (Exceptions.findException(e, MicroflowException.class) == null) {
				logger.error("Exception occurred between two microflow object executions, "
						+ "microflow '" + getName() + "' is terminated.", e);
			}
			throw e;
		} finally {
			// With a custom-rollback marker the transaction is always ended; otherwise it is ended
			// only when this microflow opened it and no rollback marker was stored. Example:
			// executeInTransaction true with a Boolean result ends it, while executeInTransaction
			// true with an Error_Rollbacked$ result skips it.
			boolean customRollbacked = returnValue instanceof Error_CustomRollbacked$;
			boolean rollbacked = returnValue instanceof Error_Rollbacked$;
			if (customRollbacked || (executeInTransaction && !rollbacked)) {
				getContext().endTransaction();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("[" + getContext().getExecutionId() + "] "
						+ "Finished execution of microflow " + "'" + name + "'");
			}
			if (exceptionToRethrow != null) {
				throw exceptionToRethrow;
			}
		}
		// Reached only when neither the loop nor the finally block threw.
		return getReturnValue();
	}

	@Override
	protected void handleConcurrentExecution() throws UserException, CoreException {
		// Order of precedence: a non-empty when-locked action runs in place of this microflow,
		// with no error. Otherwise a non-empty message key yields a translated UserException.
		// Otherwise the UserException carries a generic message naming actionName.
		if (whenLockedActionName != null && !"".equals(whenLockedActionName)) {
			component.core().execute(getContext(), whenLockedActionName);
		} else if (i18nWhenLockedMessageKey != null && !"".equals(i18nWhenLockedMessageKey)) {
			throw new UserException(UserException.ExceptionCategory.Custom,
					component.core().getInternationalizedString(getContext(), i18nWhenLockedMessageKey));
		} else {
			throw new UserException(UserException.ExceptionCategory.Custom, "Action '" + actionName
					+ "' has not been executed, as it does not allow concurrent execution");
		}
	}

	public void executeAfterBreakingIfNecessary() {
		// Refreshed with the activity about to run, so the trace line below and any reader of
		// metaInfo see the current activity.
		metaInfo = metaInfo.put("type", "Microflow").put("name", name)
				.put("current_activity", currentlyExecutingMicroflowObject.getMetaInfo());
		if (logger.isTraceEnabled()) {
			logger.trace("[" + getContext().getExecutionId() + "] " + "Executing activity: " + metaInfo);
		}
		// Cleared before every step, so a true value read by a nested microflow's
		// initializeMonitor refers only to the step now running.
		setStepInto(false);
		// The monitor is consulted before the object executes, so anything it does happens ahead
		// of the activity.
		monitor.handleExecution();

		// Returns the next object or null; while running, the object may call back into
		// setVariable, setReturnValue and setExceptionToRethrow.
		currentlyExecutingMicroflowObject = currentlyExecutingMicroflowObject.execute(this);

	}

	@Override
	public void setExceptionToRethrow(Exception e) {
		this.exceptionToRethrow = e;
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
	public Object getVariable(String name) {
		return scope.getVariable(name);
	}

	@Override
	public Map<String, Object> getScopeVariables() {
		return scope.getVariables();
	}

	public void setVariable(String name, Object value) {
		scope.setVariable(name, value);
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
		// The structure's declared return type decides number conversions; the data type is built
		// on every call, even when the value needs no conversion.
		IDataType returnValueType = component.core().createDataType(structure.getReturnType());
		// Enum values are stored by identifier. A BigDecimal becomes a double only for a Float
		// return type, and a Long becomes a BigDecimal only for a Decimal one, e.g. Long 5 with a
		// Decimal type is stored as BigDecimal 5. Everything else, including null and rollback
		// markers, is stored unchanged.
		if (returnValue instanceof IMetaEnumValue) {
			this.returnValue = ((IMetaEnumValue) returnValue).getIdentifier();
		} else if (returnValue instanceof BigDecimal && returnValueType.getType() == IDataType.DataTypeEnum.Float) {
			this.returnValue = ((BigDecimal) returnValue).doubleValue();
		} else if (returnValue instanceof Long && returnValueType.getType() == IDataType.DataTypeEnum.Decimal) {
			this.returnValue = new BigDecimal(((Long) returnValue).longValue());
		} else {
			this.returnValue = returnValue;
		}
	}

	/**
	 * Read by handleConcurrentExecution only when no when-locked action name is set.
	 */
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

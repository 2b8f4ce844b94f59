/*
 * Runs one microflow definition as a user action. It starts at the definition's start object and
 * calls execute on the current flow object, which returns the next object, until null comes back.
 * Variables live in a MicroflowScope, and the return value is set through setReturnValue, for
 * example by BreakObject or by FlowObject for a rolled-back error. A MicroflowMonitor is borrowed
 * from the calling microflow found on the context's action stack, or created fresh, and is
 * notified before each activity. The transaction is opened before the loop and committed
 * afterwards depending on the transactional flag and the final return value.
 */
package com.dravivo;

import com.google.common.collect.Maps;
import com.dravivo.core.CoreException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.event.EventConstants;
import com.dravivo.logging.ILogNode;
import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.actions.other.NestedLoopedMicroflowAction;
import com.dravivo.modules.microflowengine.debugger.internal.ExecutionMode;
import com.dravivo.modules.microflowengine.debugger.internal.MicroflowMonitor;
import com.dravivo.modules.microflowengine.microflow.Error_CustomRollbacked$;
import com.dravivo.modules.microflowengine.microflow.Error_Rollbacked$;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.modules.microflowengine.microflow.Scope;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ISession;
import com.dravivo.systemwideinterfaces.core.UserAction;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.util.Exceptions;

import java.util.Map;
import java.util.Stack;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class MicroflowExecution extends UserAction<Object> implements Microflow {

	public static final String ITERATION_VARIABLE = "iteration";
	public static final String ITERATIONS_VARIABLE = "iterations";

	private final String microflowName;
	private final FlowObject startObject;
	private FlowObject currentObject;
	private Object returnValue;
	private final boolean transactional;
	private final MicroflowDefinition definition;
	private Scope scope;
	private final ILogNode logger;
	private final LocalComponent component;
	/**
	 * Set through setExceptionToRethrow and thrown by executeAction after the transaction has been
	 * settled, instead of returning normally.
	 */
	private Exception pendingException;
	/**
	 * handleConcurrentExecution prefers a non-empty microflow name here over
	 * concurrentErrorMessage.
	 */
	private String concurrentMicroflow;
	private String concurrentErrorMessage;
	private MicroflowMonitor monitor;
	private ExecutionMode executionMode = ExecutionMode.RUN;
	/**
	 * Read by a called microflow in initMonitor to decide whether it starts in STEP mode; it is
	 * cleared at the start of every activity.
	 */
	private boolean stepInto = false;

	/**
	 * Set by initMonitor when the caller's current action is a NestedLoopedMicroflowAction;
	 * nestedLoopName then holds the caller's name.
	 */
	private boolean nestedLooped = false; 
	private String nestedLoopName;

	public MicroflowExecution(LocalComponent component, IContext context, MicroflowDefinition definition, boolean transactional, boolean allowsConcurrentExecution) {
		super(context);
		this.component = component;
		this.logger = component.core().getLogger("MicroflowEngine");
		this.microflowName = definition.getName();
		// Tags the inherited meta info with this microflow's identity and drops any earlier
		// current activity; executeNextActivity adds the activity back at each step.
		metaInfo = metaInfo.put("type", "Microflow").put("name", microflowName);
		metaInfo.remove("current_activity");

		setContext(context);
		// A context that is already sudo stays sudo; otherwise its sudo flag follows the
		// definition's secured flag.
		if (!context.isSudo()) 
			((ExtendedContext) getContext()).setSudo(definition.isSecured());
		startObject = definition.getStartObject();
		scope = new MicroflowScope(this);
		// add the special variable currentUser to the current scope
		ISession session = getContext().getSession();
		if (session != null && session.getUser() != null) {
			// Only set when both a session and a user exist; otherwise currentUser is absent and
			// lookups of it return null.
			scope.setVariable("currentUser", session.getUser().getDravivoObject());
		}
		this.transactional = transactional;
		this.allowsConcurrentExecution = allowsConcurrentExecution;
		this.definition = definition;

		// Notify listeners that a microflow was created
		EventAdmin eventAdmin = component.runtime().getEventAdmin();
		Map<String, Object> eventMap = Maps.newHashMap();
		eventMap.put(EventConstants.Session(), session);
		eventMap.put(EventConstants.Microflow(), this);
		// EventAdmin.sendEvent delivers synchronously, so listeners run before the constructor
		// returns. The session entry may be null.
		eventAdmin.sendEvent(new Event(EventConstants.MicroflowCreatedTopic(), eventMap));
	}
	
	/**
	 * Called at the start of executeAction. findCallingMicroflow skips this execution itself, so
	 * the nearest other Microflow on the stack is treated as the caller.
	 */
	private void initMonitor() {
		ExtendedContext ctx = (ExtendedContext)getContext();
		
		
		Microflow parentMicroflow = findCallingMicroflow(ctx);
		if(parentMicroflow != null) {			
			
			// Reads the caller's current object without a null check, so the caller is expected to
			// be in the middle of an activity.
			MicroflowAction currentAction = parentMicroflow.getCurrentlyExecutingMicroflowObject().getAction();
			
			// Remember when this microflow is run from a nested loop of the calling microflow
			if(currentAction instanceof NestedLoopedMicroflowAction) {
				nestedLooped = true;
				nestedLoopName = parentMicroflow.getName();
			}
			
			// The caller's monitor is shared, so nested microflows report to the same monitor as
			// the caller.
			monitor = parentMicroflow.getMonitor();			

			if(parentMicroflow.stepInto()) {
				setExecutionMode(ExecutionMode.STEP);
			}
		} else {
			//Create new microflow monitor
			monitor = new MicroflowMonitor(component, ctx);
		}
	}

	private Microflow findCallingMicroflow(ExtendedContext ctx) {
		Stack<?> stack = ctx.getActionStack();
		
		// Walks from the top of the stack downward, so the most recently pushed Microflow wins. An
		// empty stack gives -1, the loop does not run and the result is null.
		int startOffset = stack.size() - 1;
				
		for (int i = startOffset; i >= 0; i--) {
			// Every stack entry must be a CoreAction, or this cast throws.
			CoreAction action = (CoreAction) stack.get(i);
			
			if(action != this && action instanceof Microflow) {
				return (Microflow) action;
			}
		}
		
		return null;
	}

	@Override
	public Object executeAction() throws Exception {
		initMonitor();//Initialize the monitor
		
		boolean executeInTransaction = transactional;
		if (executeInTransaction) {
			getContext().startTransaction();
		}

		// Execute the microflow
		if (logger.isDebugEnabled()) {
			logger.debug("[" + getContext().getExecutionId() + "] Starting execution of microflow '" + microflowName + "'");
		}

		try {
			// Find and invoke the first action
			currentObject = startObject;
			// Each step replaces currentObject with the node returned by execute; null from an
			// end, break, stop or action-less node ends the loop.
			while (currentObject != null) {
				executeNextActivity();
			}
			
		} catch (Exception e) {
			
			// An error that already has a MicroflowException in its cause chain is rethrown
			// without this log line.
			if (Exceptions.findException(e, MicroflowException.class) == null) {
				logger.error("Exception occurred between two microflow object executions, microflow '" + getName() + "' is terminated.", e);
			}
			throw e;
		}  finally {
			// Example: transactional with return value Error_Rollbacked gives no commit, and not
			// transactional with Error_CustomRollbacked still calls endTransaction. Otherwise the
			// commit happens exactly when the execution is transactional.
			boolean commitTransaction = (returnValue instanceof Error_CustomRollbacked$)
					|| (executeInTransaction && !(returnValue instanceof Error_Rollbacked$));
			if(commitTransaction){
				getContext().endTransaction();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("[" + getContext().getExecutionId() + "] Finished execution of microflow '" + microflowName + "'");
			}

			// Thrown from finally, this takes the place of any exception already propagating out
			// of the try block.
			if (pendingException != null) {
				throw pendingException;
			}

		}

		return getReturnValue();
	}

	@Override
	protected void handleConcurrentExecution() throws UserException, CoreException {
		// Precedence is the configured microflow first, then the translated message, then the
		// default text.
		if (concurrentMicroflow != null && !"".equals(concurrentMicroflow)) {
			//Run the configured concurrent execution microflow
			component.core().execute(getContext(), concurrentMicroflow);
		} else if (concurrentErrorMessage != null && !"".equals(concurrentErrorMessage)) {
			//Return error to user
			throw new UserException(UserException.ExceptionCategory.Custom, component.core().getInternationalizedString(getContext(), concurrentErrorMessage));
		} else {
			//Default fallback
			throw new UserException(UserException.ExceptionCategory.Custom, "Action '" + actionName + "' has not been executed, as it does not allow concurrent execution");
		}
	}


	public void executeNextActivity() {
		// Records the activity about to run so that trace logs and other readers of metaInfo see
		// it.
		metaInfo = metaInfo.put("type", "Microflow").put("name", microflowName).put("current_activity", currentObject.toJson());
		if (logger.isTraceEnabled()) {
			logger.trace("[" + getContext().getExecutionId() + "] Executing activity: " + metaInfo);
		}
		
		// Cleared before the monitor handles the step, so the flag a called microflow reads
		// reflects only the current activity.
		setStepInto(false);

		monitor.handleExecution();
		
		// currentObject keeps pointing at the running node until execute returns, which is what
		// child microflows see through getCurrentlyExecutingMicroflowObject.
		currentObject = currentObject.execute(this);
	}

	@Override
	public void setExceptionToRethrow(Exception e) {
		pendingException = e;
	}

	public FlowObject getStartObject() {
		return startObject;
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

	public void setVariable2(String name, Object value) {
		scope.setVariable(name, value);
	}

	@Override
	public String getName() {
		return microflowName;
	}

	// -- microflow return value

	@Override
	public Object getReturnValue() {
		return returnValue;
	}

	@Override
	public void setReturnValue(Object returnValue) {
		// An enum value is stored as its identifier string rather than as the meta object.
		if (returnValue instanceof IMetaEnumValue)
			returnValue = ((IMetaEnumValue) returnValue).getIdentifier();
		this.returnValue = returnValue;
	}

	//-- concurrency error handling
	
	public final void setConcurrentErrorMessage(String concurrentErrorMessage) {
		this.concurrentErrorMessage = concurrentErrorMessage;
	}

	public final void setConcurrentMicroflow(String concurrentMicroflow) {
		this.concurrentMicroflow = concurrentMicroflow;
	}


	//For the debugger specifically updated when the microflow is running
	@Override
	public FlowObject getCurrentlyExecutingMicroflowObject() {
		// During an activity this is still the node being executed, because currentObject is
		// reassigned only after execute returns.
		return currentObject;
	}

	public MicroflowDefinition getDefinition() {
		return definition;
	}
	
	public ExecutionMode getExecutionMode() {
		return executionMode;
	}
	
	public void setExecutionMode(ExecutionMode mode) {
		executionMode = mode;
	}

	@Override
	public boolean stepInto() {
		return stepInto;
	}
	
	public void setStepInto(boolean value) {
		stepInto = value;
	}
	
	public boolean isNestedLooped() {
		return nestedLooped;
	}
	
	public String getNestedLoopName() {
		return nestedLoopName;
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

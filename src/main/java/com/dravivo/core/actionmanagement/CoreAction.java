/*
 * Base for executable actions: it holds its own clone of the caller's context, runs the subclass's
 * execute through call, and records the state and any caught exception. call hands actions whose
 * context has execution type UNKNOWN to the custom action monitor and runs all others through
 * doCall. doCall takes a JVM-wide per-name lock when concurrent execution is off, pushes the
 * action on the context's action stack, runs execute, pops the stack and, on error, passes control
 * to processErrorState. processErrorState rolls back the transaction only when the action stack is
 * empty, then rethrows. Data-validation feedback goes straight to the held context.
 */
package com.dravivo.core.actionmanagement;

import com.google.common.collect.Lists;
import com.dravivo.core.action.Context;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.util.Exceptions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public abstract class CoreAction<R> implements ICoreAction<R>, Cloneable, Callable<R> {
	
	private boolean isSystemAction;
	protected boolean allowsConcurrentExecution; 
	protected String actionName;
	/**
	 * This JSON is also the action's toString text, which appears in error messages.
	 */
	public JSONObject metaInfo = new JSONObject();
	/**
	 * Names of running actions that disallow concurrency. The map is static, so it is shared by
	 * every action in the JVM and keyed by actionName; ConcurrentHashMap rejects a null key.
	 */
	private static ConcurrentHashMap<String, Boolean> lockedMicroflows = new ConcurrentHashMap<String, Boolean>();
	private Context context;
	/**
	 * Defaults to a shared singleton instance; the package-private constructor can substitute
	 * another monitor.
	 */
	private CustomActionMonitor customActionMonitor = CustomActionMonitorImpl$.MODULE$;
	
	/**
	 * Resolved on each call through the held context, so it needs a context with a session.
	 */
	public LocalComponent getComponent(){
		return context.getSession().getComponent();
	}
	
	public boolean isSystemAction(){
		return isSystemAction;
	}	
	
	public void setSystemAction(boolean systemAction){
		this.isSystemAction = systemAction;
	}

	private ActionState state;
	private Exception exception;
	private List<IDravivoObject> eventObjects = Lists.newArrayList();
	
	public final String getActionName() {
		return actionName;
	}
	
	public final void setActionName(String actionName){
		this.actionName = actionName;
	}
	
	public final JSONObject getMetaInfo() {
		return metaInfo;
	}
	
	public final void setMetaInfo(JSONObject metaInfo) {
		this.metaInfo = metaInfo;
	}

	public String getMetaInfoJsonString() {
		return metaInfo.toString();
	}
	
	public final List<IDravivoObject> getEventObjects(){
		return eventObjects;
	}
	
	public final void setEventObjects(List<IDravivoObject> eventObjects){
		this.eventObjects = eventObjects;
	}
	
	/**
	 * Builds one DataValidationInfo keyed by the object's numeric id, with one error field per map
	 * entry; an empty map still adds an info that has no fields.
	 */
	public void addDatavalidationFeedback(IDravivoIdentifier objectId, Map<String,String> errorFieldAndMessageMap){
		DataValidationInfo info = new DataValidationInfo(objectId.toLong());
		for(Map.Entry<String,String> entry : errorFieldAndMessageMap.entrySet()){
			info.addErrorField(entry.getKey(), entry.getValue());
		}
		context.addDataValidation(info);
	}	
	
	public void addDataValidationFeedback(DataValidationInfo info){
		context.addDataValidation(info);
	}	
	
	public final ActionState getState() {
		return state;
	}

	public final void setState(ActionState state) {
		this.state = state;
	}

	@Override
	public IContext getContext() {
		return context;
	}

	/**
	 * Object.clone copies fields shallowly, so the state, exception, eventObjects list and
	 * metaInfo are shared with the original; only the context is cloned, once here and again
	 * inside setContext.
	 */
	@Override
	public Object clone() {
		Object item = null;
		try {
			item = super.clone();
			((CoreAction<R>) item).setContext(this.context.clone());
		} catch (CloneNotSupportedException e) {
			throw new CoreRuntimeException("Cloning of action not supported");
		}				
		return item;
	}

	/**
	 * Stores a clone rather than the given object; anything other than a Context implementation
	 * fails the cast.
	 */
	public void setContext(IContext context) {
		if(context == null)
			throw new IllegalArgumentException("Context should not be null");
		this.context = ((Context) context).clone();
	}

	public final IContext createContext() {
		return context.getSession().createContext();
	}

	public final Exception getException() {
		return exception;
	}

	public final void setException(Exception exception) {
		this.exception = exception;
	}

	CoreAction(IContext context, CustomActionMonitor customActionMonitor) {
		this(context);
		this.customActionMonitor = customActionMonitor;
	}
	
	public CoreAction(IContext context, ActionState state) {
		this(context);
		this.state = state;
	}
	
	/**
	 * Concurrent execution is allowed by default; a subclass sets allowsConcurrentExecution to
	 * false to use the name lock.
	 */
	public CoreAction(IContext context) {
		if (context == null)
			throw new IllegalArgumentException("Context should not be null");
		this.context = (Context) context.clone();
		this.allowsConcurrentExecution = true;
	}

	/**
	 * doCall calls this when another run holds the name lock. The default throws UserException,
	 * which doCall records as the ERROR state.
	 */
	protected void handleConcurrentExecution() throws UserException, CoreException {
		throw new UserException(UserException.ExceptionCategory.Custom, "Action '" + this.actionName + "' has not been executed, as it does not allow concurrent execution");
	}
	
	@Override
	public final R call() {

		// Actions started without a known execution type are run through the custom action monitor
		if (context.getExecutionType() == IContext.ExecutionType.UNKNOWN) {
			final CustomMonitoredAction monitoredAction = new CustomMonitoredAction<R>(context, this.toString(), IContext.ExecutionType.CUSTOM);
			return (R) customActionMonitor.run(monitoredAction, context.getSession().getComponent().runtime(), this);
		}

		// ICoreAction.call declares no checked exception: a checked one leaves wrapped, with the
		// original as cause.
		try {
			return doCall();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * An exception sets ERROR and is kept in exception. In finally, a concurrent action pops the
	 * stack once; an exclusive action pops it and releases the lock only if it took the lock.
	 * processErrorState then rethrows, so an error never returns normally.
	 */
	private R doCall() throws Exception {
		boolean hasLock = false;
		R result = null;
		try {
			hasLock = acquireLock();
			if (hasLock) {
				this.state = ActionState.RUNNING;
				this.context.pushOnStack(this);
				result = execute();
			} else {
				handleConcurrentExecution();
			}
			// An ERROR state set by execute itself is not overwritten, and finally still runs
			// processErrorState.
			if (state != ActionState.ERROR)
				this.state = ActionState.COMPLETED;
		} catch (Exception e) {
			this.exception = e;
			this.state = ActionState.ERROR;
		} finally {
			if (allowsConcurrentExecution)
				context.popFromStack();
			if (!allowsConcurrentExecution && hasLock) {
				releaseLock();
				context.popFromStack();
			}
			if (this.state == ActionState.ERROR)
				processErrorState();
		}
		return result;
	}

	private boolean acquireLock() {
		if(allowsConcurrentExecution)
			return true;
		
		// putIfAbsent is atomic, so of two runs with the same name only the first gets null and
		// the lock; the second sees true and is refused.
		final Boolean inProgressTag = lockedMicroflows.putIfAbsent(this.actionName, true);
		
		return inProgressTag == null;
	}
	
	private void releaseLock(){
		lockedMicroflows.remove(this.actionName);
	}

	/**
	 * An empty stack means that after this action's pop no outer action is left, so the
	 * transaction is rolled back. MicroflowException, and exceptions where
	 * Exceptions.findException finds a UserException, are rethrown as they are; others are wrapped
	 * with a rollback message. Nested actions rethrow without a rollback.
	 */
	private void processErrorState() throws Exception{
		if(context.getActionStack().size() == 0) {
			context.rollbackTransAction();
			if (exception instanceof MicroflowException) {
				throw exception;
				
			} else {
				final UserException userException = Exceptions.findException(exception, UserException.class);
				if(userException == null)
					throw new CoreRuntimeException("Exception occurred in action '" + this.toString() + "', all database changes executed by this action were rolled back", exception);
			}
		}
		throw exception;
	}
	
	public boolean allowsConcurrentExecution(){
		return allowsConcurrentExecution;
	}

	/**
	 * Works on a fresh clone; a null argument leaves that part as it was cloned.
	 */
	protected IContext getClonedContext(IDravivoIdentifier currentIdentifier, List<IDravivoIdentifier> contextObjectListIds) {
		Context startContext = context.clone();
		if (currentIdentifier != null)
			startContext.setCurrentIdentifier(currentIdentifier);
		if (contextObjectListIds != null)
			startContext.setContextObjects(contextObjectListIds);
		return startContext;
	}
	
	public abstract R execute() throws Exception;
	
	public CoreAction<R> getUnwrappedAction() {
		return this;
	}
	
	/**
	 * Returns the meta info JSON, so this is the text that names the action in monitor and error
	 * messages.
	 */
	@Override
	public String toString() {
		return metaInfo.toString();
	}
}

/*
 * Serves as the abstract base for core actions that keep no state of their own: each getter and
 * setter forwards to one CoreActionHandler. That handler comes from ActionHandler for the context
 * or is passed in directly. Subclasses implement execute, and callers use call, which gives the
 * action to the handler to run. Cloning copies the action shallowly and then swaps in the
 * handler's createClone result instead of sharing the original handler.
 */
package com.dravivo.core.actionmanagement.internal;

import com.dravivo.core.CoreException;
import com.dravivo.core.actionmanagement.ActionState;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Base class for core actions that delegate their state and execution to a {@link CoreActionHandler}.
 * 
 * @param <R> the result type of the action
 */
public abstract class InternalCoreAction<R> implements ICoreAction<R> {

	/**
	 * The field is not final because clone must replace it after super.clone has copied the
	 * reference.
	 */
	private CoreActionHandler handler;

	public InternalCoreAction(IContext context) {
		// Throws IllegalStateException when no factory is registered for the context's XAS id and
		// none is set for this thread.
		handler = ActionHandler.createCoreHandler(context);
	}

	public InternalCoreAction(CoreActionHandler handler) {
		this.handler = handler;
	}

	public ICoreActionHandler getHandler() {
		return handler;
	}

	public IContext getContext() {
		return handler.getContext();
	}

	@Deprecated
	public void setContext(IContext ctx) {
		handler.setContext(ctx);
	}

	public abstract R execute() throws Exception;

	public R call() {
		// Hands this action to the handler rather than calling execute directly, so running goes
		// through the handler.
		return handler.call(this);
	}

	@Deprecated
	public void addDatavalidationFeedback(IDravivoIdentifier objectId, Map<String, String> feedbackMessages) {
		// Builds one DataValidationInfo for the object, adds an error field per map entry, and
		// attaches it to the context. An empty map still adds an info with no fields.
		DataValidationInfo info = new DataValidationInfo(objectId.toLong());
		feedbackMessages.forEach((attr, message) -> info.addErrorField(attr, message));
		getContext().addDataValidation(info);
	}

	@Deprecated
	public void addDataValidationFeedback(DataValidationInfo info) {
		getContext().addDataValidation(info);
	}

	@Deprecated
	public void handleConcurrentExecution() throws UserException, CoreException {
		// Always throws, with a message naming the action by the handler's action name.
		throw new UserException(UserException.ExceptionCategory.Custom,
				String.format("Action '%s' was skipped as it does not allow concurrent execution", getActionName()));
	}

	public List<IDravivoObject> getEventObjects() {
		return handler.getEventObjects();
	}

	@Deprecated
	public void setEventObjects(List<IDravivoObject> eventObjects) {
		handler.setEventObjects(eventObjects);
	}

	public String getMetaInfoJsonString() {
		return handler.getMetaInfo().toString();
	}

	@Deprecated
	public void setMetaInfo(JSONObject metaInfo) {
		handler.setMetaInfo(metaInfo);
	}

	public String getActionName() {
		return handler.getActionName();
	}

	@Deprecated
	public void setActionName(String actionName) {
		handler.setActionName(actionName);
	}

	@Deprecated
	public Exception getException() {
		return handler.getException();
	}

	@Deprecated
	public void setException(Exception exception) {
		handler.setException(exception);
	}

	@Deprecated
	public ActionState getState() {
		return handler.getState();
	}

	@Deprecated
	public void setState(ActionState state) {
		handler.setState(state);
	}

	@Deprecated
	public void setAllowsConcurrentExecution(Boolean allowsConcurrentExecution) {
		handler.setAllowsConcurrentExecution(allowsConcurrentExecution);
	}

	@Deprecated
	public IContext getClonedContext(IDravivoIdentifier startingObjectId, List<IDravivoIdentifier> resultObjectsId) {
		return handler.getClonedContext(startingObjectId, resultObjectsId);
	}

	@Override
	@Deprecated
	public InternalCoreAction<R> clone() {
		try {
			@SuppressWarnings("unchecked")
			InternalCoreAction<R> clone = (InternalCoreAction<R>) super.clone();
			clone.handler = this.handler.createClone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}

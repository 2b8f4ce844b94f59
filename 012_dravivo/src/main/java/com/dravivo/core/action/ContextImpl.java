/*
 * Holds the per-call state of one session's execution: a stack of running actions, the current
 * object identifier, variables, feedback, validation results and a database transaction with
 * nested save points. startTransaction, rollbackTransAction and endTransaction share
 * transactionInfo and savepointQueue. The first start opens a transaction id, and each further
 * start adds a save point on the connection bus. Rollback or end first unwinds the newest save
 * point before acting on the whole transaction. clone copies fields shallowly except the current
 * identifier, so clones, including those from getSudoContext, share the maps, feedback and
 * transaction state with this context.
 */
package com.dravivo.core.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IFeedback;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

/**
 * Represents a session context, bound to a single session.
 * 
 */
public class ContextImpl implements Context {
	/**
	 * Holds unwrapped actions in call order; getActionStack and getActionList hand out copies, so
	 * only pushOnStack, popFromStack and resetActionStack change it.
	 */
	private Stack<CoreAction<?>> actionStack = new Stack<CoreAction<?>>();
	private IDravivoIdentifier currentIdentifier;
	private List<IDravivoIdentifier> contextObjects = Lists.newArrayList();

	private final ISession session;

	/**
	 * Wrapped so that single adds and reads through the collection itself are synchronized.
	 */
	private final Collection<IFeedback> feedbackList = Collections.synchronizedCollection(new ArrayList<IFeedback>());
	/**
	 * Keyed by the string form of the validated object's guid, so there is at most one entry per
	 * object; see addDataValidation.
	 */
	private final Map<String,DataValidationInfo> dataValidationInfo = Maps.newConcurrentMap();
	private final Map<String, Object> variablesMap = Maps.newConcurrentMap();
	private final TransactionInfo transactionInfo = new TransactionInfo();
	/**
	 * Save point ids of nested transactions, newest on top; when empty, the innermost level is the
	 * transaction itself.
	 */
	private final Stack<UUID> savepointQueue = new Stack<>();
	
	private boolean sudo;
	private final ConnectionBus connectionBus;
	private String executionId = null;
	private Thread executionThread;
	private final long requestStartTime;
	private ExecutionType executionType;

	private class TransactionInfo {
		UUID transactionId;

		@Override
		public String toString() {
			return transactionId != null ?
				transactionId.toString() :
				"No transaction";
		}
	}

	/**
	 * Instantiates a new context.
	 *
	 * @param session the session
	 */
	public ContextImpl(ISession session) {
		this.requestStartTime = System.currentTimeMillis();
		this.session = session;
		this.executionType = ExecutionType.UNKNOWN;
		// The connection bus is read once from the session's component, so session must not be
		// null here.
		this.connectionBus = session.getComponent().connectionBus();
	}

	
	@Override
	public ExecutionType getExecutionType() {
		return executionType;
	}


	@Override
	public void setExecutionType(ExecutionType executionType) {
		this.executionType = executionType;
	}


	@Override
	@Deprecated
	public final List<CoreAction<?>> getActionList() {
		// Stack extends Vector, so clone gives a shallow copy: callers cannot change the live
		// stack, but the actions inside are the same objects.
		return (List<CoreAction<?>>) actionStack.clone();
	}

	@Override
	public final Stack<CoreAction<?>> getActionStack() {
		return (Stack<CoreAction<?>>) actionStack.clone();
	}
	
	@Override
	public final String getActionStackMetaInfoAsString(){
		StringBuilder sb = new StringBuilder();
		for (CoreAction<?> coreAction : actionStack) {
			sb.append(coreAction.getMetaInfo().toString()).append("\n");
		}
		return sb.toString();
	}
	
	@Override
	public final void pushOnStack(CoreAction<?> coreAction){
		// Stores the unwrapped action, not the one passed in.
		actionStack.push(coreAction.getUnwrappedAction());
	}
	
	@Override
	public final void popFromStack(){
		// Stack.pop throws EmptyStackException on an empty stack, so every pop must match an
		// earlier push.
		actionStack.pop();
	}
	
	@Override
	public void resetActionStack(){
		// Replaces the stack instead of clearing it, so clones made earlier keep the old stack
		// object.
		actionStack = new Stack<>();
	}

	@Override
	public Map<String, Object> getVariables() {
		return variablesMap;
	}

	@Override
	@Deprecated
	public String getRequestId() {
		return executionId;
	}
	
	@Override
	public String getExecutionId() {
		return executionId;
	}
	
	@Override
	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	@Override
	public IDravivoIdentifier getCurrentIdentifier() {
		return currentIdentifier;
	}

	@Override
	@Deprecated
	public String getCurrentObjectType() {
		return (currentIdentifier != null) ? currentIdentifier.getObjectType() : null;
	}

	@Override
	@Deprecated
	public long getCurrentGUID() {
		// Returns 0 when no identifier is set.
		return (currentIdentifier != null) ? currentIdentifier.toLong() : 0;
	}

	@Override
	public final void setCurrentIdentifier(IDravivoIdentifier id) {
		this.currentIdentifier = id;
	}
	
	@Override
	public void setSudo(boolean enabled) {
		sudo = enabled;
	}

	@Override
	public boolean isSudo() {
		return sudo;
	}

	@Override
	public Context getSudoContext() {
		Context cloneContext = clone();
		// Only the clone gets the sudo flag; this context keeps its own.
		cloneContext.setSudo(true);
		return cloneContext;
	}

	@Override
	public final void setContextObjects(List<IDravivoIdentifier> contextObjects) {
		if (contextObjects == null) {
			throw new IllegalArgumentException("Context objects should not be null");
		}
		// Rejects a list with any null entry; the list is then stored as given, so later changes
		// by the caller show through getContextObjects.
		if (contextObjects.contains(null)) {
			throw new IllegalArgumentException("The list with context objects you try to add must not contain NULL values");
		}
		this.contextObjects = contextObjects;
	}

	@Override
	public final List<IDravivoIdentifier> getContextObjects() {
		return contextObjects;
	}

	@Override
	public ISession getSession() {
		return session;
	}

	@Override
	public Thread getExecutionThread() {
		return executionThread;
	}

	@Override
	public void setExecutionThread(Thread executionThread) {
		this.executionThread = executionThread;
	}

	@Override
	public long getRequestStartTime() {
		return requestStartTime;
	}

	@Override
	public final UUID getTransactionId() {
		return transactionInfo.transactionId;
	}
	
	@Override
	public boolean isInTransaction() {
		return transactionInfo.transactionId != null;
	}

	@Override
	public void startTransaction() {
		// Example: the first call sets a fresh transaction id T; a second call while T is open
		// creates save point S1 on the bus under T and pushes it; a third pushes S2.
		if (!isInTransaction()) {
			transactionInfo.transactionId = UUID.randomUUID();
		}
		else {
			UUID id = UUID.randomUUID();
			connectionBus.addSavepoint(transactionInfo.transactionId, id);
			addSavePoint(id);
			
		}
	}

	@Override
	public void rollbackTransAction() {
		if (!isInTransaction()) {
			return;
		}
		// Continuing the example: a rollback rolls back to S2 and pops it, leaving T open; only
		// when no save points remain is T itself rolled back and the id cleared.
		if (savepointQueue.size() > 0) {
			connectionBus.rollbackSavepoint(transactionInfo.transactionId, removeSavepoint());
		}
		else {
			connectionBus.rollbackTransaction(transactionInfo.transactionId);
			transactionInfo.transactionId = null;
		}
	}

	@Override
	public void endTransaction() {
		if (!isInTransaction()) {
			return;
		}
		// A nested end releases the newest save point and commits nothing; only the outermost end
		// commits and clears the id, so each startTransaction needs one matching end or rollback.
		if (savepointQueue.size() > 0) {
			UUID id = removeSavepoint();
			connectionBus.removeSavepoint(transactionInfo.transactionId, id);
		}
		else {
			connectionBus.commitTransaction(transactionInfo.transactionId);
			transactionInfo.transactionId = null;
		}
	}
	
	private UUID removeSavepoint() {
		return savepointQueue.pop();
	}

	private void addSavePoint(UUID id) {
		savepointQueue.push(id);
	}

	@Override
	public void addFeedback(IFeedback iFeedback) {
		// Feedback added in a system session is dropped without notice.
		if (!session.isSystemSession())
			feedbackList.add(iFeedback);
	}

	@Override
	public Collection<IFeedback> getFeedbackList() {
		return feedbackList;
	}

	@Override
	public void addDataValidation(DataValidationInfo vInfo) {
		String guid = String.valueOf(vInfo.guid());
		// The first validation for a guid is stored; later ones only merge their error fields into
		// that stored object, and the later instance itself is not kept.
		DataValidationInfo existingValidation = dataValidationInfo.putIfAbsent(guid, vInfo);
		if(existingValidation != null) {
			for(Map.Entry<String, String> e : vInfo.errorFields().entrySet())
				existingValidation.addErrorField(e.getKey(), e.getValue());
		}
	}

	@Override
	public Collection<DataValidationInfo> getDataValidationList() {
		// Returns the map's live values view, not a copy.
		return dataValidationInfo.values();
	}

	@Override
	public Context clone() {
		try {
			// super.clone copies field references, so the clone shares the action stack (until one
			// side resets it), variables, feedback, validation map, save points and transaction
			// info with this context.
			ContextImpl impl =  (ContextImpl) super.clone();
			if (impl.currentIdentifier != null)
				impl.currentIdentifier = (IDravivoIdentifier) currentIdentifier.clone();
			return impl;
		} catch (CloneNotSupportedException e) {
			throw new CoreRuntimeException("Failed to clone Context and/or the Context actionList", e);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the identifier and session enter the hash, the same fields equals compares, so
		// contexts differing in sudo, stack or transaction can still be equal.
		result = prime * result + ((currentIdentifier == null) ? 0 : currentIdentifier.hashCode());
		result = prime * result + ((session == null) ? 0 : session.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ContextImpl))
			return false;
		ContextImpl other = (ContextImpl) obj;
		if (currentIdentifier == null) {
			if (other.currentIdentifier != null)
				return false;
		} else if (!currentIdentifier.equals(other.currentIdentifier))
			return false;
		if (session == null) {
			if (other.session != null)
				return false;
		} else if (!session.equals(other.session))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Prints only the session, not the identifier or stack.
		sb.append("Context").append("::").append("[").append(session).append("]");
		return sb.toString();
	}

}

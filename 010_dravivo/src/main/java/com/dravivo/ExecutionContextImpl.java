/*
 * Holds per-request execution state: the session, a stack of running core actions, context
 * objects, variables, collected feedback and data validations, and nested transaction bookkeeping.
 * Transactions use one root id plus a stack of savepoint ids. Each start, rollback or end call
 * becomes the matching connection bus call, so nested work can be undone without aborting the
 * outer transaction. Equality and hashing depend only on the current identifier and the session.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.objectmanagement.DataValidationInfo;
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

public class ExecutionContextImpl implements ExecutionContext {

	/**
	 * This field is not final because clearActions swaps in a fresh stack instead of emptying this
	 * one. A clone that shares the old stack is therefore left untouched.
	 */
	private Stack<CoreAction<?>> actions = new Stack<CoreAction<?>>();
	private IDravivoIdentifier currentIdentifier;
	private List<IDravivoIdentifier> contextObjects = Lists.newArrayList();
	private final ISession session;
	/**
	 * Feedback uses a synchronized collection, and validations and variables use concurrent maps.
	 * Their getters return these live containers, not copies.
	 */
	private final Collection<IFeedback> feedbackList = Collections.synchronizedCollection(new ArrayList<IFeedback>());
	private final Map<String, DataValidationInfo> dataValidations = Maps.newConcurrentMap();
	private final Map<String, Object> variables = Maps.newConcurrentMap();
	/**
	 * The root transaction id lives in this holder, where a null id means no transaction.
	 * transactionIds stacks the savepoint ids created by nested starts.
	 */
	private final TransactionState transaction = new TransactionState();
	private final Stack<UUID> transactionIds = new Stack<UUID>();
	private boolean sudo;
	private final ConnectionBus connectionBus;
	private String executionId = null;
	private Thread executionThread;
	/**
	 * This is captured once at construction, and clones keep the same start time.
	 */
	private final long requestStartTime = System.currentTimeMillis();
	private ExecutionType executionType;

	public ExecutionContextImpl(ISession session) {
		this.session = session;
		this.executionType = ExecutionType.UNKNOWN;
		// The session's component must already be available here. Its connection bus is cached and
		// used by every transaction call.
		connectionBus = session.getComponent().connectionBus();
	}

	@Override
	public ExecutionType getExecutionType() {
		return this.executionType;
	}

	@Override
	public void setExecutionType(ExecutionType executionType) {
		this.executionType = executionType;
	}

	@SuppressWarnings("unchecked")
	@Override
	@Deprecated
	public final List<CoreAction<?>> getActionList() {
		// This returns a copy, so callers cannot change the context's stack through it.
		return (List<CoreAction<?>>) this.actions.clone();
	}

	@SuppressWarnings("unchecked")
	@Override
	public final Stack<CoreAction<?>> getActionStack() {
		return (Stack<CoreAction<?>>) this.actions.clone();
	}

	@Override
	public final String getActionTrace() {
		final StringBuilder sb = new StringBuilder();
		for (final CoreAction<?> ca : this.actions) {
			// Iteration runs from the bottom of the stack (the oldest action) to the top.
			sb.append(ca.getMetaInfo().toString()).append("\n");
		}
		return sb.toString();
	}

	@Override
	public final void pushAction(CoreAction<?> actionType) {
		this.actions.push(actionType.getUnwrappedAction());
	}

	@Override
	public final void popAction() {
		// java.util.Stack throws EmptyStackException when nothing was pushed, so every pop needs
		// an earlier push.
		this.actions.pop();
	}

	@Override
	public void clearActions() {
		this.actions = new Stack<CoreAction<?>>();
	}

	@Override
	public Map<String, Object> getVariables() {
		return this.variables;
	}

	@Override
	@Deprecated
	public String getRequestId() {
		return this.executionId;
	}

	@Override
	public String getExecutionId() {
		return this.executionId;
	}

	@Override
	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	@Override
	public IDravivoIdentifier getCurrentIdentifier() {
		return this.currentIdentifier;
	}

	@Override
	@Deprecated
	public String getCurrentObjectType() {
		return this.currentIdentifier != null ? this.currentIdentifier.getObjectType() : null;
	}

	@Override
	@Deprecated
	public long getCurrentGUID() {
		// This returns 0 when there is no current identifier.
		return this.currentIdentifier != null ? this.currentIdentifier.toLong() : 0L;
	}

	@Override
	public final void setCurrentIdentifier(IDravivoIdentifier currentIdentifier) {
		this.currentIdentifier = currentIdentifier;
	}

	@Override
	public void setSudo(boolean sudo) {
		this.sudo = sudo;
	}

	@Override
	public boolean isSudo() {
		return sudo;
	}

	@Override
	public ExecutionContext copyAsSudo() {
		// The sudo copy still equals this context, because equals ignores the sudo flag.
		final ExecutionContext copy = clone();
		copy.setSudo(true);
		return copy;
	}

	@Override
	public final void setContextObjects(List<IDravivoIdentifier> contextObjects) {
		// Null lists and null elements are rejected. The list is stored as given, and
		// getContextObjects returns that same list.
		if (contextObjects == null) {
			throw new IllegalArgumentException("Context objects should not be null");
		}
		if (contextObjects.contains(null)) {
			throw new IllegalArgumentException("The list with context objects you try to add must not contain NULL values");
		}
		this.contextObjects = contextObjects;
	}

	@Override
	public final List<IDravivoIdentifier> getContextObjects() {
		return this.contextObjects;
	}

	@Override
	public ISession getSession() {
		return this.session;
	}

	@Override
	public Thread getExecutionThread() {
		return this.executionThread;
	}

	@Override
	public void setExecutionThread(Thread executionThread) {
		this.executionThread = executionThread;
	}

	@Override
	public long getRequestStartTime() {
		return this.requestStartTime;
	}

	@Override
	public final UUID getTransactionId() {
		return transaction.transactionId;
	}

	@Override
	public boolean isInTransaction() {
		return (transaction.transactionId != null);
	}

	@Override
	public void startTransaction() {
		// Example: the first call sets root R. A second call creates savepoint S1 under R and
		// pushes S1, and a third pushes S2. Each later end or rollback then handles one level, S2
		// first.
		if (!isInTransaction()) {
			transaction.transactionId = UUID.randomUUID();
		} else {
			UUID childTransactionId = UUID.randomUUID();
			connectionBus.createSavepoint(transaction.transactionId, childTransactionId);
			pushTransactionId(childTransactionId);
		}
	}

	@Override
	public void rollbackTransAction() {
		if (!this.isInTransaction()) {
			return;
		}

		UUID oldParentId;
		// With savepoints open, only the innermost one is popped and rolled back, and the root
		// transaction stays alive. With none open, the whole root transaction is aborted and its
		// id cleared.
		if (this.transactionIds.size() > 0) {
			oldParentId = this.popTransactionId();
			connectionBus.rollbackToSavepoint(transaction.transactionId, oldParentId);
		} else {
			connectionBus.abortTransaction(transaction.transactionId);
			transaction.transactionId = null;
		}
	}

	@Override
	public void endTransaction() {
		// Calling end or rollback with no transaction does nothing.
		if (!this.isInTransaction()) {
			return;
		}

		// This mirrors rollback. Releasing the innermost savepoint keeps the root open, and only
		// the end that finds no savepoints commits the root and clears its id. A context therefore
		// needs one end per start before it commits.
		if (this.transactionIds.size() > 0) {
			UUID oldParentId = this.popTransactionId();
			connectionBus.releaseSavepoint(transaction.transactionId, oldParentId);
		} else {
			connectionBus.commitTransaction(transaction.transactionId);
			transaction.transactionId = null;
		}
	}

	private UUID popTransactionId() {
		return this.transactionIds.pop();
	}

	private void pushTransactionId(UUID transactionId) {
		this.transactionIds.push(transactionId);
	}

	@Override
	public void addFeedback(IFeedback feedback) {
		// Feedback for system sessions is dropped without notice.
		if (!session.isSystemSession()) {
			this.feedbackList.add(feedback);
		}
	}

	@Override
	public Collection<IFeedback> getFeedbackList() {
		return this.feedbackList;
	}

	@Override
	public void addDataValidation(DataValidationInfo dv) {
		final String guid = String.valueOf(dv.guid());
		// putIfAbsent keeps the first info for each object guid, and later infos for that guid
		// only merge their error fields into it. Example: one info with field a and another with
		// field b for guid 42 give a single entry holding both.
		final DataValidationInfo existingDV = this.dataValidations.putIfAbsent(guid, dv);
		if (existingDV != null) {
			for (final Map.Entry<String, String> entry : dv.errorFields().entrySet()) {
				existingDV.addErrorField(entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	public Collection<DataValidationInfo> getDataValidationList() {
		// This is a live view of the concurrent map's values, not a snapshot.
		return this.dataValidations.values();
	}

	@Override
	public ExecutionContext clone() {
		ExecutionContextImpl object = null;
		try {
			// Object.clone copies fields shallowly, so the copy shares the action stack,
			// collections, maps and the TransactionState object with this context. The current
			// identifier is the only field cloned on its own.
			object = (ExecutionContextImpl) super.clone();
			if (object.currentIdentifier != null) {
				object.currentIdentifier = (IDravivoIdentifier) this.currentIdentifier.clone();
			}
		} catch (final CloneNotSupportedException e) {
			// The checked CloneNotSupportedException is wrapped in the unchecked
			// CoreRuntimeException, so clone declares no checked exception.
			throw new CoreRuntimeException("Failed to clone Context and/or the Context actionList", e);
		}
		return object;
	}

	@Override
	public int hashCode() {
		// Only the current identifier and the session feed the hash, which matches equals below.
		// Actions, variables, sudo and transaction state do not affect either.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.currentIdentifier == null) ? 0 : this.currentIdentifier.hashCode());
		result = prime * result + ((this.session == null) ? 0 : this.session.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ExecutionContextImpl)) {
			return false;
		}
		final ExecutionContextImpl other = (ExecutionContextImpl) obj;
		if (this.currentIdentifier == null) {
			if (other.currentIdentifier != null) {
				return false;
			}
		} else if (!this.currentIdentifier.equals(other.currentIdentifier)) {
			return false;
		}
		if (this.session == null) {
			if (other.session != null) {
				return false;
			}
		} else if (!this.session.equals(other.session)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder("Context::[").append(this.session).append("]").toString();
	}

	@Override
	public IContext getSudoContext() {
		return copyAsSudo();
	}

	/**
	 * This is an inner class with a private constructor, so only this context creates it. The
	 * transaction methods read and write transactionId directly.
	 */
	class TransactionState {
		UUID transactionId;

		private TransactionState() {}

		@Override
		public String toString() {
			return transactionId != null ? transactionId.toString() : "No transaction";
		}
	}
}

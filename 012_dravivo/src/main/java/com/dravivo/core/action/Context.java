package com.dravivo.core.action;

import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.core.state.InternalState;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IFeedback;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

/**
 * 
 * A Context represents a CallStack during a Dravivo Runtime Session.
 *
 */
public interface Context extends IContext, Cloneable {

	/**
	 * ExecutionType of the work running in this context; ContextImpl starts it as UNKNOWN.
	 */
	ExecutionType getExecutionType();

	void setExecutionType(ExecutionType executionType);

	/**
	 * Returns the list of actions that are called on this context
	 */
	@Deprecated
	List<CoreAction<?>> getActionList();
	/**
	 * 
	 * @return A clone of the ActionStack
	 */
	Stack<CoreAction<?>> getActionStack();
	/**
	 * Returns the list variables
	 */
	Map<String, Object> getVariables();

	/**
	 * Execution ID of this context.
	 * Use getExecutionId instead
	 */
	@Deprecated
	String getRequestId();
	
	/**
	 * Execution ID of this context.
	 */
	String getExecutionId();
	
	/**
	 * Sets the execution ID of this context.
	 */
	void setExecutionId(String executionId);
	
	/**
	 * Identifier of the object the current action works on; may be null.
	 */
	IDravivoIdentifier getCurrentIdentifier();

	/**
	 * Object type of the current identifier, or null when there is none.
	 */
	@Deprecated
	String getCurrentObjectType();

	/**
	 * Numeric form of the current identifier, or 0 when there is none.
	 */
	@Deprecated
	long getCurrentGUID();

	void setCurrentIdentifier(IDravivoIdentifier id);

	/**
	 * Returns whether or not this context is in a SudoContext
	 *
	 * @return boolean
	 */
	boolean isSudo();
	
	/**
	 * Sudo state is kept per context instance, so a clone can differ from its source.
	 */
	void setSudo(boolean sudo);

	/**
	 * Creates a new SudoContext
	 *
	 * @return A clone of this Context, but now in a SudoContext
	 */
	Context getSudoContext();
	
	/**
	 * Replaces the context objects; ContextImpl rejects a null list and a list holding null and
	 * keeps the given list as is.
	 */
	void setContextObjects(List<IDravivoIdentifier> ids);
	
	List<IDravivoIdentifier> getContextObjects();

	/**
	 * Returns the session used for this context
	 * @return session
	 */
	ISession getSession();

	/**
	 * Thread running this context's work; stays null until set.
	 */
	Thread getExecutionThread();

	void setExecutionThread(Thread executionThread);

	/**
	 * Milliseconds since the epoch, taken once when the context is created.
	 */
	long getRequestStartTime();

	/**
	 * Returns the ID of the used transaction on the database, if the context is in transaction.
	 * Returns <code>null</code> otherwise.
	 * @return UUID
	 */
	UUID getTransactionId();

	/**
	 * Checked if this context is associated with a transaction
	 * @return true if the context is associated with a transaction, false otherwise
	 */
	boolean isInTransaction();

	/**
	 * Starts a transaction on the database that can be committed or rolled back
	 * Nested transactions are translated to save points within the transaction
	 */
	void startTransaction();

	/**
	 * If called within a transaction, all changes since the last start of a transaction are reverted
	 */
	void rollbackTransAction();

	/**
	 * Ends the current transaction and makes all changes since the last start of a transaction final.
	 */
	void endTransaction();

	/**
	 * Adds an iFeedback to this context.
	 * @param iFeedback - the object which contains the actual feedback that needs to be shown to the user
	 */
	void addFeedback(IFeedback iFeedback);

	/**
	 * Returns a Collection with all the Feedback added to this context
	 * @return Collection - containing all feedback from this context
	 * @see Collection
	 */
	Collection<IFeedback> getFeedbackList();

	/**
	 * Adds validation info to the context. The validation is a list of fieldNames with corresponding validation messages for a given dravivoObject
	 * @param validationInfo - the object which contains validation info
	 */
	void addDataValidation(DataValidationInfo validationInfo);

	/**
	 * Returns a Collection with all validation info of this context
	 * @return Collection - containing all validation info of this context
	 * @see Collection
	 */
	Collection<DataValidationInfo> getDataValidationList();

	/**
	 * Clones current Context
	 */
	Context clone();

	@Override
	int hashCode();

	@Override
	boolean equals(Object obj);

	@Override
	String toString();
	
	/**
	 * One line per action on the stack, bottom first.
	 */
	String getActionStackMetaInfoAsString();

	/**
	 * Every push must be matched by a pop on the same context, or the stack keeps stale actions.
	 */
	void pushOnStack(CoreAction<?> coreAction);

	void popFromStack();

	InternalState internalState();
	
	/**
	 * Drops all actions at once, without popping them one by one.
	 */
	void resetActionStack();

}

package com.dravivo.systemwideinterfaces.core;

import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.core.state.State;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

/**
 * The IContext represents the user of the running microflow.
 */
public interface IContext
{

	/**
	 * Gets the current identifier.
	 *
	 * @return the current identifier
	 */
	public IDravivoIdentifier getCurrentIdentifier();

	/**
	 * Sets the current execution id
	 *
	 */
	public void setExecutionId(String executionId);

	/**
	 * Sets the current execution type
	 *
	 */
	public void setExecutionType(IContext.ExecutionType executionType);


	/**
	 * Sets the current execution thread
	 *
	 */
	public void setExecutionThread(Thread thread);

	/**
	 * Sets the current identifier.
	 *
	 * @param currentIdentifier
	 *            the new current identifier
	 */
    @Deprecated
	public void setCurrentIdentifier(IDravivoIdentifier currentIdentifier);

	/**
	 * Sets the guids associated with the current action.
	 *
	 * @param guids
	 *            the new context objects
     */
    @Deprecated
	public void setContextObjects(List<IDravivoIdentifier> guids);

	/**
	 * Returns the context objects of this context.
	 *
	 * @return the list with all the contextobjects
	 */
	public List<IDravivoIdentifier> getContextObjects();

	/**
	 * Returns the object having all the (local) variables set for this action.
	 *
	 * @return the map
	 */
	public Map<String,Object> getVariables();

	/**
	 * Returns the session.
	 *
	 * @return the session
	 */
	public ISession getSession();

	default com.dravivo.core.conf.Configuration getSystemConfiguration() { return getSession().getComponent().configuration(); }

	/**
	 * Gets the data.
	 *
	 * @return the data
	 */
	public Map<String,Object> getData();

	/**
	 * Returns whether this context is executed in a transaction
	 *
	 * @return true if this context is executed in a transaction
	 */
	public boolean isInTransaction();

	/**
	 * Returns the id of the current transaction.
	 *
	 * @return the transaction id
	 */
	public UUID getTransactionId();


	/**
	 * Computes a hash code for this context.
	 *
	 * @return the hash code
	 */
	@Override
	public int hashCode();

	/**
	 * Returns whether the given object is equal to this context.
	 *
	 * @return true if the given object is equal to this context.
	 */
	@Override
	public boolean equals(Object context);

	/**
	 * Create a copy of the context.
	 * Be wary of using this method - look for other options first.
	 *
	 * @return clone of this context
	 */
	public IContext clone();

	/**
	 * Returns whether the context is a sudo-context.
	 *
	 * @return true if this is a sudo context
	 */
	public boolean isSudo();

	/**
	 * Set the context to sudo, so more rights on the data.
	 *
	 * @param sudo
	 */
	@Deprecated
	public void setSudo(boolean sudo);

	/**
	 * Returns a sudo copy of this context.
	 *
	 * @return a sudo context
	 *
	 */
	@Deprecated
	public IContext getSudoContext();

	/**
	 * Call this method to start a database transaction.
	 *
	 */
	public void startTransaction();

	/**
	 * Ends the database transaction.
	 *
	 */
	public void endTransaction();

	/**
	 * Rollbacks the transaction.
	 *
	 */
	public void rollbackTransAction();

	/**
	 * Adds a data validation to this context.
	 *
	 * @param dataValidationInfo
	 */
	public void addDataValidation(DataValidationInfo dataValidationInfo);


	/**
	 * Adds a feedback item to the context.
	 *
	 * @param feedback
	 */
	public void addFeedback(IFeedback feedback);

	/**
	 * Returns all data validation which are done with this context.
	 *
	 * @return Collection of DataValidations
	 */
	public Collection<DataValidationInfo> getDataValidationList();

	/**
	 * Get all created feedback in the context.
	 * @return all feedback in the context
	 */
	public Collection<IFeedback> getFeedbackList();

	/**
	 * Returns the current execution thread
	 *
	 *
	 */
	public Thread getExecutionThread();

    /**
     * Each type says whether its execution is monitored, which type a monitored run is reported
     * as, and whether its state is kept.
     */
    public enum ExecutionType
    {
        CLIENT(false, null, true),
        CLIENT_ASYNC_MONITORED(false, null, true),
        /**
         * An asynchronous client call is monitored and then recorded as CLIENT_ASYNC_MONITORED,
         * which itself is not monitored again, so the redirection stops after one step.
         */
        CLIENT_ASYNC(true, CLIENT_ASYNC_MONITORED, false),
        CUSTOM(false, null, false),
        WEB_SERVICE(false, null, false),
        SCHEDULED_EVENT(false, null, false),
        /**
         * An unknown execution is monitored and recorded as CUSTOM; only types with
         * shouldBeMonitored set have a non-null destinationType.
         */
        UNKNOWN(true, CUSTOM, false);

        public final boolean shouldBeMonitored;
        public final ExecutionType destinationType;
        /**
         * Only the two synchronous client types persist state; every other type, including
         * CLIENT_ASYNC, leaves it false.
         */
        public final boolean persistState;

        private ExecutionType(boolean shouldBeMonitored, ExecutionType destinationType, boolean persistState)
        {
            this.shouldBeMonitored = shouldBeMonitored;
            this.destinationType = destinationType;
            this.persistState = persistState;
        }
    }

	/**
	 * Returns the action stack
	 *
	 *
	 */
	public Stack<CoreAction<?>> getActionStack();

	/**
	 * The time the request started, in milliseconds since the epoch (System.currentTimeMillis).
	 */
	public long getRequestStartTime();

	/**
	 * Returns the action type
	 *
	 *
	 */
	public ExecutionType getExecutionType();

	/**
	 * Returns the execution id
	 *
	 *
	 */
	public String getExecutionId();

	/**
	 * Return the state (key-value) bag
	 *
     */
    public State state();

	/**
	 * Create a sudo clone of the context.
	 *
	 * @return a sudo clone of this context
	 */
	public IContext createSudoClone();

		/**
		 * Gets the current user object.
		 * @return the current user object
		 */
		public IDravivoObject getCurrentUserObject();

		/**
		 * Updates the context with the given user object.
		 * @param userObject the new user object
		 */
		public void updateCurrentUserObject(IDravivoObject userObject);


}

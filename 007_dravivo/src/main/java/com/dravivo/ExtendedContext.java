/*
 * Declares the execution context used by core actions. It extends IContext with the action stack,
 * variables, execution id and thread, transaction control, collected feedback and data validation
 * results, and sudo state. createChildContext and clone both return this extended type, so callers
 * keep access to these members without casting.
 */
package com.dravivo;

import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IFeedback;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

public interface ExtendedContext extends IContext, Cloneable {
	public ExecutionType getExecutionType();

	public void setExecutionType(ExecutionType newType);

	public Stack<CoreAction<?>> getActionStack();

	public Map<String, Object> getVariables();

	public String getExecutionId();

	public void setExecutionId(String id);

	public IDravivoIdentifier getCurrentIdentifier();

	public boolean isSudo();

	public ExtendedContext createChildContext();

	public List<IDravivoIdentifier> getContextObjects();

	public ISession getSession();

	public Thread getExecutionThread();

	public void setExecutionThread(Thread thread);

	public long getRequestStartTime();

	public UUID getTransactionId();

	public boolean isInTransaction();

	public void startTransaction();

	public void rollbackTransAction();

	public void endTransaction();

	public void addFeedback(IFeedback feedback);

	public Collection<IFeedback> getFeedbackList();

	public void addDataValidation(DataValidationInfo errorInformation);

	public Collection<DataValidationInfo> getDataValidationList();

	/**
	 * Narrows the return type of Object.clone to ExtendedContext and makes it public; the
	 * interface also extends Cloneable.
	 */
	public ExtendedContext clone();

	/**
	 * Redeclaring these Object methods adds no obligation, since every implementing class already
	 * inherits them from Object.
	 */
	public int hashCode();

	public boolean equals(Object obj);

	public String toString();

	// Deprecated

	@Deprecated
	public List<CoreAction<?>> getActionList();

	@Deprecated
	public String getRequestId();

	@Deprecated
	public String getCurrentObjectType();

	@Deprecated
	public long getCurrentGUID();

	public void setCurrentIdentifier(IDravivoIdentifier newIdentifier);

	public void setContextObjects(List<IDravivoIdentifier> ids);

	public String getContextLabel();

	public void pushAction(CoreAction<?> action);

	public void clearActionStack();

	public void resetExecution();

	public void setSudo(boolean newSudo);

}

/*
 * Defines the context that ExecutionContextImpl implements. It restates the IContext members and
 * adds the operations that change a context: pushing, popping and clearing the action stack,
 * setting sudo, and making copies. The deprecated members stay for callers of the older
 * request-id, object-type and GUID accessors.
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

public interface ExecutionContext extends IContext, Cloneable {

	@Override
	ExecutionType getExecutionType();

	@Override
	void setExecutionType(ExecutionType executionType);

	@Override
	Stack<CoreAction<?>> getActionStack();

	@Override
	Map<String, Object> getVariables();

	@Override
	String getExecutionId();

	@Override
	void setExecutionId(String executionId);

	@Override
	IDravivoIdentifier getCurrentIdentifier();

	@Override
	boolean isSudo();

	/**
	 * In ExecutionContextImpl this clones the context and turns sudo on for the copy only, so the
	 * original's flag is unchanged.
	 */
	ExecutionContext copyAsSudo();

	@Override
	List<IDravivoIdentifier> getContextObjects();

	@Override
	ISession getSession();

	@Override
	Thread getExecutionThread();

	@Override
	void setExecutionThread(Thread thread);

	@Override
	long getRequestStartTime();

	@Override
	UUID getTransactionId();

	@Override
	boolean isInTransaction();

	@Override
	void startTransaction();

	@Override
	void rollbackTransAction();

	@Override
	void endTransaction();

	@Override
	void addFeedback(IFeedback feedback);

	@Override
	Collection<IFeedback> getFeedbackList();

	@Override
	void addDataValidation(DataValidationInfo dv);

	@Override
	Collection<DataValidationInfo> getDataValidationList();

	/**
	 * This narrows Object.clone to a public method that returns ExecutionContext, so callers need
	 * neither a cast nor CloneNotSupportedException handling.
	 */
	ExecutionContext clone();

	@Override
	int hashCode();

	@Override
	boolean equals(Object obj);

	@Override
	String toString();

	@Override
	@Deprecated
	List<CoreAction<?>> getActionList();

	@Override
	@Deprecated
	String getRequestId();

	@Override
	@Deprecated
	String getCurrentObjectType();

	@Override
	@Deprecated
	long getCurrentGUID();

	@Override
	void setCurrentIdentifier(IDravivoIdentifier currentIdentifier);

	@Override
	void setContextObjects(List<IDravivoIdentifier> contextObjects);

	/**
	 * ExecutionContextImpl renders one line per stacked action, from the bottom of the stack to
	 * the top.
	 */
	String getActionTrace();

	/**
	 * The implementation stores the unwrapped action, so getActionStack and getActionTrace see
	 * unwrapped instances.
	 */
	void pushAction(CoreAction<?> actionType);

	void popAction();

	void clearActions();

	void setSudo(boolean sudo);

}

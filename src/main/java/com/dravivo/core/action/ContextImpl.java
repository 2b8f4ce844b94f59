/*
 * Holds the per-request execution context. A session-backed RequestScope supplies state,
 * variables, data, feedback, data validations and transaction calls. The instance itself keeps the
 * current identifier, a stack of running actions, context objects, the sudo flag, execution id,
 * thread and execution type. Most session and transaction methods only forward to the
 * RequestScope, while callers must pair pushOnStack with popFromStack. Clones are shallow copies
 * from Object.clone, so a clone shares the RequestScope, the context-object list and, unless
 * replaced, the action stack with its original; sudo and async clones build on that copy.
 */
package com.dravivo.core.action;

import com.google.common.collect.Lists;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.core.state.InternalState;
import com.dravivo.core.state.State;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IFeedback;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

public class ContextImpl implements Context {

    /**
     * Created once per instance from the session and shared by every clone of this context.
     */
    private final RequestScope requestScope;
    private IDravivoIdentifier currentIdentifier;
    /**
     * Top is the most recently pushed action; replaced by a fresh stack only by the reset and
     * async-clone paths.
     */
    private Stack<CoreAction<?>> actionStack = new Stack<>();
    /**
     * Starts as an empty list; setContextObjects swaps in the caller's list itself rather than
     * copying it.
     */
    private List<IDravivoIdentifier> contextObjects = Lists.newArrayList();

    private boolean sudo = false;
    // An ID that can be set to identify the current 'execution'.
    private String executionId = null;

    private Thread executionThread;

    private IContext.ExecutionType executionType;

    /**
     * Defaults to a non-sudo context with ExecutionType.UNKNOWN.
     */
    public ContextImpl(ISession session) {
        this(session, false);
    }

    public ContextImpl(ISession session, boolean isSudo) {
        this(session, isSudo, IContext.ExecutionType.UNKNOWN);
    }

    public ContextImpl(ISession session, boolean isSudo, ExecutionType executionType) {
        this.requestScope = new RequestScope(session);
        this.executionType = executionType;
        this.sudo = isSudo;
    }

    @Override
    public ExecutionType getExecutionType() {
        return executionType;
    }

    @Deprecated
    @Override
    public void setExecutionType(ExecutionType executionType) {
        // Once state exists, only a change to UNKNOWN is blocked; other types can still be set.
        if (executionType == ExecutionType.UNKNOWN && requestScope.hasState()) {
            throw new IllegalStateException(
                    "Execution type cannot be changed after state has been initialized.");
        }
        this.executionType = executionType;
    }

    @Override
    public InternalState internalState() {
        return requestScope.internalState(executionType);
    }

    @Override
    public State state() {
        return requestScope.state(executionType);
    }

    @Override
    public final Stack<CoreAction<?>> getActionStack() {
        // Stack.clone gives a shallow copy, so callers may push or pop on the result without
        // changing this context's stack, while the action objects themselves are the same.
        return (Stack<CoreAction<?>>) actionStack.clone();
    }

    @Override
    public final String getActionStackMetaInfoAsString() {
        StringBuilder s = new StringBuilder();
        // Iterates from the bottom (first pushed) to the top, one meta-info line per action, each
        // ending with a newline; an empty stack yields an empty string.
        for (CoreAction<?> action : actionStack) {
            s.append(action.getMetaInfo().toString()).append("\n");
        }
        return s.toString();
    }

    @Override
    public final void pushOnStack(CoreAction<?> action) {
        // Stores the result of getUnwrappedAction, not the argument itself, so getActionStack
        // exposes those objects.
        actionStack.push(action.getUnwrappedAction());
    }

    @Override
    public final void popFromStack() {
        // Throws EmptyStackException when nothing has been pushed, so each pop needs a matching
        // earlier push.
        actionStack.pop();
    }

    @Deprecated
    @Override
    public void resetActionStack() {
        resetActionStackForAsyncAction();
    }

    private void resetActionStackForAsyncAction() {
        // Assigns a new stack rather than clearing the old one, which matters for clones: the
        // shallow copy still shares the old stack object with its original, and clearing it would
        // empty the original's stack too.
        actionStack = new Stack<>();
    }

    @Override
    public Map<String, Object> getVariables() {
        return requestScope.variablesMap();
    }

    @Override
    public String getExecutionId() {
        return executionId;
    }

    @Override
    @Deprecated
    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    @Override
    public IDravivoIdentifier getCurrentIdentifier() {
        return currentIdentifier;
    }

    @Override
    public final void setCurrentIdentifier(IDravivoIdentifier identifier) {
        currentIdentifier = identifier;
    }

    @Override
    @Deprecated
    public void setSudo(boolean value) {
        sudo = value;
    }

    @Override
    public boolean isSudo() {
        return sudo;
    }

    @Override
    @Deprecated
    public Context getSudoContext() {
        return createSudoClone();
    }

    @Override
    public final void setContextObjects(List<IDravivoIdentifier> contextObjects) {
        // Rejects a null list and null entries up front, so a list set here holds no nulls at the
        // time it is stored.
        if (contextObjects == null) {
            throw new IllegalArgumentException("Context objects should not be null");
        }

        if (contextObjects.contains(null)) {
            throw new IllegalArgumentException(
                    "The list with context objects you try to add must not contain NULL values");
        }

        this.contextObjects = contextObjects;
    }

    @Override
    public final List<IDravivoIdentifier> getContextObjects() {
        return contextObjects;
    }

    @Override
    public ISession getSession() {
        return requestScope.session();
    }

    @Override
    public IDravivoObject getCurrentUserObject() {
        return requestScope.getCurrentUserObject();
    }

    @Override
    public void updateCurrentUserObject(IDravivoObject userObject) {
        requestScope.updateCurrentUserObject(userObject);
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
        return requestScope.requestStartTime();
    }

    @Override
    public final UUID getTransactionId() {
        return requestScope.getTransactionId();
    }

    @Override
    public boolean isInTransaction() {
        return requestScope.isInTransaction();
    }

    @Override
    public void startTransaction() {
        requestScope.startTransaction();
    }

    @Override
    public void rollbackTransAction() {
        requestScope.rollbackTransaction();
    }

    @Override
    public void endTransaction() {
        requestScope.endTransaction();
    }

    @Override
    public void addFeedback(IFeedback feedback) {
        // Feedback raised under a system session is dropped silently; only non-system sessions
        // collect it.
        if (!getSession().isSystemSession()) {
            requestScope.feedbackList().add(feedback);
        }
    }

    @Override
    public Collection<IFeedback> getFeedbackList() {
        return requestScope.feedbackList();
    }

    @Override
    public void addDataValidation(DataValidationInfo dataValidation) {
        requestScope.addDataValidation(dataValidation);
    }

    @Override
    public Collection<DataValidationInfo> getDataValidationList() {
        return requestScope.getDataValidationList();
    }

    @Override
    public ContextImpl clone() {
        ContextImpl newContext;
        try {
            // Object.clone copies fields shallowly: requestScope, actionStack and contextObjects
            // stay shared with this instance, and the sudo flag and execution type are copied by
            // value.
            newContext = (ContextImpl) super.clone();
            if (newContext.currentIdentifier != null) {
                // Gives the clone its own identifier object, so changes made to that object
                // through one context do not show in the other.
                newContext.currentIdentifier = (IDravivoIdentifier) currentIdentifier.clone();
            }
        } catch (CloneNotSupportedException e) {
            // CloneNotSupportedException is checked, so it is rethrown here as an unchecked
            // CoreRuntimeException.
            throw new CoreRuntimeException(
                    "Failed to clone Context and/or the Context actionList", e);
        }

        return newContext;
    }

    @Override
    public Context createSudoClone() {
        ContextImpl sudoClone = clone();
        // Only the flag differs; the clone shares the RequestScope, so state, transactions and
        // feedback are the same as the original's.
        sudoClone.sudo = true;
        return sudoClone;
    }

    @Override
    public Context createAsyncActionClone() {
        ContextImpl asyncClone = clone();
        // Marks the clone as client-async and gives it an empty stack of its own, so actions
        // pushed by the async work never land on the caller's stack.
        asyncClone.executionType = ExecutionType.CLIENT_ASYNC;
        asyncClone.resetActionStackForAsyncAction();
        return asyncClone;
    }

    @Override
    public Map<String, Object> getData() {
        return requestScope.data();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: with no identifier this step gives 31*1+0 = 31, and the next gives 31*31 +
        // session hash = 961 + session hash.
        result = prime * result + ((currentIdentifier == null) ? 0 : currentIdentifier.hashCode());
        result = prime * result + getSession().hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ContextImpl)) {
            return false;
        }
        ContextImpl other = (ContextImpl) obj;
        if (currentIdentifier == null) {
            if (other.currentIdentifier != null) {
                return false;
            }
        } else if (!currentIdentifier.equals(other.currentIdentifier)) {
            return false;
        }
        // Equal contexts need equal identifiers (two nulls count as equal) and RequestScopes in
        // the same session, in line with hashCode's use of identifier and session.
        return requestScope.isInSameSession(other.requestScope);
    }

    @Override
    public String toString() {
        return "Context::[" + getSession() + "]";
    }


}

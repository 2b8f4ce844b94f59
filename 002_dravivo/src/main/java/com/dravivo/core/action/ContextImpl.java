/*
 * Holds the per-request state of one action execution: a request scope with the session, state,
 * variables, data, feedback, validations and transaction, plus an action stack, the current
 * identifier, context objects and a sudo flag. Most session, state and transaction calls are
 * passed straight on to the request scope. Actions are pushed on the stack before they run and
 * popped after, so the stack mirrors the nesting of running actions. Clones are shallow, so a sudo
 * or async clone keeps the same request scope, and with it the same session, transaction, feedback
 * and data, as the context it came from.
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
import com.dravivo.systemwideinterfaces.core.ISession;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

public class ContextImpl
implements Context {

    /**
     * Created once per context. Because clone() copies fields shallowly, every clone uses this
     * same scope, so a transaction started on a clone is the original's transaction.
     */
    private final RequestScope requestScope;
    private IDravivoIdentifier currentIdentifier;
    /**
     * A fresh, empty stack per context. Clones share it unless resetActionStackForAsyncAction
     * swaps in a new one.
     */
    private Stack<CoreAction<?>> actionStack = new Stack();
    /**
     * Replaced wholesale by setContextObjects. It is never copied, so clones and callers see the
     * same list object.
     */
    private List<IDravivoIdentifier> contextObjects = Lists.newArrayList();
    private boolean sudo;
    private String executionId = null;
    private Thread executionThread;
    private ExecutionType executionType;

    public ContextImpl(ISession session, boolean sudo) {
        this(session, sudo, ExecutionType.UNKNOWN);
    }

    public ContextImpl(ISession session) {
        this(session, false);
    }

    public ContextImpl(ISession session, boolean sudo, ExecutionType executionType) {
        this.requestScope = new RequestScope(session);
        this.executionType = executionType;
        this.sudo = sudo;
    }

    @Override
    public ExecutionType getExecutionType() {
        return this.executionType;
    }

    @Override
    @Deprecated
    public void setExecutionType(ExecutionType executionType) {
        // The check covers only a switch to UNKNOWN once the request scope already holds state.
        // Any other value is accepted at any time.
        if (executionType == ExecutionType.UNKNOWN && this.requestScope.hasState()) {
            throw new IllegalStateException("Execution type cannot be changed after state has been initialized.");
        }
        this.executionType = executionType;
    }

    @Override
    public InternalState internalState() {
        // State is built lazily by the request scope for the current execution type, which is why
        // the type matters before the first state access.
        return this.requestScope.internalState(this.executionType);
    }

    @Override
    public State state() {
        return this.requestScope.state(this.executionType);
    }

    @Override
    public final Stack<CoreAction<?>> getActionStack() {
        // Returns a shallow copy, so callers can push or pop on it without touching this context's
        // stack. The actions inside are the same objects.
        return (Stack)this.actionStack.clone();
    }

    @Override
    public final String getActionStackMetaInfoAsString() {
        StringBuilder stackTrace = new StringBuilder();
        // Iterates from bottom to top of the stack, so the outermost action comes first, one line
        // per action.
        for (CoreAction action : this.actionStack) {
            stackTrace.append(action.getMetaInfo().toString()).append("\n");
        }
        return stackTrace.toString();
    }

    @Override
    public final void pushOnStack(CoreAction<?> coreAction) {
        // Stores the unwrapped action, so the stack and its meta-info list the inner action rather
        // than any wrapper around it.
        this.actionStack.push(coreAction.getUnwrappedAction());
    }

    @Override
    public final void popFromStack() {
        // java.util.Stack throws EmptyStackException when nothing is on it, so every pop must
        // follow a matching push.
        this.actionStack.pop();
    }

    @Override
    @Deprecated
    public void resetActionStack() {
        this.resetActionStackForAsyncAction();
    }

    /**
     * Gives this context its own new, empty stack instead of the one it may share with the context
     * it was cloned from.
     */
    private void resetActionStackForAsyncAction() {
        this.actionStack = new Stack();
    }

    @Override
    public Map<String, Object> getVariables() {
        return this.requestScope.variablesMap();
    }

    @Override
    public String getExecutionId() {
        return this.executionId;
    }

    @Override
    @Deprecated
    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    @Override
    public IDravivoIdentifier getCurrentIdentifier() {
        return this.currentIdentifier;
    }

    @Override
    public final void setCurrentIdentifier(IDravivoIdentifier currentIdentifier) {
        this.currentIdentifier = currentIdentifier;
    }

    @Override
    @Deprecated
    public void setSudo(boolean sudo) {
        this.sudo = sudo;
    }

    @Override
    public boolean isSudo() {
        return this.sudo;
    }

    @Override
    @Deprecated
    public Context getSudoContext() {
        return this.createSudoClone();
    }

    @Override
    public final void setContextObjects(List<IDravivoIdentifier> contextObjects) {
        // Null and null-element lists are rejected up front, so getContextObjects never hands out
        // null or a null entry set through here. The list itself is kept, not copied, so later
        // changes by the caller show up here.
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
        return this.requestScope.session();
    }

    @Override
    public Thread getExecutionThread() {
        return this.executionThread;
    }

    @Override
    public void setExecutionThread(Thread thread) {
        this.executionThread = thread;
    }

    @Override
    public long getRequestStartTime() {
        return this.requestScope.requestStartTime();
    }

    @Override
    public final UUID getTransactionId() {
        return this.requestScope.getTransactionId();
    }

    @Override
    public boolean isInTransaction() {
        return this.requestScope.isInTransaction();
    }

    @Override
    public void startTransaction() {
        this.requestScope.startTransaction();
    }

    @Override
    public void rollbackTransAction() {
        this.requestScope.rollbackTransaction();
    }

    @Override
    public void endTransaction() {
        this.requestScope.endTransaction();
    }

    @Override
    public void addFeedback(IFeedback feedback) {
        // Feedback is quietly dropped for system sessions, so getFeedbackList stays empty for them
        // unless items are added to the list directly.
        if (!this.getSession().isSystemSession()) {
            this.requestScope.feedbackList().add(feedback);
        }
    }

    @Override
    public Collection<IFeedback> getFeedbackList() {
        return this.requestScope.feedbackList();
    }

    @Override
    public void addDataValidation(DataValidationInfo validationInfo) {
        this.requestScope.addDataValidation(validationInfo);
    }

    @Override
    public Collection<DataValidationInfo> getDataValidationList() {
        return this.requestScope.getDataValidationList();
    }

    @Override
    public ContextImpl clone() {
        try {
            // Object.clone copies fields shallowly. The action stack, context-object list and
            // request scope stay shared, and only the current identifier is cloned.
            ContextImpl context = (ContextImpl)super.clone();
            if (context.currentIdentifier != null) {
                context.currentIdentifier = (IDravivoIdentifier)this.currentIdentifier.clone();
            }
            return context;
        }
        catch (CloneNotSupportedException ex) {
            throw new CoreRuntimeException("Failed to clone Context and/or the Context actionList", ex);
        }
    }

    @Override
    public Context createSudoClone() {
        ContextImpl clone = this.clone();
        // Only the clone gets sudo, and the original keeps its flag. Both still share the stack
        // and request scope.
        clone.sudo = true;
        return clone;
    }

    @Override
    public Context createAsyncActionClone() {
        ContextImpl asyncActionClone = this.clone();
        // The async clone gets its own empty action stack, so pushes and pops on the async thread
        // do not change the caller's stack.
        asyncActionClone.executionType = ExecutionType.CLIENT_ASYNC;
        asyncActionClone.resetActionStackForAsyncAction();
        return asyncActionClone;
    }

    @Override
    public Map<String, Object> getData() {
        return this.requestScope.data();
    }

    public int hashCode() {
        int result = 1;
        // Example: with no current identifier and a session hash of 5, the result is 31 * (31 * 1
        // + 0) + 5 = 966.
        result = 31 * result + (this.currentIdentifier == null ? 0 : this.currentIdentifier.hashCode());
        result = 31 * result + this.getSession().hashCode();
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ContextImpl)) {
            return false;
        }
        ContextImpl other = (ContextImpl)obj;
        if (this.currentIdentifier == null ? other.currentIdentifier != null : !this.currentIdentifier.equals(other.currentIdentifier)) {
            return false;
        }
        // Two contexts are equal when their identifiers match and their request scopes report the
        // same session. Sudo flag, stack and execution type are ignored.
        return this.requestScope.isInSameSession(other.requestScope);
    }

    public String toString() {
        return new StringBuilder("Context::[").append(this.getSession()).append("]").toString();
    }
}

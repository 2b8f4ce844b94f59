/*
 * Holds the runtime context of one execution: the session-backed request scope, the identifier of
 * the object acted on, the context objects, a stack of running actions, execution id, thread and
 * type, and a sudo flag. State, transactions, feedback, data validations and
 * commit/delete/rollback marks are all delegated to the request scope. The scope is created from
 * the session in the constructor and stays final. Cloning is shallow, so clones share the request
 * scope, the action stack and the context-object list, while the current identifier is copied.
 * Sudo and async clones are cloned first, then the flag, type or stack is changed on the copy
 * only. Equality compares the current identifier and the session.
 */
package com.dravivo.core.action;

import com.google.common.collect.Lists;
import com.dravivo.core.session.Session;
import com.dravivo.core.state.InternalState;
import com.dravivo.core.state.State;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IFeedback;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

import scala.collection.JavaConversions;

/**
 * The context of the runtime. The context describes:
 * Who currently has logged in, what is the context-object based on the
 * action that you are needed to start etc. The context also contains information about the current transactionFactory (if any)
 * the feedback list is also part of the context.
 */
public class ContextImpl implements Context {

    private final RequestScope requestScope; // The scope of the request, when the Context is for a request
    private IDravivoIdentifier currentIdentifier; // Object that the action is carried out on
    /**
     * The top of the stack is the action pushed most recently. A plain clone shares this same
     * Stack instance with its original.
     */
    private Stack<CoreAction<?>> actionStack = new Stack<>();

    private List<IDravivoIdentifier> contextObjects = Lists.newArrayList(); // Objects to use in the action
    /**
     * Stays null until set. The monitoring listing of current executions skips contexts whose
     * execution id is null.
     */
    private String executionId = null;
    private Thread executionThread;
    private ExecutionType executionType;
    private boolean sudo;

    public ContextImpl(Session session) {
        this(session,false);
    }

    public ContextImpl(Session session, boolean sudo) {
        this(session,sudo,ExecutionType.UNKNOWN);
    }

    /**
     * All other constructors end here. They default sudo to false and the execution type to
     * UNKNOWN.
     */
    public ContextImpl(Session session, boolean sudo, ExecutionType executionType) {
        this.requestScope = new RequestScope(session);
        this.executionType = executionType;
        this.sudo = sudo;
    }

    @Override
    public ExecutionType getExecutionType() {
        return executionType;
    }

    @Override
    @Deprecated
    public void setExecutionType(final ExecutionType executionType) {
        // Only a switch back to UNKNOWN is refused, and only once the request scope holds state.
        // Any other value is accepted at any time.
        if (executionType == ExecutionType.UNKNOWN && this.requestScope.hasState()) {
            throw new IllegalStateException("Execution type cannot be changed after state has been initialized.");
        }
        this.executionType = executionType;
    }

    @Override
    public InternalState internalState() {
        // The request scope resolves the state using the execution type as it is at call time.
        return requestScope.internalState(executionType);
    }

    @Override
    public State state() {
        return requestScope.state(executionType);
    }

    @Override
    public final Stack<CoreAction<?>> getActionStack() {
        // Stack.clone gives a shallow copy: callers can push or pop it without touching the live
        // stack, but the action objects inside are shared.
        return (Stack<CoreAction<?>>) actionStack.clone();
    }

    @Override
    public final String getActionStackMetaInfoAsString() {
        StringBuilder sb = new StringBuilder();
        // A Stack iterates bottom to top. With A pushed before B, the text is A's meta info, a
        // newline, B's meta info and a final newline.
        Iterator<CoreAction<?>> i = actionStack.iterator();
        while (i.hasNext()) {
            CoreAction<?> action = i.next();
            sb.append(action.getMetaInfo().toString()).append("\n");
        }
        return sb.toString();
    }

    public final void pushOnStack(CoreAction<?> action) {
        // The unwrapped form of the action is stored, not the object passed in. Every push must be
        // matched by a pop.
        actionStack.push(action.getUnwrappedAction());
    }

    @Override
    public final void popFromStack() {
        // Popping an empty stack throws EmptyStackException.
        actionStack.pop();
    }

    private void resetActionStackForAsyncAction() {
        // After super.clone() the copy still points at the original's Stack, so it is replaced
        // rather than cleared. Clearing it would empty the original's stack too.
        actionStack = new Stack<>();
    }

    public Map<String, Object> getVariables() {
        return requestScope.variablesMap();
    }

    @Override
    public String getExecutionId() {
        return this.executionId;
    }

    @Override
    @Deprecated
    public void setExecutionId(final String executionId) {
        this.executionId = executionId;
    }

    /**
     * The identifier for the object the action is started on
     *
     * @return the id of the object
     */
    @Override
    public IDravivoIdentifier getCurrentIdentifier() {
        return currentIdentifier;
    }

    @Override
    public final void setCurrentIdentifier(IDravivoIdentifier currentObjectId) {
        this.currentIdentifier = currentObjectId;
    }

    public boolean isSudo() {
        return this.sudo;
    }

    /**
     * The objects the action can use
     *
     * @return the id's of the objects
     */
    public final List<IDravivoIdentifier> getContextObjects() {
        return contextObjects;
    }

    /**
     * Set the context objects
     *
     * @param contextObjects
     */
    public final void setContextObjects(List<IDravivoIdentifier> contextObjects) {
        // The list is stored as given and not copied, so later changes made by the caller show
        // through. A list such as [id1, null] is rejected.
        if (contextObjects == null)
            throw new IllegalArgumentException("Context objects should not be null");
        if (contextObjects.contains(null) ) {
            throw new IllegalArgumentException("The list with context objects you try to add must not contain NULL values");
        }

        this.contextObjects = contextObjects;
    }

    /**
     * gets the session behind this context
     */
    public Session getSession() {
        return requestScope.session();
    }

    public IDravivoObject getCurrentUserObject() {
        return requestScope.getCurrentUserObject();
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

    public final UUID getTransactionId() {
        return requestScope.getTransactionId();
    }

    @Override
    public boolean isInTransaction() {
        return requestScope.isInTransaction();
    }

    /**
     * Start a new database transactionFactory
     */
    @Override
    public void startTransaction() {
        requestScope.startTransaction();
    }

    /**
     * Rolls back an ongoing transactionFactory in the current context.
     */
    public void rollbackTransAction() {
        requestScope.rollbackTransaction();
    }

    /**
     * End the action transactionFactory.
     */
    @Override
    public void endTransaction() {
        requestScope.endTransaction();
    }

    @Override
    public void markAsCommitted(List<IDravivoObject> objectList) {
        requestScope.markAsCommitted(JavaConversions.asScalaBuffer(objectList));
    }

    @Override
    public void markAsDeleted(List<IDravivoObject> objectList) {
        requestScope.markAsDeleted(JavaConversions.asScalaBuffer(objectList));
    }

    @Override
    public void markAsRollbacked(List<IDravivoObject> objectList) {
        requestScope.markAsRollbacked(JavaConversions.asScalaBuffer(objectList));
    }

    public void addFeedback(IFeedback feedback) {
        // Feedback added under a system session is dropped without notice. Other sessions add it
        // to the live collection that getFeedbackList returns.
        if(!this.getSession().isSystemSession()) {
            requestScope.feedbackList().add(feedback);
        }
    }

    @Override
    public Collection<IFeedback> getFeedbackList() {
        return requestScope.feedbackList();
    }

    @Override
    public void addDataValidation(DataValidationInfo data) {
        requestScope.addDataValidation(data);
    }

    @Override
    public Collection<DataValidationInfo> getDataValidationList() {
        return requestScope.getDataValidationList();
    }

    @Override
    public ContextImpl clone() {
        try {
            // Object.clone copies the fields as they are, so requestScope, actionStack and
            // contextObjects still refer to the original's objects.
            ContextImpl clone = (ContextImpl) super.clone();

            // Right after the shallow copy the clone's field equals this one, so this null check
            // also guards the clone call on the next line.
            if (clone.currentIdentifier != null) {
                clone.currentIdentifier = (IDravivoIdentifier) currentIdentifier.clone();
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // ContextImpl is Cloneable through Context, so Object.clone does not throw here.
            throw new CoreRuntimeException("Failed to clone Context and/or the Context actionList", e);
        }
    }

    @Override
    public IContext createClone() {
        return this.clone();
    }

    @Override
    public Context createSudoClone() {
        ContextImpl sudoClone = clone();
        // Only the copy becomes sudo. It still shares the request scope and action stack with the
        // original.
        sudoClone.sudo = true;
        return sudoClone;
    }

    @Override
    public Context createAsyncActionClone() {
        ContextImpl asyncClone = this.clone();
        // The async clone is switched to CLIENT_ASYNC and given a fresh stack, so pushes and pops
        // on either side do not affect the other.
        asyncClone.executionType = ExecutionType.CLIENT_ASYNC;
        // setting the actionStack to a new Stack for the async clone
        asyncClone.resetActionStackForAsyncAction();
        return asyncClone;
    }

    public java.util.Map<String, Object> getData() {
        return requestScope.data();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With a null identifier and a session hash h, the result is 31 * (31 * 1 + 0) + h, which
        // is 961 + h.
        result = prime * result + ((currentIdentifier == null) ? 0 : currentIdentifier.hashCode());
        result = prime * result + getSession().hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ContextImpl))
            return false;
        ContextImpl other = (ContextImpl) obj;
        if (currentIdentifier == null) {
            if (other.currentIdentifier != null)
                return false;
        } else if (!currentIdentifier.equals(other.currentIdentifier))
            return false;
        // The session is compared through the request scope. Execution id, type, thread and sudo
        // play no part in equality.
        return requestScope.isInSameSession(other.requestScope);
    }

    @Override
    public String toString() {
        return new StringBuilder("Context::[")
            .append(getSession())
            .append("]")
            .toString();
    }

}

/*
 * Per-session execution context holding the action stack, current and context objects, variables,
 * feedback, data validations, the sudo flag and transaction state. A transaction is one id in a
 * TransactionHolder plus a stack of savepoint ids. startTransaction opens a transaction, or adds a
 * savepoint if one is already open. rollbackTransAction and endTransaction first undo or release
 * the newest savepoint, and only with no savepoints left roll back or commit the whole transaction
 * through the component's connection bus. Child and sudo contexts are shallow clones, so they
 * share these collections and the transaction state with their parent.
 */
package com.dravivo;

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

public class SessionContext implements ExtendedContext {
    /**
     * Holds unwrapped actions. The getters return copies, so callers cannot change this stack
     * through them.
     */
    private Stack<CoreAction<?>> actionStack;
    private IDravivoIdentifier currentIdentifier;
    private List<IDravivoIdentifier> contextObjects;
    private final ISession session;
    private final Collection<IFeedback> feedbackList;
    private final Map<String, DataValidationInfo> dataValidations;
    private final Map<String, Object> variables;
    /**
     * Keeping the id inside a holder lets shallow clones share one transaction, so a commit in a
     * child also clears the id seen by its parent.
     */
    private final TransactionHolder transactionHolder;
    /**
     * Savepoint ids with the innermost on top. It only gains entries while a transaction id is
     * set.
     */
    private final Stack<UUID> savepointStack;
    private boolean sudo;
    private final ConnectionBus connectionBus;
    private String executionId;
    private Thread executionThread;
    /**
     * Set once at construction from the system clock in milliseconds.
     */
    private final long requestStartTime;
    private ExecutionType executionType;

    class TransactionHolder {
        UUID transactionId;

        private TransactionHolder() {
        }

        @Override
        public String toString() {
            return this.transactionId != null ? this.transactionId.toString() : "No transaction";
        }
    }

    public SessionContext(ISession session) {
        this.actionStack = new Stack<>();
        this.executionId = null;
        this.requestStartTime = System.currentTimeMillis();
        this.contextObjects = Lists.newArrayList();
        // Feedback goes into a synchronized collection, and validations and variables into
        // concurrent maps, so several threads can write them.
        this.feedbackList = Collections.synchronizedCollection(new ArrayList<>());
        this.dataValidations = Maps.newConcurrentMap();
        this.variables = Maps.newConcurrentMap();
        this.transactionHolder = new TransactionHolder();
        this.savepointStack = new Stack<>();
        this.session = session;
        this.executionType = ExecutionType.UNKNOWN;
        // The session must supply a component, whose connection bus serves every transaction call
        // of this context.
        this.connectionBus = session.getComponent().connectionBus();
    }

    @Override
    public ExecutionType getExecutionType() {
        return this.executionType;
    }

    @Override
    public void setExecutionType(ExecutionType executionType) {
        this.executionType = executionType;
    }

    @Override
    @Deprecated
    public final List<CoreAction<?>> getActionList() {
        // Returns a copy of the stack viewed as a list, with the first pushed action first.
        return (List)this.actionStack.clone();
    }

    @Override
    public final Stack<CoreAction<?>> getActionStack() {
        return (Stack)this.actionStack.clone();
    }

    @Override
    public final String getContextLabel() {
        StringBuilder builder = new StringBuilder();

        for (CoreAction<?> action : this.actionStack) {
            // Each action adds one line, starting with the first pushed.
            builder.append(action.getMetaInfo().toString()).append("\n");
        }

        return builder.toString();
    }

    @Override
    public final void pushAction(CoreAction<?> action) {
        // The unwrapped action is stored, so the stack never holds the wrapper passed in.
        this.actionStack.push(action.getUnwrappedAction());
    }

    @Override
    public final void clearActionStack() {
        // Removes only the most recently pushed action and throws EmptyStackException on an empty
        // stack. resetExecution is the call that discards the whole stack.
        this.actionStack.pop();
    }

    @Override
    public void resetExecution() {
        // A new stack is assigned rather than the old one cleared, so clones that share the old
        // stack keep their entries.
        this.actionStack = new Stack<>();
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
        // 0 stands for no current identifier.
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
        return this.sudo;
    }

    @Override
    public ExtendedContext createChildContext() {
        // The child shares this context's session, collections and transaction state but gets its
        // own copy of the current identifier.
        ExtendedContext child = this.clone();
        child.setSudo(true);
        return child;
    }

    @Override
    public final void setContextObjects(List<IDravivoIdentifier> contextObjects) {
        // A null list, or a list containing null, is rejected. An accepted list is stored as
        // given.
        if (contextObjects == null) {
            throw new IllegalArgumentException("Context objects should not be null");
        } else if (contextObjects.contains((Object)null)) {
            throw new IllegalArgumentException("The list with context objects you try to add must not contain NULL values");
        } else {
            this.contextObjects = contextObjects;
        }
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
        return this.transactionHolder.transactionId;
    }

    @Override
    public boolean isInTransaction() {
        return this.transactionHolder.transactionId != null;
    }

    @Override
    public void startTransaction() {
        if (!this.isInTransaction()) {
            // The outermost level only gets a new id here, and no connection bus call is made
            // until commit or rollback. Trace: start sets id T; a second start adds and pushes
            // savepoint S1; end pops and removes S1; a further end commits T and clears the id.
            this.transactionHolder.transactionId = UUID.randomUUID();
        } else {
            // Nested transactions are realised as savepoints within the running transaction
            UUID savepointId = UUID.randomUUID();
            this.connectionBus.addSavepoint(this.transactionHolder.transactionId, savepointId);
            this.pushSavepoint(savepointId);
        }

    }

    @Override
    public void rollbackTransAction() {
        // Does nothing when no transaction is open.
        if (this.isInTransaction()) {
            if (this.savepointStack.size() > 0) {
                // A nested level rolls back only to its savepoint, and the outer transaction stays
                // open.
                this.connectionBus.rollbackSavepoint(this.transactionHolder.transactionId, this.popSavepoint());
            } else {
                this.connectionBus.rollbackTransaction(this.transactionHolder.transactionId);
                this.transactionHolder.transactionId = null;
            }

        }
    }

    @Override
    public void endTransaction() {
        if (this.isInTransaction()) {
            if (this.savepointStack.size() > 0) {
                UUID poped = this.popSavepoint();
                this.connectionBus.removeSavepoint(this.transactionHolder.transactionId, poped);
            } else {
                this.connectionBus.commitTransaction(this.transactionHolder.transactionId);
                // Clearing the id makes the next startTransaction begin a new transaction instead
                // of a savepoint.
                this.transactionHolder.transactionId = null;
            }

        }
    }

    private UUID popSavepoint() {
        return (UUID)this.savepointStack.pop();
    }

    private void pushSavepoint(UUID savepointId) {
        this.savepointStack.push(savepointId);
    }

    @Override
    public void addFeedback(IFeedback feedback) {
        // Feedback raised in a system session is dropped.
        if (!this.session.isSystemSession()) {
            this.feedbackList.add(feedback);
        }
    }

    @Override
    public Collection<IFeedback> getFeedbackList() {
        return this.feedbackList;
    }

    @Override
    public void addDataValidation(DataValidationInfo info) {
        // Validations are keyed by the object's guid, so all reports for one object share an
        // entry. For example, two reports for guid 42 with fields a and b end as one entry holding
        // both a and b.
        String key = String.valueOf(info.guid());
        DataValidationInfo dvi = (DataValidationInfo)this.dataValidations.putIfAbsent(key, info);
        if (dvi != null) {
            // Merge the error fields into the validation already recorded for this object
            for (Map.Entry<String, String> ef : info.errorFields().entrySet()) {
                dvi.addErrorField((String)ef.getKey(), (String)ef.getValue());
            }
        }

    }

    @Override
    public Collection<DataValidationInfo> getDataValidationList() {
        // This is a live view of the map's values, not a snapshot.
        return this.dataValidations.values();
    }

    @Override
    public ExtendedContext clone() {
        try {
            // super.clone copies every field by reference, and only the current identifier gets
            // its own copy below.
            SessionContext clone = (SessionContext)super.clone();
            if (clone.currentIdentifier != null) {
                clone.currentIdentifier = (IDravivoIdentifier)this.currentIdentifier.clone();
            }

            return clone;
        } catch (CloneNotSupportedException e) {
            throw new CoreRuntimeException("Failed to clone Context and/or the Context actionList", e);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equality use only the current identifier and the session, so the two stay
        // consistent.
        result = prime * result + (this.currentIdentifier == null ? 0 : this.currentIdentifier.hashCode());
        result = prime * result + (this.session == null ? 0 : this.session.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        } else if (!(other instanceof SessionContext)) {
            return false;
        } else {
            SessionContext otherObject = (SessionContext)other;
            if (this.currentIdentifier == null) {
                if (otherObject.currentIdentifier != null) {
                    return false;
                }
            } else if (!this.currentIdentifier.equals(otherObject.currentIdentifier)) {
                return false;
            }

            if (this.session == null) {
                return otherObject.session == null;
            } else {
                return this.session.equals(otherObject.session);
            }
        }
    }

    @Override
    public String toString() {
        // Only the session appears in the text.
        return "Context::[" + this.session + "]";
    }

    @Override
    public IContext getSudoContext() {
        // Each call returns a new clone with sudo set.
        return this.createChildContext();
    }
}

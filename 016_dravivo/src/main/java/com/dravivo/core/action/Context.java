package com.dravivo.core.action;

import com.dravivo.core.session.Session;
import com.dravivo.core.state.InternalState;
import com.dravivo.core.state.State;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.List;

/**
 * Runtime context that also tracks the action stack, transaction marks and state; clones share or
 * copy parts as the implementation decides.
 */
public interface Context extends IContext, Cloneable {

    @Override
    Context clone();
    void setCurrentIdentifier(IDravivoIdentifier currentIdentifier);
    void setContextObjects(List<IDravivoIdentifier> contextObjects);

    /** @return a readable string of the action stack, including action meta information, for debugging purposes. */
    String getActionStackMetaInfoAsString();

    /**
     * Calls are expected in matched push/pop pairs around each action's execution.
     */
    void pushOnStack(CoreAction<?> action);
    void popFromStack();

    /**
     * These forward the objects to the request scope so the transaction outcome can be tracked per
     * object.
     */
    void markAsCommitted(final List<IDravivoObject> objectList);
    void markAsDeleted(final List<IDravivoObject> objectList);
    void markAsRollbacked(final List<IDravivoObject> objectList);
    InternalState internalState();
    /**
     * Gives a copy meant to run on another thread, with its own empty action stack.
     */
    Context createAsyncActionClone();
    State state();
    @Override Session getSession();
    @Override Context createSudoClone();

    /**
     * Callback to be called when the transaction inside this context finished.
     */
    public interface AfterTransactionHandler {

        /**
         * Method will be called after the transaction finishes
         */
        void apply();

    }

}

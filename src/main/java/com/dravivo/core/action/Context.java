/*
 * Extends the shared context contract with core-only operations: action-stack push and pop,
 * internal state access, typed cloning, and an async clone used to hand work to another execution.
 */
package com.dravivo.core.action;

import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.state.InternalState;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.List;

public interface Context
        extends IContext, Cloneable {

    /**
     * Narrows the return type of Object.clone so callers get a Context without casting.
     */
    Context clone();

    @Override
    void setCurrentIdentifier(IDravivoIdentifier identifier);

    @Override
    void setContextObjects(List<IDravivoIdentifier> contextObjects);

    @Deprecated
    void resetActionStack();

    java.lang.String getActionStackMetaInfoAsString();

    void pushOnStack(CoreAction<?> action);

    void popFromStack();

    InternalState internalState();

    Context createAsyncActionClone();

}

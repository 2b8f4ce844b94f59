/*
 * Scala foreach callback that commitObject runs over the change list, passing each change to
 * ObjectCommitter.applyMemberChange with the flow context and scope. The same DataValidationInfo
 * goes to every call, so the results of all changes gather in one object, which commitObject
 * checks afterwards.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.modules.microflowengine.microflow.Scope;
import com.dravivo.systemwideinterfaces.core.IContext;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/*
 * Applies a member change to the object, collecting validation results in the given info.
 */
public final class ValidationApplier extends AbstractFunction1<MemberChange,BoxedUnit> implements Serializable {

    private final MemberChangeHandler handler;
    private final IContext context;
    private final Scope scope;
    private final DravivoObject object;
    private final DataValidationInfo info;

    /**
     * Note the parameter order: info comes before object.
     */
    public ValidationApplier(MemberChangeHandler handler, IContext context, Scope scope, DataValidationInfo info, DravivoObject object) {

        this.handler = handler;
        this.context = context;
        this.scope = scope;
        this.info = info;
        this.object = object;
    }

    @Override
    public final BoxedUnit apply(final MemberChange change) {
        applyChange(change);
        // Returns Unit because foreach expects a function that yields a value.
        return BoxedUnit.UNIT;
    }

    public final void applyChange(final MemberChange change) {
        ObjectCommitter.applyMemberChange(handler, context, scope, object, change, info);
    }
}

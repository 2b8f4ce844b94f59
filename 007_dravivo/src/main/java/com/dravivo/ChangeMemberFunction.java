/*
 * Function object that commitObject passes to foreach over a change set. It captures the
 * committer, context, variable scope, validation info and target object once. That way each
 * ChangeItem is applied to the same object, and every error lands in the one DataValidationInfo
 * that commitObject checks afterwards.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.modules.microflowengine.microflow.Scope;
import com.dravivo.systemwideinterfaces.core.IContext;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

public final class ChangeMemberFunction extends AbstractFunction1<ChangeItem, BoxedUnit> implements Serializable {
  public static final long serialVersionUID = 0L;
  private final ObjectCommitter committer;
  private final IContext context;
  private final Scope variableScope;
  private final DataValidationInfo info;
  private final DravivoObject object;
  public final void applyChange(ChangeItem item) {
    MemberChangeHelper.applyMemberChange(committer, context, variableScope, object, item, this.info);
  }

  @Override
  public final BoxedUnit apply(ChangeItem item) {
    applyChange(item);
    return BoxedUnit.UNIT;
  }
  
  public ChangeMemberFunction(ObjectCommitter committer, IContext context, Scope variableScope, DataValidationInfo info, DravivoObject object) {
    // Only the committer is checked for null; the context, scope, info and object are stored as
    // given.
    if (committer == null) {
      throw new NullPointerException();
    }
    this.committer = committer;
    this.context = context;
    this.variableScope = variableScope;
    this.info = info;
    this.object = object;
  }
}

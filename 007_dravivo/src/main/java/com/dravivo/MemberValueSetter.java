/*
 * Writes one (member name, value) pair back to the captured object with setValue, passing false as
 * the last argument. commitObject uses it to restore the snapshot taken by MemberValueReader when
 * validation reports errors.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.systemwideinterfaces.core.IContext;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

public final class MemberValueSetter extends AbstractFunction1<Tuple2<String, Object>, BoxedUnit> implements Serializable {
  public static final long serialVersionUID = 0L;
  private final IContext context;
  private final DravivoObject object;
  public final void writeMember(Tuple2<String, Object> tuple) {
    // A null tuple raises MatchError. commitObject first filters tuples through
    // NonNullTupleFilter, so that branch is not reached from there.
    if (tuple != null) {
      String memberName = (String) tuple._1();
      Object value = tuple._2();
      this.object.setValue(this.context, memberName, value, false);
    } else {
      throw new MatchError(tuple);
    }
  }

  @Override
  public final BoxedUnit apply(Tuple2<String, Object> tuple) {
    writeMember(tuple);
    return BoxedUnit.UNIT;
  }
  
  public MemberValueSetter(ObjectCommitter committer, IContext context, DravivoObject object) {
    this.context = context;
    this.object = object;
  }
}

/*
 * Pairs an item's member name with that member's current value on the captured object.
 * commitObject maps the change set with it before any change is applied, keeping a snapshot that
 * MemberValueSetter can write back if validation fails.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.systemwideinterfaces.core.IContext;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.Nothing$;

public final class MemberValueReader extends AbstractFunction1<ChangeItem, Tuple2<String, Nothing$>> implements Serializable {
  public static final long serialVersionUID = 0L;
  private final IContext context;
  private final DravivoObject object;
  public final Tuple2<String, Nothing$> readMember(ChangeItem item) {
    // The value is read with the context given at construction, which commitObject sets to the
    // sudo context.
    return new Tuple2(item.getMemberName(), this.object.getValue(this.context, item.getMemberName()));
  }

  @Override
  public final Tuple2<String, Nothing$> apply(ChangeItem item) {
    return readMember(item);
  }
  
  public MemberValueReader(ObjectCommitter committer, IContext context, DravivoObject object) {
    this.context = context;
    this.object = object;
  }
}

/*
 * Predicate for withFilter in commitObject's rollback that passes every non-null (name, value)
 * pair. A pair whose value is null still passes and is written back.
 */
package com.dravivo;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

public final class NonNullTupleFilter extends AbstractFunction1<Tuple2<String, Object>, Object> implements Serializable {
  public static final long serialVersionUID = 0L;
  public final boolean isPresent(Tuple2<String, Object> tuple) {
    return tuple != null;
  }

  @Override
  public final Object apply(Tuple2<String, Object> tuple) {
    return BoxesRunTime.boxToBoolean(isPresent(tuple));
  }
  
  public NonNullTupleFilter(ObjectCommitter committer) {}
}

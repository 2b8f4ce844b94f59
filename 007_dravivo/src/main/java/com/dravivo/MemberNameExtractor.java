/*
 * Maps a ChangeItem to its member name; commitObject collects these names into a Set to tell
 * validateObject which members changed.
 */
package com.dravivo;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

public final class MemberNameExtractor extends AbstractFunction1<ChangeItem, String> implements Serializable {
  public static final long serialVersionUID = 0L;
  public final String extractName(ChangeItem item) {
    return item.getMemberName();
  }

  @Override
  public final String apply(ChangeItem item) {
    return extractName(item);
  }
  
  public MemberNameExtractor(ObjectCommitter committer) {}
}

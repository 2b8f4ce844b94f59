/*
 * Scala function mapping a session to its user. Inside SessionStatisticsMapper it runs within an
 * Option chain, so it is only applied to a non-null session.
 */
package com.dravivo;

import com.dravivo.core.session.Session;
import com.dravivo.core.session.User;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

public final class SessionToUser extends AbstractFunction1<Session, User> implements Serializable {
  public static final long serialVersionUID = 0l;

  public final User toUser(final Session session) {
    return session.getUser();
  }

  @Override
  public final User apply(final Session v1) {
    return toUser(v1);
  }

  public SessionToUser(final SessionStatisticsMapper mapper) {
  }
}

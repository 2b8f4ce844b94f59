/*
 * Scala function mapping a user to its name. SessionStatisticsMapper applies it after
 * SessionToUser and casts the result to String.
 */
package com.dravivo;

import com.dravivo.core.session.User;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

public final class UserToName extends AbstractFunction1<User, String> implements Serializable {
  public static final long serialVersionUID = 0l;

  public final String toName(final User user) {
    return user.getName();
  }

  @Override
  public final String apply(final User v1) {
    return toName(v1);
  }

  public UserToName(final SessionStatisticsMapper mapper) {
  }
}

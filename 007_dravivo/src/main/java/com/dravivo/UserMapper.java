/*
 * Function in SessionStatisticsMapper's Option chain that maps a resolved UserSession to its User;
 * apply casts its argument to UserSession, so any other type fails with ClassCastException.
 */
package com.dravivo;

import com.dravivo.core.session.User;
import com.dravivo.core.session.UserSession;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

public final class UserMapper extends AbstractFunction1<UserSession, User> implements Serializable {
    public static final long serialVersionUID = 0L;

    public final User toUser(final UserSession session) {
        return session.getUser();
    }

    @Override
    public final Object apply(final Object value) {
        return this.toUser((UserSession)value);
    }

    public UserMapper(final SessionStatisticsMapper owner) {
    }
}

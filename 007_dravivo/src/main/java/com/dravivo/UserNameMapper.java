/*
 * Next step of that chain: maps a User to its name through getName(), and apply casts its argument
 * to User before delegating.
 */
package com.dravivo;

import com.dravivo.core.session.User;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

public final class UserNameMapper extends AbstractFunction1<User, String> implements Serializable {
    public static final long serialVersionUID = 0L;

    public final String toName(final User user) {
        return user.getName();
    }

    @Override
    public final Object apply(final Object value) {
        return this.toName((User)value);
    }

    public UserNameMapper(final SessionStatisticsMapper owner) {
    }
}

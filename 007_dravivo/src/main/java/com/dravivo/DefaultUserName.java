/*
 * Supplies the fallback user name "unknown" when SessionStatisticsMapper's lookup yields no
 * session; apply() returns unknownName().
 */
package com.dravivo;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

public final class DefaultUserName extends AbstractFunction0<String> implements Serializable {
    public static final long serialVersionUID = 0L;

    public final String unknownName() {
        return "unknown";
    }

    @Override
    public final String apply() {
        return this.unknownName();
    }

    public DefaultUserName(final SessionStatisticsMapper owner) {
    }
}

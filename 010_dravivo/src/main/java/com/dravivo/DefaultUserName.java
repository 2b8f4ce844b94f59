/*
 * Scala zero-argument function that returns "unknown". SessionStatisticsMapper passes it to
 * getOrElse as the fallback user name.
 */
package com.dravivo;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

public final class DefaultUserName extends AbstractFunction0<String> implements Serializable {
  public static final long serialVersionUID = 0l;

  public final String defaultName() {
    return "unknown";
  }

  @Override
  public final Object apply() {
    return defaultName();
  }

  public DefaultUserName(final SessionStatisticsMapper mapper) {
  }
}

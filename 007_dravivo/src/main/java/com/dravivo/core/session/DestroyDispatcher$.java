/*
 * Singleton companion for DestroyDispatcher that builds one from a session id and extracts that id
 * again for pattern matching. MODULE$ holds the instance made by the static initializer, and
 * readResolve returns it so deserialization yields that same instance.
 */
package com.dravivo.core.session;

import java.util.UUID;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

public final class DestroyDispatcher$ extends AbstractFunction1<UUID, DestroyDispatcher> implements Serializable {
  public static DestroyDispatcher$ MODULE$;

  static {
    new DestroyDispatcher$();
  }

  private DestroyDispatcher$() {
    MODULE$ = this;
  }

  public final String toString() {
    return "DestroyDispatcher";
  }
  
  public DestroyDispatcher apply(UUID sessionId) {
    return new DestroyDispatcher(sessionId);
  }

  public Option<UUID> unapply(DestroyDispatcher dispatcher) {
    // A null dispatcher yields None rather than throwing.
    return (dispatcher == null) ? (Option)None$.MODULE$ : (Option)new Some<UUID>(dispatcher.sessionId());
  }

  private Object readResolve() {
    return MODULE$;
  }
}

/*
 * Singleton message value with no fields, reached through MODULE$ and kept unique across
 * deserialization by readResolve. It reports itself as a product of arity zero, so productElement
 * throws for every index. It accepts as equal only instances of its own class.
 */
package com.dravivo.core.session;

import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.collection.Iterator;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;

public final class GarbageCollectDone$ implements Product, Serializable {
  public static GarbageCollectDone$ MODULE$;

  static {
    new GarbageCollectDone$();
  }

  private GarbageCollectDone$() {
    MODULE$ = this;
    Product$class.$init$(this);
  }

  public String productPrefix() {
    return "GarbageCollectDone";
  }

  public int productArity() {
    return 0;
  }

  public Object productElement(int index) {
    // The exception message is the offending index as text.
    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
  }

  public Iterator<Object> productIterator() {
    return ScalaRunTime$.MODULE$.typedProductIterator(this);
  }

  public boolean canEqual(Object other) {
    return other instanceof GarbageCollectDone$;
  }

  public int hashCode() {
    // The hash code is a fixed constant, identical on every call.
    return 1417055351;
  }

  public String toString() {
    return "GarbageCollectDone";
  }

  private Object readResolve() {
    return MODULE$;
  }
}

/*
 * Field-less singleton CustomReturnType value shaped like a Scala case object. Class loading runs
 * the private constructor once through the static block, publishing the instance as MODULE$.
 */
package com.dravivo.modules.microflowengine.microflow;

import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.collection.Iterator;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;

public final class Error_Rollbacked$ extends CustomReturnType implements Product, Serializable {
   public static Error_Rollbacked$ MODULE$;

   static {
      new Error_Rollbacked$();
   }

   public final Error_Rollbacked$ instance() {
      return this;
   }

   public String productPrefix() {
      return "Error_Rollbacked";
   }

   public int productArity() {
      return 0;
   }

   public Object productElement(final int index) {
      throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
   }

   public Iterator<Object> productIterator() {
      return ScalaRunTime$.MODULE$.typedProductIterator(this);
   }

   /**
    * Any instance of this type qualifies. Because there is only one instance, this amounts to an
    * identity check.
    */
   public boolean canEqual(final Object other) {
      return other instanceof Error_Rollbacked$;
   }

   public int hashCode() {
      return -676957862;
   }

   public String toString() {
      return "Error_Rollbacked";
   }

   /**
    * Keeps the singleton intact across Java serialization by substituting MODULE$ for the
    * deserialized copy.
    */
   private Object readResolve() {
      return MODULE$;
   }

   private Error_Rollbacked$() {
	MODULE$ = this;
	Product$class.$init$(this);
   }
}

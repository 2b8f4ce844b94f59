/*
 * Singleton CustomReturnType value with no fields, shaped like a Scala case object. The static
 * block creates the only instance, which registers itself in MODULE$, and equality rests on the
 * type alone.
 */
package com.dravivo.modules.microflowengine.microflow;

import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.collection.Iterator;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;

public final class Error_NotRollbacked$ extends CustomReturnType implements Product, Serializable {
   public static Error_NotRollbacked$ MODULE$;

   static {
      new Error_NotRollbacked$();
   }

   public final Error_NotRollbacked$ instance() {
      return this;
   }

   public String productPrefix() {
      return "Error_NotRollbacked";
   }

   public int productArity() {
      return 0;
   }

   /**
    * Arity is zero, so every index is out of range. For example, index 0 throws with message "0".
    */
   public Object productElement(final int index) {
      throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
   }

   public Iterator<Object> productIterator() {
      return ScalaRunTime$.MODULE$.typedProductIterator(this);
   }

   public boolean canEqual(final Object other) {
      return other instanceof Error_NotRollbacked$;
   }

   /**
    * Fixed constant, consistent with equality that depends only on the type.
    */
   public int hashCode() {
      return 1517333375;
   }

   public String toString() {
      return "Error_NotRollbacked";
   }

   private Object readResolve() {
      return MODULE$;
   }

   private Error_NotRollbacked$() {
	MODULE$ = this;
	Product$class.$init$(this);
   }
}

/*
 * Defines a singleton CustomReturnType value with no fields, shaped like a Scala case object.
 * Loading the class runs the static block, whose constructor stores the one instance in MODULE$.
 * The Product methods then report a name and zero elements.
 */
package com.dravivo.modules.microflowengine.microflow;

import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.collection.Iterator;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;

public final class Error_CustomRollbacked$ extends CustomReturnType implements Product, Serializable {
   /**
    * The constructor sets this during class initialization, so it is non-null after the class
    * loads.
    */
   public static Error_CustomRollbacked$ MODULE$;

   static {
      new Error_CustomRollbacked$();
   }

   public final Error_CustomRollbacked$ instance() {
      return this;
   }

   public String productPrefix() {
      return "Error_CustomRollbacked";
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

   public boolean canEqual(final Object other) {
      return other instanceof Error_CustomRollbacked$;
   }

   public int hashCode() {
      return 1661551211;
   }

   public String toString() {
      return "Error_CustomRollbacked";
   }

   /**
    * Deserialization yields the shared MODULE$ rather than a fresh object, so reference comparison
    * against MODULE$ still holds.
    */
   private Object readResolve() {
      return MODULE$;
   }

   private Error_CustomRollbacked$() {
	MODULE$ = this;
	Product$class.$init$(this);
   }
}

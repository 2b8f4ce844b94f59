/*
 * Calls the given function on the given value and returns Unit.
 */
package com.dravivo

object FunctionApplier {
  def applyFunction[T](o: T, function: T => Unit): Unit = {
    function(o)
  }
}

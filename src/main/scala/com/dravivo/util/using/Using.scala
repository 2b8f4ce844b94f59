package com.dravivo.util.using

object Using {

  /**
    * resource control-flow like try-finally, closing the resource (when not null) after f has run.
    *
    * @param resource an AutoCloseable resource, or any object that has close(): Unit method
    * @param f        a function that uses the resource, returns something not necessarily related to resource itself.
    * @tparam A type with a close():Unit method
    * @tparam B type that is the result of function f that uses resource of type A
    * @return result of type B
    */
  def using[A <: { def close(): Unit }, B](resource: A)(f: A => B): B =
    try {
      f(resource)
    } finally {
      // The null check keeps finally from throwing NullPointerException, though f still receives
      // null. An exception from close replaces one thrown by f.
      if (resource != null) resource.close()
    }

}

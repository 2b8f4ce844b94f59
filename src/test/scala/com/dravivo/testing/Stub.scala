package com.dravivo.testing

import java.lang.reflect.{InvocationHandler, Method, Proxy}

import scala.reflect.ClassTag

/**
 * A stand-in for one of the program's interfaces whose real implementation needs the database
 * (contexts, sessions, components, the core). It answers the calls named in `answers`
 * (by method name, with the call's arguments) and fails loudly on any other call, so a test
 * shows exactly what the code under test asks of it. Default interface methods run their own code.
 */
object Stub {
  def apply[T](answers: PartialFunction[(String, Seq[AnyRef]), Any])(implicit tag: ClassTag[T]): T = {
    val iface = tag.runtimeClass
    Proxy.newProxyInstance(getClass.getClassLoader, Array(iface), new InvocationHandler {
      def invoke(proxy: AnyRef, m: Method, args: Array[AnyRef]): AnyRef = {
        val call = (m.getName, if (args == null) Seq.empty[AnyRef] else args.toSeq)
        if (answers.isDefinedAt(call)) answers(call).asInstanceOf[AnyRef]
        else m.getName match {
          case "toString" => "Stub[" + iface.getSimpleName + "]"
          case "hashCode" => Int.box(System.identityHashCode(proxy))
          case "equals" => Boolean.box(proxy eq args(0))
          case _ if m.isDefault => InvocationHandler.invokeDefault(proxy, m, args: _*)
          case name => throw new UnsupportedOperationException(iface.getSimpleName + "." + name + " is not stubbed")
        }
      }
    }).asInstanceOf[T]
  }
}

package com.dravivo.modelstorage

import akka.actor.Actor
import akka.actor.actorRef2Scala

case class RegisterClasses(classes: Map[String, Class[_ <: ModelElement]])
case class GetClassInfo(qualifiedName: String)
case class GetClassInfoResponse(classInfo: Option[ClassInfo])

class Registrator extends Actor {

  def receive = {
    // Registration stops at the first rejected entry, which throws, so entries before it stay
    // registered and the rest of the batch is skipped.
    case RegisterClasses(classes) => classes.foreach { case (k, v) => doRegisterClass(k, v) }
    case GetClassInfo(qualifiedName) => sender ! GetClassInfoResponse(doGetClassInfo(qualifiedName))
    case m => println(s"Received unkown message '$m' in the ModelClassRegistry.")
  }

  def doRegisterClass(qualifiedName: String, clazz: Class[_ <: ModelElement]): Unit = {
    //check contract
    require(qualifiedName != null, "qualifiedName should not be null.")
    require(clazz != null, "clazz should not be null.")
    require(!classes.contains(qualifiedName), s"ModelClassRegistry already contains an entry with qualified name '$qualifiedName'.")
    val classInfo = new ClassInfo(clazz)
    // A second name for an equal ClassInfo is rejected, so each class maps to one name.
    require(!classes.values.toSet.contains(classInfo), s"ModelClassRegistry already contains an entry with class '${clazz.getName}'.")
    //put classinfo in map
    classes += (qualifiedName -> classInfo)
  }

  def doGetClassInfo(qualifiedName: String): Option[ClassInfo] = {
    require(qualifiedName != null, "qualifiedName should not be null.")
    classes.get(qualifiedName)
  }

  /**
   * This state changes only inside receive, one message at a time.
   */
  var classes = Map.empty[String, ClassInfo]

}

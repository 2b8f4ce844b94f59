package com.dravivo.modelstorage

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.actor.actorRef2Scala
import akka.pattern.ask
import akka.util.Timeout

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

case class RegisterClasses(classes: Map[String, Class[_ <: ModelElement]])
case class GetClassInfo(qualifiedName: String)
case class GetClassInfoResponse(classInfo: Option[ClassInfo])

class Registrator extends Actor {

  def receive = {
    // Registration stops at the first rejected entry, which throws, so entries before it stay
    // registered and the rest of the batch is skipped.
    case RegisterClasses(classes) =>
      try classes.foreach { case (k, v) => doRegisterClass(k, v) }
      catch { case e: IllegalArgumentException => println(s"Rejected registration in the ModelClassRegistry: ${e.getMessage}") }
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

/**
 * The classes of the model elements by their qualified model type name (e.g. "DomainModels$Entity"),
 * which the model reader needs to build the model. The plug-ins register their classes, which may
 * come after the model reader asked for them: it then waits for new classes.
 */
class ModelClassRegistry(actorSystem: ActorSystem) {

  private val registrator: ActorRef = actorSystem.actorOf(Props[Registrator])

  private implicit val timeout: Timeout = Timeout(10.seconds)

  private val WaitForNewClassesMillis = 10000L

  /**
   * Counts the registrations; guarded by arrivals.
   */
  private var registrations = 0L
  private val arrivals = new Object

  /**
   * For each thread, the registrations counted before its last lookup: a class it did not find
   * can only come with a later registration.
   */
  private val registrationsAtLookup = new ThreadLocal[java.lang.Long] {
    override def initialValue(): java.lang.Long = 0L
  }

  def registerClasses(classes: java.util.Map[String, Class[_ <: ModelElement]]): Unit = {
    registrator ! RegisterClasses(classes.asScala.toMap)
    arrivals.synchronized {
      registrations += 1
      arrivals.notifyAll()
    }
  }

  /**
   * The class info registered for the qualified name, or null.
   */
  def getClassInfo(qualifiedName: String): ClassInfo = {
    registrationsAtLookup.set(arrivals.synchronized(registrations))
    val response = Await.result(registrator ? GetClassInfo(qualifiedName), timeout.duration)
    response.asInstanceOf[GetClassInfoResponse].classInfo.orNull
  }

  /**
   * Waits up to ten seconds for classes registered after this thread's last lookup; returns
   * whether any came.
   */
  def waitForNewModelClasses(): Boolean = arrivals.synchronized {
    val seen: Long = registrationsAtLookup.get
    val deadline = System.currentTimeMillis + WaitForNewClassesMillis
    var remaining = WaitForNewClassesMillis
    while (registrations == seen && remaining > 0) {
      arrivals.wait(remaining)
      remaining = deadline - System.currentTimeMillis
    }
    registrations != seen
  }
}

package com.dravivo.core.session

import java.lang.ref.ReferenceQueue
import java.util.concurrent.ConcurrentHashMap

import com.dravivo.core.component.LocalComponent
import com.dravivo.core.impl.MxRuntimeImpl
import com.dravivo.core.log.LogManagerConstants.CORE
import com.dravivo.systemwideinterfaces.core.{IDravivoObject, ISession}

/**
  * Factory that creates new sessions and corresponding phantom references. As soon as the created session
  * is unreachable (and the object is being collected by the GC) the corresponding phantom reference will be
  * (indirectly) put in the [[referenceQueue]] and picked up by [[referenceThread]] which will do the appropriate clean
  * up. The map [[phantomReferences]] is used to keep the phantom references reachable and therefore prevent them
  * from being collected themselves.
  */
object SessionFactory extends ISessionFactory {

  /**
    * Hashmap to ensure the phantom references themselves are also strongly reachable
    */
  val phantomReferences: ConcurrentHashMap[SessionPhantomReference, Boolean] = new ConcurrentHashMap
  /**
    * Reference queue on which unreachable sessions will be published
    */
  val referenceQueue = new ReferenceQueue[ISession]()

  /**
   * Runs for the life of the JVM. referenceQueue.remove blocks until the collector enqueues a
   * reference, so the loop waits rather than spins.
   */
  val referenceThread = new Thread {
    override def run(): Unit = {
      while (true) {
        var ref: SessionPhantomReference = null
        try {
          // The cast holds for every reference this object creates, since createPhantomReference
          // only registers SessionPhantomReference instances on this queue.
          ref = referenceQueue.remove.asInstanceOf[SessionPhantomReference]
          ref.cleanup
        }
        catch {
          // Catching here keeps the thread alive, so one failing session cleanup does not stop
          // cleanup of all later sessions.
          case e: Exception =>
            MxRuntimeImpl.getInstance.getMainComponent.core.getLogger(CORE).error("An error occurred during destroying session.", e)
        }
        finally {
          try {
            // Remove the phantom reference from the hashmap so that it can be collected by the GC as well.
            phantomReferences.remove(ref, true)
          }
          catch {
            case e: Exception =>
            // Log any failure and continue with the next reference.
            MxRuntimeImpl.getInstance.getMainComponent.core.getLogger(CORE).error("An error occurred during removing the phantom reference.", e)
          }
        }
      }
    }
  }

  // Must come before start, because setDaemon on a started thread throws
  // IllegalThreadStateException. As a daemon, the endless loop does not keep the JVM from exiting.
  referenceThread.setDaemon(true)
  referenceThread.start

  /**
    * Creates a [[Session]]
    * 
    * @param   sessionType       Type of session to create
    * @param   component         Component of the new Session
    * @param   user              Optional session user
    * @param   sessionObject     Optional session object
    * @return  New session instance
    */
  def apply(sessionType: SessionType.Value, component: LocalComponent, user: User = null, sessionObject: IDravivoObject = null): Session = {
    // A persistent session with no user is restored from an existing sessionObject. With a user, a
    // new session object is created and committed.
    val session = sessionType match {
      case SessionType.UserSession => new UserSession(component, user)
      case SessionType.SystemSession => new SystemSession(component)
      case SessionType.PersistentSession => if (user == null) new PersistentSession(component, sessionObject) else new PersistentSession(component, user)
    }
    // Every session created through apply is registered, so its destroyer runs once the session
    // becomes unreachable.
    createPhantomReference(session, component)
    session
  }

  /**
    * Creates a phantom reference for a newly created session. The hashmap [[phantomReferences]] is used to keep the
    * reference itself also reachable and therefore prevent it from being collected.
    * 
    * @param   session   Session to create phantom reference for
    * @param   component Component of the session object
    * @return            New phantom reference instance
    */
  def createPhantomReference(session: ISession, component: LocalComponent): SessionPhantomReference = {
    // The destroyer and logger are passed separately because get() on a phantom reference always
    // returns null. The session itself cannot be reached once it is enqueued.
    val ref = new SessionPhantomReference(session, session.getSessionDestroyer, component.core.getLogger(CORE), referenceQueue)
    // Without this entry the reference itself could be collected before being enqueued, and the
    // session would never be cleaned up.
    phantomReferences.put(ref, true)
    ref
  }

  /**
    * @inheritdoc
    */
  override def createUserSession(component: LocalComponent, user: User): UserSession =
    // The casts in these helpers hold because apply builds exactly the class that matches the
    // requested SessionType.
    apply(SessionType.UserSession, component, user).asInstanceOf[UserSession]

  /**
    * @inheritdoc
    */
  override def createPersistentSession(component: LocalComponent, user: User): PersistentSession =
    apply(SessionType.PersistentSession, component, user).asInstanceOf[PersistentSession]

  /**
    * Creates a new persistent session instance
    *
    * @param   component     Component of the new persistent session
    * @param   sessionObject Session dravivo object
    * @return  New persistent session
    */
  def createPersistentSession(component: LocalComponent, sessionObject: IDravivoObject): PersistentSession =
    apply(SessionType.PersistentSession, component, sessionObject = sessionObject).asInstanceOf[PersistentSession]

  /**
    * Creates a new system session
    *
    * @param   component Component of the new system session
    * @return  New system session
    */
  def createSystemSession(component: LocalComponent): SystemSession =
    apply(SessionType.SystemSession, component).asInstanceOf[SystemSession]
}

/**
  * Session factory interface specifying methods needed to be implemented when creating a new session factory.
  */
trait ISessionFactory {

  /**
    * Creates a new user session
    *
    * @param   component Component of the new user session
    * @param   user      User to create session for
    * @return  New User session
    */
  def createUserSession(component: LocalComponent, user: User): UserSession

  /**
    * Creates a new persistent session
    *
    * @param   component Component of the new persistent session
    * @param   user      User to create session for
    * @return  New persistent session
    */
  def createPersistentSession(component: LocalComponent, user: User): PersistentSession
}

/**
  * Enum to specify type of session to create.
  */
object SessionType extends Enumeration {

  // User session type
  val UserSession,
  // Persistent session type
  PersistentSession,
  // System session type
  SystemSession = Value
}

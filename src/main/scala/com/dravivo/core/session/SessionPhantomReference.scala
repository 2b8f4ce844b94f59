package com.dravivo.core.session

import java.lang.ref.{PhantomReference, ReferenceQueue}
import java.util.{Set => JSet}

import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, ISession}

/**
  * Phantom reference to a session. When the session has been collected by the GC this reference is put on the
  * reference queue, after which [[cleanup()]] destroys the session via its [[SessionDestroyer]].
  */
class SessionPhantomReference protected[session] (session:ISession, sessionDestroyer: SessionDestroyer,
                                                  logger:ILogNode, queue:ReferenceQueue[ISession]) extends PhantomReference[ISession](session, queue) {

  /**
    * Does the session cleanup, note that this is a common procedure for system and normal sessions
    */
  def cleanup(): Unit = {
    // The trace check avoids building log strings when tracing is off.
    if (logger.isTraceEnabled) {
      if (sessionDestroyer.isSystemSession) {
        logger.trace("Removing system session '" + sessionDestroyer.sessionId + "'")
      } else {
        logger.trace("Removing session for user '" + sessionDestroyer.getUserName + "'")
      }
    }
    // Cleanup goes through the destroyer because the session object is already unreachable by the
    // time this runs.
    sessionDestroyer.destroy()
  }

  /**
    * @return the UUID of the session
    */
  def sessionId: java.util.UUID = {
    // These accessors read from the destroyer, so they keep working after the session has been
    // collected.
    sessionDestroyer.sessionId
  }

  /**
    * @return The client roots of the session
    */
  def clientRoots: JSet[IDravivoIdentifier] = {
    sessionDestroyer.getClientRoots
  }

  /**
    * @return The java action roots of the session
    */
  def javaActionRoots: JSet[IDravivoIdentifier] = {
    sessionDestroyer.getJavaActionRoots
  }

  /**
    * @return Whether the session is destroyed
    */
  def isDestroyed: Boolean = sessionDestroyer.isDestroyed
}

package com.dravivo.core.session

import java.util.UUID

import com.dravivo.core.component.LocalComponent
import com.dravivo.systemwideinterfaces.SystemModuleConstants.{SESSION_CSRFTOKEN, SESSION_SESSIONID, SESSION_USER}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

/**
  * Persistent session extends [[UserSession]] which extends [[Session]]. This authenticated session is made persistent
  * by storing the session object on which it is based in the database.
  *
  * @param   component Component that owns the session
  */
class PersistentSession protected (component: LocalComponent, sessionId: UUID, csrfToken: String) extends UserSession(component, sessionId, csrfToken) {

  /**
    * Creates a new PersistentSession by retrieving user for this session from sessionObject
    *
    * @param component Component of the new persistent session
    * @param sessionObject Session dravivo object
    * @param systemSudoContext Sudo Context to be used in core methods
    */
  private def this(component: LocalComponent, sessionObject: IDravivoObject, systemSudoContext: IContext) = {
    // Restores the id and CSRF token stored on the session object. A missing or malformed id makes
    // UUID.fromString throw.
    this(component,
      UUID.fromString(sessionObject.getValue(systemSudoContext, SESSION_SESSIONID).asInstanceOf[String]),
      sessionObject.getValue(systemSudoContext, SESSION_CSRFTOKEN).asInstanceOf[String])
    // Here the existing session object is reused, unlike the user constructor, which creates a new
    // one.
    this.sessionObject = sessionObject
    val userId = sessionObject.getValue(systemSudoContext, SESSION_USER).asInstanceOf[IDravivoIdentifier]
    // The user is looked up by the stored id. initUser then retrieves it again and sets the user
    // name and time zone.
    this.user = new User(component, systemSudoContext, core.retrieveId(systemSudoContext, userId))
    initUser(component, user)
  }

  /**
    * Constructor with default system sudo context
    *
    * @param component Component of the new persistent session
    * @param sessionObject Session dravivo object
    */
  private[session] def this(component: LocalComponent, sessionObject: IDravivoObject) {
    // A system context is used for the reads because the session has no user yet.
    this(component, sessionObject, component.createSystemContext())
  }

  /**
    * Constructor for new persistent session, with sudo context returned by initUser
    *
    * @param component Component of the new persistent session
    * @param user User to create session for
    */
  private[session] def this(component: LocalComponent, user: User) {
    this(component, UUID.randomUUID(), UUID.randomUUID.toString)
    val sudoContext = initUser(component, user)
    createSessionObject(sudoContext)
    // Committed right away so the session is stored. The UserSession constructor only instantiates
    // the object.
    core.commit(sudoContext, sessionObject)
  }

  /**
    * @inheritdoc Commits session to storage after associating to user
    */
  override private[session] def associateWithUser(user: User): Unit = {
    super.associateWithUser(user)
    // Runs after super has written the new SESSION_USER, so the commit stores the new association.
    core.commit(createSudoContext(), sessionObject)
  }

  /**
    *
    * @inheritdoc Delete session from storage
    */
  override protected def deleteFromStorage(sudoContext: IContext, queryTimeout: Int): Unit = {
    super.deleteFromStorage(sudoContext, queryTimeout)
    core.delete(sudoContext, queryTimeout, sessionObject)
  }

  /**
    * @inheritdoc Also keeps the session object alive through the session manager
    */
  override def keepAlive(): Unit = {
    super.keepAlive()
    // The session manager is also told, by session id, to keep the stored object alive.
    component.sessionManager.keepAlive(sessionId, sessionObject)
  }
}

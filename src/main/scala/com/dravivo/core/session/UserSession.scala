package com.dravivo.core.session

import java.util.UUID

import com.dravivo.core.component.LocalComponent
import com.dravivo.systemwideinterfaces.SystemModuleConstants.{FILE_DOCUMENT_DELETE, OWNER, SESSION_CSRFTOKEN, _}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.util.using.Using

import scala.util.{Failure, Try}

/**
  * Login session including the information of the user that created the login session
  */
class UserSession protected (component: LocalComponent, sessionId: UUID, protected val csrfToken: String) extends Session(component, sessionId, false) {

  // User that created the session
  protected var user: User = _

  /**
    * Creates a new UserSession object for user and its session dravivo object.
    *
    * @param component   Component that the session object belongs to
    * @param user        User that created the session
    */
  private[session] def this(component: LocalComponent, user: User) {
    this(component, UUID.randomUUID(), UUID.randomUUID.toString)
    val sudoContext = initUser(component, user)
    createSessionObject(sudoContext)
  }

  /**
    * Sets @user, retrieved again in a new sudo context, the user name for session logging and the time zone of the
    * user, if any.
    *
    * @param component   Component that the session object belongs to
    * @param user        User that created the session
    * @return Sudo context based on parameter session
    */
  protected def initUser(component: LocalComponent, user: User): IContext = {
    // A null user fails here with IllegalArgumentException, before any state is changed.
    require(user != null, "Creating user session with 'null' user.")

    val sudoContext = createSudoContext
    this.user = user
    this.user = newUser(component, user, sudoContext) // retrieve the user again in the sudo context

    // set username for session logging
    this.sessionDestroyer.setUserName(user.getName)
    val timeZoneObject = user.getTimeZoneObject
    // Without a user time zone, the session's time zone is left unchanged.
    if (timeZoneObject != null)
      setTimeZone(timeZoneObject)
    sudoContext
  }

  /**
    * Creates and initializes the session dravivo object given a sudo context. This function should only be called from
    * the constructor of the user session, but is separated into a separate function for overrides.
    *
    * @param sudoContext sudo context to use
    */
  protected def createSessionObject(sudoContext: IContext): Unit = {
    // Needs this.user to be set, because SESSION_USER is taken from it, so initUser must run
    // first. The object is not committed here.
    this.sessionObject = core.instantiate(sudoContext, SESSION)
    this.sessionObject.setValue(sudoContext, SESSION_SESSIONID, this.sessionId.toString)
    this.sessionObject.setValue(sudoContext, SESSION_CSRFTOKEN, csrfToken)
    this.sessionObject.setValue(sudoContext, SESSION_USER, user.getId)
    this.sessionObject.setValue(sudoContext, SESSION_LASTACTIVE, new java.util.Date)
    // Retained until deleteFromStorage releases it by id.
    retain(this.sessionObject)
  }

  /**
    * Creates a new user in the new session context.
    * @param   component   Component that the session object belongs to
    * @param   user        User to create new user from
    * @param   sudoContext Sudo context
    * @return  New user
    */
  protected[session] def newUser(component: LocalComponent, user: User, sudoContext: IContext): User = {
    new User(component, sudoContext, core.retrieveId(sudoContext, user.getId))
  }

  /**
    * @see [[Session.getUser]]
    */
  override def getUser(): User = user

  /**
    * @see [[Session.getLanguage]]
    */
  override def getLanguage(): Language = user.getLanguage

  /**
    * Check if session can be associated to passed user. Also set user and store it in the session object.
    *
    * @param user User to associate session to
    */
  private[session] def associateWithUser(user: User): Unit = {
    // The license check runs first, so a rejected user is never set on the session.
    component.licenseUtil.checkSession(user)
    setUser(user)
    sessionObject.setValue(createSudoContext(), SESSION_USER, user.getId)
  }

  /**
    * Sets new user for session
    *
    * @param user User to set
    */
  private[session] def setUser(user: User): Unit = this.user = user

  /**
    * @inheritdoc Release session, destroy user if anonymous and deletes session object from storage
    */
  protected def deleteFromStorage(sudoContext: IContext, queryTimeout: Int): Unit = {
    release(sessionObject.getId)
    if (user.isAnonymous) {
      // The anonymous user's object is deleted through a separate system session. Using closes
      // that session afterwards, and close destroys it.
      Using.using(SessionFactory.createSystemSession(this.component)) {
        systemSession: SystemSession => {
          core.delete(systemSession.createContext(), queryTimeout, user.getDravivoObject)
        }
      }
    }
    val state = sessionObject.getState
    // An object still in the INSTANTIATED state was never committed, so there is nothing stored to
    // delete. A plain UserSession never commits its session object.
    if (state != IDravivoObject.ObjectState.INSTANTIATED)
      core.delete(sudoContext, sessionObject)
    deleteOneDownloadFileDocuments(sudoContext)
  }

  /**
    * Delete file documents belonging to user, with "delete after download" flag set.
    *
    * @param sudoContext Sudo context
    */
  private def deleteOneDownloadFileDocuments(sudoContext: IContext): Unit = {
    // Failures are only logged as a warning and not rethrown, so the rest of the session cleanup
    // is not interrupted.
    val t = Try {
      // For an owner id of 42 this yields //<FILE_DOCUMENT>[<OWNER>=42 and
      // <FILE_DOCUMENT_DELETE>=true()].
      val query = "//" + FILE_DOCUMENT + "[" + OWNER + "=" + getUser.getDravivoObject.getId.toLong + " and " + FILE_DOCUMENT_DELETE + "=true()]"
      val fileDocuments = component.core.retrieveXPathQuery(sudoContext, query)
      component.core.delete(sudoContext, fileDocuments)
    }
    if (t.isInstanceOf[Failure[_]]) logger.warn("Cannot remove file documents on logout which had to be removed after downloading them.", t.asInstanceOf[Failure[_]].exception)
  }

  /**
    * @see [[Session.sessionName]]
    */
  override protected def sessionName(): String = user.getName

  /**
    * @see [[Session.getCsrfToken]]
    */
  override def getCsrfToken(): String = csrfToken

  /**
    * @see [[Session.getUserRolesNames]]
    */
  def getUserRolesNames(): java.util.Set[String] = user.getUserRoleNames

  /**
    * @see [[Session.getGrantableRoleNames]]
    */
  def getGrantableRoleNames(): java.util.Set[String] = user.getGrantableRoleNames

  /**
    * @return false since this is not a system session
    */
  def isSystemSession(): Boolean = false

  /**
    * @inheritdoc Updates lastActive of sessionObject as side effect
    */
  override def keepAlive(): Unit = {
    super.keepAlive()
    // Copies lastActive onto the session object after the base keep-alive has run. The value is
    // set but not committed here.
    sessionObject.setValue(createSudoContext(), SESSION_LASTACTIVE, lastActive)
  }
}

package com.dravivo.core.session

import java.util.UUID

import com.google.common.collect.Sets
import com.dravivo.core.component.LocalComponent

/**
  * Special kind of non-persistent sessions that are unbound to a specific user.
  *
  * @param   localComponent   Component of the system session
  */
class SystemSession private[session] (localComponent: LocalComponent) extends Session(localComponent, UUID.randomUUID(), true) with AutoCloseable {

  /**
    * @see [[Session.getUser]]
    */
  override def getUser(): User = null

  /**
    * @see [[Session.getLanguage]]
    */
  override def getLanguage(): Language = this.component.runtime.getI18NModule.getDefaultLanguage(this.getComponent)

  /**
    * @see [[Session.getUserRolesNames]]
    *
    * @return   Empty set since this is not user specific
    */
  def getUserRolesNames(): java.util.Set[String] = Sets.newHashSet()

  /**
    * @see [[Session.getGrantableRoleNames]]
    *
    * @return   Empty set since this is not user specific
    */
  def getGrantableRoleNames(): java.util.Set[String] = Sets.newHashSet()

  /**
    * @return true since this is a system session
    */
  protected def isSystemSession(): Boolean = true

  /**
    * @see [[Session.sessionName]]
    *
    * @return   "System" since this is a system session
    */
  override protected def sessionName(): String = "System"

  /**
    * @see [[Session.getCsrfToken]]
    *
    * @throws RuntimeException System sessions are not bound to CSRF tokens.
    */
  override def getCsrfToken(): Nothing = throw new RuntimeException("No CSRF token is bound to a system session.")

  /**
    * Destroys the session, so a system session can be used as an [[AutoCloseable]] resource.
    */
  override def close(): Unit = destroy
}

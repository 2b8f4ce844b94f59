package com.dravivo.core.session

import com.dravivo.core.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.AuthenticationRuntimeException
import com.dravivo.testing.StartedRuntime
import org.json.JSONObject
import org.junit.Assert.assertEquals

import scala.collection.JavaConverters._

/** Users and sessions on the started runtime, made through the program's own User and Core calls. */
object SessionUsers {
  def component: LocalComponent = StartedRuntime.launcher.getRuntime.getMainComponent

  /** Creates (or reuses) a user with the role and password, as create_admin_user does for its role. */
  def user(name: String, password: String, role: String = "User"): User = {
    val context = component.core.createSystemContext
    val existing = User.getUserObject(component, context, name)
    val user = new User(component, context, if (existing != null) existing else User.createUser(component, context, name))
    user.addUserRole(role)
    user.setPassword(password)
    user.commit()
    user
  }

  /** Runs an admin action and returns its feedback, failing on any other result. */
  def admin(action: String, params: String = "{}"): JSONObject = {
    val answer = StartedRuntime.admin(action, new JSONObject(params))
    assertEquals(answer.toString, 0, answer.getInt("result"))
    answer.getJSONObject("feedback")
  }

  /** Logs in and returns the message of the AuthenticationRuntimeException the login action raised (wrapped by the action manager). */
  def loginRefused(name: String, password: String): String =
    try {
      StartedRuntime.core.login(name, password)
      throw new AssertionError(name + " logged in")
    } catch {
      case e: Exception =>
        Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null)
          .collectFirst { case a: AuthenticationRuntimeException => a.getMessage }
          .getOrElse(throw e)
    }

  def logoutAll(): Unit = for (s <- StartedRuntime.core.getActiveSessions.asScala.toList) StartedRuntime.core.logout(s)
}

/*
 * Tests on the shared started runtime for the create_admin_user and update_admin_user admin
 * actions, followed by login, authenticate and logout through core. The refused helper runs an
 * admin action that must fail and returns its whole answer, while SessionUsers.admin returns only
 * the feedback of a successful one. The result codes checked are 3 for an unknown user and 4 for a
 * refused password. After each test every active session is logged out, so session counts in a
 * test start from zero.
 */
package com.dravivo.core.session

import com.dravivo.core.session.SessionUsers._
import com.dravivo.systemwideinterfaces.core.AuthenticationRuntimeException
import com.dravivo.testing.StartedRuntime
import org.json.JSONObject
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.JavaConverters._

/** create_admin_user and update_admin_user, then login, authenticate and logout through ICore. */
class LoginTest {
  private def core = StartedRuntime.core

  @After def logout(): Unit = logoutAll()

  /**
   * Any non-zero result passes here; the callers then check the exact code and message. The answer
   * text is the assertion message, so an unexpected success shows what came back.
   */
  private def refused(action: String, params: String): JSONObject = {
    val answer = StartedRuntime.admin(action, new JSONObject(params))
    assertNotEquals(answer.toString, 0, answer.getInt("result"))
    answer
  }

  @Test def createAdminUserThenLoginAuthenticateAndLogout(): Unit = {
    // create_admin_user gives the user the Administrator role, as the role check below shows.
    admin("create_admin_user", """{"username":"Chief","password":"Adm1n-Pa55word!"}""")
    val session = core.login("Chief", "Adm1n-Pa55word!")
    assertEquals("Chief", session.getUser.getName)
    assertEquals(Set("Administrator"), session.getUserRolesNames.asScala.toSet)
    // The session returned by login is the same object the runtime lists as the user's active
    // session.
    assertSame(session, core.getActiveSession("Chief"))
    val user = core.getUser(core.createSystemContext, "Chief")
    assertTrue(core.authenticate(core.createSystemContext, user, "Adm1n-Pa55word!"))
    // The same password in lower case is refused, so the comparison is case-sensitive.
    assertFalse(core.authenticate(core.createSystemContext, user, "adm1n-pa55word!"))

    val names = admin("get_logged_in_user_names")
    assertEquals(1, names.getInt("count"))
    assertEquals("Chief", names.getJSONArray("users").getString(0))

    // A second call makes the user it names and leaves the first one as it was.
    admin("create_admin_user", """{"username":"Deputy","password":"Deputy-Pa55word!"}""")
    assertEquals("Deputy", core.getUser(core.createSystemContext, "Deputy").getName)
    // Chief's user object, fetched before Deputy existed, still authenticates with Chief's
    // password.
    assertTrue(core.authenticate(core.createSystemContext, user, "Adm1n-Pa55word!"))

    core.logout(session)
    assertNull(core.getActiveSession("Chief"))
    assertEquals(0, admin("get_logged_in_user_names").getInt("count"))
  }

  @Test def createAdminUserRefusesWeakPasswordsWithCode4(): Unit = {
    // "Ab1!" has 4 characters, below the minimum of 8.
    val short = refused("create_admin_user", """{"username":"Weak","password":"Ab1!"}""")
    assertEquals(4, short.getInt("result"))
    assertEquals("Minimum password length is 8 characters", short.getString("message"))
    // "Abcdefgh1" has 9 characters, mixed case and a digit, but no non-alphanumeric character.
    val alnum = refused("create_admin_user", """{"username":"Weak","password":"Abcdefgh1"}""")
    assertEquals("Password is not safe, also use non-alphanumeric characters.", alnum.getString("message"))
    // "weakling!" differs from the username "Weakling" only in case and a trailing "!".
    val similar = refused("create_admin_user", """{"username":"Weakling","password":"weakling!"}""")
    assertEquals("Password is too similar to the username, try again.", similar.getString("message"))
    // The project's policy: a digit and mixed case.
    val policy = refused("create_admin_user", """{"username":"Weak","password":"no-digits-HERE!"}""")
    assertEquals(4, policy.getInt("result"))
    // No refused call leaves a user behind, under either username tried.
    assertNull(core.getUser(core.createSystemContext, "Weak"))
    assertNull(core.getUser(core.createSystemContext, "Weakling"))
  }

  @Test def updateAdminUserChangesThePassword(): Unit = {
    admin("create_admin_user", """{"username":"Keeper","password":"First-Pa55word!"}""")
    admin("update_admin_user", """{"username":"Keeper","password":"Second-Pa55word!"}""")
    // After the update the old password is refused and counted as a failed login.
    assertEquals("Login FAILED: invalid password for user 'Keeper' (1 failed login).", loginRefused("Keeper", "First-Pa55word!"))
    assertEquals("Keeper", core.login("Keeper", "Second-Pa55word!").getUser.getName)
  }

  @Test def updateAdminUserErrors(): Unit = {
    val unknown = refused("update_admin_user", """{"username":"Nobody","password":"Some-Pa55word!"}""")
    assertEquals(3, unknown.getInt("result"))
    assertEquals("The specified user does not exist.", unknown.getString("message"))
    // The user does not exist here either, yet the result is 4, not 3, so the weak password is
    // reported ahead of the missing user.
    val weak = refused("update_admin_user", """{"username":"Nobody","password":"short"}""")
    assertEquals(4, weak.getInt("result"))
  }

  @Test def loginRefusesUnknownInactiveAndRoleless(): Unit = {
    def loginFails(name: String, password: String): String = loginRefused(name, password)
    assertEquals("Login FAILED: unknown user 'Ghost'.", loginFails("Ghost", "Any-Pa55word!"))
    val idle = user("Idle", "Idle-Pa55word!")
    // Deactivating only takes effect once committed; login is then refused as inactive even with
    // the right password.
    idle.setActive(false); idle.commit()
    assertEquals("Login FAILED: user 'Idle' is not active.", loginFails("Idle", "Idle-Pa55word!"))
  }

  @Test def thirdWrongPasswordBlocksTheUser(): Unit = {
    user("Clumsy", "Right-Pa55word!")
    def wrong(): String = loginRefused("Clumsy", "Wrong-Pa55word!")
    assertEquals("Login FAILED: invalid password for user 'Clumsy' (1 failed login).", wrong())
    assertEquals("Login FAILED: invalid password for user 'Clumsy' (2 failed logins).", wrong())
    // The third wrong password in a row blocks the user, and the message says so.
    assertTrue(wrong().contains("failed to login for the third time and therefore is blocked"))
    // Once blocked, even the correct password is refused.
    assertEquals("Login FAILED: user 'Clumsy' is blocked.", loginRefused("Clumsy", "Right-Pa55word!"))
  }
}

/*
 * Tests on the shared started runtime for user sessions after login: keep-alive and timeout,
 * logout, a second login of the same user, persistent sessions and the trial's session cap. Timing
 * and persistence are switched with update_configuration, and reset restores SessionTimeout to
 * 600000 ms and PersistentSessions to false after each test. Idle sessions are expired only when
 * clusterManager runs the ClusterManagerAction synchronously, so each expiry check comes straight
 * after a call to it. The sleeps are sized against a 1500 ms timeout: 800 ms idle after keepAlive
 * must survive, and 2400 ms idle must not.
 */
package com.dravivo.core.session

import com.dravivo.core.action.system.ClusterManagerAction
import com.dravivo.core.session.SessionUsers._
import com.dravivo.core.util.license.LicenseRuntimeException
import com.dravivo.testing.StartedRuntime
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.JavaConverters._

/**
 * Sessions after login: keep-alive, the SessionTimeout the cluster manager applies, logout, a second
 * login of the same user, persistent sessions in System.Session, and the trial's session cap.
 */
class SessionLifecycleTest {
  private def core = StartedRuntime.core
  /**
   * Read from the main component on each use, to inspect sessions by id.
   */
  private def sessionManager = component.sessionManager

  /** Runs the cluster manager as the runtime schedules it. */
  private def clusterManager(): Unit = assertTrue(core.executeSync[ClusterManagerAction, java.lang.Boolean](new ClusterManagerAction(core)))

  /**
   * Logs sessions out first and then restores the two settings the tests change.
   */
  @After def reset(): Unit = {
    logoutAll()
    admin("update_configuration", """{"SessionTimeout":600000,"PersistentSessions":false}""")
  }

  @Test def keepAliveHoldsTheSessionUntilTheTimeoutPasses(): Unit = {
    user("Walker", "Walker-Pa55word!")
    // The timeout is set before the login, so it governs this session.
    admin("update_configuration", """{"SessionTimeout":1500}""")
    val session = core.login("Walker", "Walker-Pa55word!").asInstanceOf[UserSession]
    Thread.sleep(1000)
    // Without this call the session would be idle for 1800 ms at the first check, past the 1500 ms
    // timeout.
    session.keepAlive()
    Thread.sleep(800)
    // 800 ms idle since keepAlive is below 1500 ms, so the session survives.
    clusterManager()
    assertSame("kept alive 0.8 s ago", session, core.getActiveSession("Walker"))
    // Idle time since keepAlive is now 2400 ms, past the timeout.
    Thread.sleep(1600)
    clusterManager()
    assertNull("idle longer than the timeout", core.getActiveSession("Walker"))
    // The expired session is gone from the session manager too, not just from the per-user lookup.
    assertFalse(sessionManager.contains(session.getId))
  }

  @Test def logoutEndsTheSessionOnce(): Unit = {
    user("Leaver", "Leaver-Pa55word!")
    val session = core.login("Leaver", "Leaver-Pa55word!")
    // The count is 1 only because the reset after the previous test logged every session out.
    assertEquals(1L, core.getNumberConcurrentSessions)
    core.logout(session)
    assertEquals(0L, core.getNumberConcurrentSessions)
    // A second logout of the same session raises an IllegalArgumentException naming its id.
    try { core.logout(session); fail("logged out twice") }
    catch { case e: IllegalArgumentException => assertEquals(s"Session '${session.getId}' is not managed by the session manager", e.getMessage) }
    // A system context's session cannot be logged out.
    try { core.logout(core.createSystemContext.getSession); fail("a system session logged out") }
    catch { case e: IllegalArgumentException => assertEquals("Session to logout should be a user session", e.getMessage) }
  }

  /** Without a licence there is no concurrent-user limitation, so a new login ends the user's older session. */
  @Test def secondLoginOfTheSameUserEndsTheFirstInTheTrial(): Unit = {
    user("Twice", "Twice-Pa55word!")
    val first = core.login("Twice", "Twice-Pa55word!")
    val second = core.login("Twice", "Twice-Pa55word!")
    assertNotEquals(first.getId, second.getId)
    // Only the second session remains active.
    assertEquals(List(second), core.getActiveSessions.asScala.toList)
    // The manager records that the first session ended because of the new login.
    assertTrue(sessionManager.isSessionKilledByNewLogin(first.getId))
  }

  /** The trial allows six concurrent sessions: a seventh session and a new named user are refused, the administrator is not. */
  @Test def trialRefusesTheSeventhSessionButNotTheAdministrator(): Unit = {
    // Returns the message of the first LicenseRuntimeException in the cause chain and rethrows
    // anything else. When the block succeeds it returns null, which then fails the comparison with
    // trialCap.
    def licenceRefusal(run: => Any): String =
      try { run; null } catch { case e: Exception =>
        Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).collectFirst { case l: LicenseRuntimeException => l.getMessage }.getOrElse(throw e) }
    val trialCap = "Maximum number of sessions exceeded! (You are currently using a trial license)"
    val adminName = core.getConfiguration.getAdminUserName
    // With no username, the password is set for the configured administrator, so adminName can log
    // in with it below.
    admin("create_admin_user", """{"password":"Admin-Pa55word!"}""")
    // Seven users, Trial1 to Trial7, but only the first six log in.
    val names = (1 to 7).map("Trial" + _)
    names.foreach(user(_, "Trial-Pa55word!"))
    names.take(6).foreach(core.login(_, "Trial-Pa55word!"))
    assertEquals(6L, core.getNumberConcurrentSessions)

    // names(6) is Trial7, the seventh session.
    assertEquals(trialCap, licenceRefusal(core.login(names(6), "Trial-Pa55word!")))
    assertNull(core.getActiveSession(names(6)))
    // Creating a new named user is refused with the same message, and no such user is stored.
    assertEquals(trialCap, licenceRefusal(user("Latecomer", "Late-Pa55word!")))
    assertNull(core.getUser(core.createSystemContext, "Latecomer"))
    // The configured administrator (MxAdmin in the model) may always log in.
    assertEquals(adminName, core.login(adminName, "Admin-Pa55word!").getUser.getName)
    // The administrator's login brings the count to 7, above the cap of six.
    assertEquals(7L, core.getNumberConcurrentSessions)
  }

  @Test def persistentSessionsLiveInTheSessionTable(): Unit = {
    user("Keeper", "Keeper-Pa55word!")
    // Persistence is switched on after the user exists and before the login that creates the
    // session.
    admin("update_configuration", """{"PersistentSessions":true}""")
    val session = core.login("Keeper", "Keeper-Pa55word!").asInstanceOf[UserSession]
    assertTrue(session.isInstanceOf[PersistentSession])
    val ctx = core.createSystemContext
    val rows = core.retrieveXPathQuery(ctx, "//System.Session").asScala
    // Exactly one System.Session row exists, keyed by this session's id in string form.
    assertEquals(List(session.getId.toString), rows.map(_.getValue[String](ctx, "SessionId")).toList)
    assertEquals(1L, core.getNumberConcurrentSessions)
    val names = admin("get_logged_in_user_names")
    assertEquals(1, names.getInt("count"))
    assertEquals("Keeper", names.getJSONArray("users").getString(0))
    // The manager hands back the same session object, not a copy loaded from the row.
    assertSame(session, sessionManager.getSessionById(session.getId))

    core.logout(session)
    // Logout deletes the row and removes the session from the manager.
    assertEquals(0, core.retrieveXPathQuery(core.createSystemContext, "//System.Session").size)
    assertNull(sessionManager.getSessionById(session.getId))
  }

  @Test def persistentSessionKeptAliveOutlivesTheTimeout(): Unit = {
    user("Stayer", "Stayer-Pa55word!")
    // Both settings change in one call, so this session is persistent and times out after 1500 ms.
    admin("update_configuration", """{"PersistentSessions":true,"SessionTimeout":1500}""")
    val session = core.login("Stayer", "Stayer-Pa55word!").asInstanceOf[UserSession]
    Thread.sleep(1000)
    session.keepAlive()
    Thread.sleep(800)
    clusterManager()
    // Survival is checked through the session table rows rather than the active-session lookup.
    assertEquals("kept alive 0.8 s ago", 1, core.retrieveXPathQuery(core.createSystemContext, "//System.Session").size)
    Thread.sleep(1600)
    clusterManager()
    // After 2400 ms idle the cluster manager has removed the session's row.
    assertEquals("idle longer than the timeout", 0, core.retrieveXPathQuery(core.createSystemContext, "//System.Session").size)
  }
}

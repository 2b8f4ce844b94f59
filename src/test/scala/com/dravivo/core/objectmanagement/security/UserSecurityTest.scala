/*
 * Tests on the shared started runtime for password hashing, the project's password policy and a
 * role's member access rules on an entity. Users come from the SessionUsers helpers, and
 * storedHash reads a user's stored Password value back through a system context. After each test,
 * reset logs every active session out and sets HashAlgorithm back to BCrypt, so a test that
 * switches to SSHA256 does not carry that setting into the next one. The failure helper finds an
 * expected exception type anywhere in the cause chain, because the runtime may wrap the exception
 * it raises.
 */
package com.dravivo.core.objectmanagement.security

import com.dravivo.core.session.SessionUsers._
import com.dravivo.core.session.User
import com.dravivo.systemwideinterfaces.core.{IContext, UserException}
import com.dravivo.core.objectmanagement.SecurityRuntimeException
import com.dravivo.testing.StartedRuntime
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.JavaConverters._

/** Password hashing (HashAlgorithm), the project's password policy and the access rules of a user role on an entity. */
class UserSecurityTest {
  /**
   * A def, so the core is looked up on each use rather than captured once.
   */
  private def core = StartedRuntime.core

  @After def reset(): Unit = {
    logoutAll()
    admin("update_configuration", """{"HashAlgorithm":"BCrypt"}""")
  }

  /**
   * Reads through a fresh system context, so the user's own access rules do not apply; the value
   * carries an algorithm tag in braces ahead of the hash, which the tests check by prefix.
   */
  private def storedHash(name: String): String = {
    val ctx = core.createSystemContext
    core.getUser(ctx, name).getDravivoObject.getValue[String](ctx, "Password")
  }

  /**
   * Runs the block and returns the first throwable in its cause chain that is an instance of T,
   * starting with the thrown exception itself. If nothing matches, it rethrows the original
   * exception. If the block completes, fail throws an AssertionError, an Error that the Exception
   * case does not catch, so the cast null is never returned.
   */
  private def failure[T](run: => Any)(implicit m: Manifest[T]): T =
    try { run; fail("no " + m.runtimeClass.getSimpleName); null.asInstanceOf[T] }
    catch { case e: Exception =>
      // takeWhile stops at the end of the chain: for a wrapper whose cause is a UserException, the
      // wrapper is skipped and the UserException is returned.
      Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).collectFirst { case t if m.runtimeClass.isInstance(t) => t.asInstanceOf[T] }.getOrElse(throw e) }

  @Test def bcryptAndSsha256HashesAreStoredAndVerified(): Unit = {
    // The model's HashAlgorithm is BCrypt.
    user("Hasher", "Hasher-Pa55word!")
    // The stored hash is the assertion message, so a failure shows what was actually stored.
    assertTrue(storedHash("Hasher"), storedHash("Hasher").startsWith("{BCrypt}$2a$"))
    assertFalse(storedHash("Hasher").contains("Hasher-Pa55word!"))

    // The new algorithm applies only to passwords set from now on; Hasher keeps its BCrypt hash.
    admin("update_configuration", """{"HashAlgorithm":"SSHA256"}""")
    user("Salter", "Salter-Pa55word!")
    // Pepper gets Salter's exact password, so the two stored hashes can differ only through a
    // salt.
    user("Pepper", "Salter-Pa55word!")
    assertTrue(storedHash("Salter"), storedHash("Salter").startsWith("{SSHA256}"))
    assertNotEquals("salted: equal passwords hash differently", storedHash("Salter"), storedHash("Pepper"))

    // Each stored hash is verified by its own algorithm, whatever the configuration now says.
    for (name <- Seq("Hasher", "Salter")) {
      assertEquals(name, core.login(name, name + "-Pa55word!").getUser.getName)
      // The first wrong attempt is counted as 1 failed login in the message.
      assertEquals(s"Login FAILED: invalid password for user '$name' (1 failed login).", loginRefused(name, "Wrong-Pa55word!"))
      val ctx = core.createSystemContext
      // authenticate checks the password against the user object without opening a session.
      assertTrue(core.authenticate(ctx, core.getUser(ctx, name), name + "-Pa55word!"))
    }
  }

  @Test def aPasswordNeverSetVerifiesNoValue(): Unit = {
    val ctx = core.createSystemContext
    // The user is created without setPassword, so Password was never set and even a policy-valid
    // password does not verify.
    val fresh = new User(component, ctx, User.createUser(component, ctx, "Fresh"))
    assertFalse(fresh.verifyPassword("Fresh-Pa55word!"))
  }

  @Test def passwordPolicyRefusesAWeakUserPassword(): Unit = {
    val keeper = user("Policy", "Policy-Pa55word!")
    val before = storedHash("Policy")
    // The project's policy asks for 8 characters, a digit and mixed case.
    for (weak <- Seq("Sh0rt", "no-digits-Here", "all-lower-1")) {
      // Each one fails a different rule: "Sh0rt" has 5 characters, "no-digits-Here" has no digit
      // and "all-lower-1" has no upper case.
      val e = failure[UserException](keeper.setPassword(weak))
      assertTrue(weak + ": " + e.getMessage, e.getMessage != null)
    }
    // The commit after the refused sets leaves the earlier hash in place, which shows that no
    // refused value was kept.
    keeper.commit()
    assertEquals(before, storedHash("Policy"))
    // Only System.User's Password is held to the policy.
    val ctx = core.createSystemContext
    val car = core.instantiate(ctx, "MyFirstModule.Car")
    // Car's Secret is hashed ({BCrypt} prefix), yet "weak" is accepted there.
    car.setValue(ctx, "Secret", "weak")
    assertTrue(car.getValue[String](ctx, "Secret").startsWith("{BCrypt}"))
  }

  @Test def userRoleAccessRulesOnAnEntity(): Unit = {
    user("Clerk", "Clerk-Pa55word!")
    // The context comes from Clerk's session, so the User role's access rules apply to every call
    // below.
    val ctx: IContext = core.login("Clerk", "Clerk-Pa55word!").createContext()
    val badge = core.instantiate(ctx, "MyFirstModule.Badge")
    badge.setValue(ctx, "Label", "visitor")
    assertEquals(Integer.valueOf(1), badge.getValue[Integer](ctx, "Level"))
    // The exception may come wrapped, so failure digs the SecurityRuntimeException out of the
    // cause chain.
    assertEquals("Write access denied for member 'Level' of object 'MyFirstModule.Badge'",
      failure[SecurityRuntimeException](badge.setValue(ctx, "Level", Integer.valueOf(5))).getMessage)
    assertEquals("Read access denied for member 'Code' of object 'MyFirstModule.Badge'",
      failure[SecurityRuntimeException](badge.getValue[String](ctx, "Code")).getMessage)
    // The commit succeeds even though Clerk can neither write Level nor read Code.
    core.commit(ctx, badge)

    // The Administrator role reads Clerk's badge and writes both members that were refused to
    // Clerk.
    user("Boss", "Boss-Pa55word!", "Administrator")
    val bossCtx = core.login("Boss", "Boss-Pa55word!").createContext()
    val seen = core.retrieveId(bossCtx, badge.getId)
    assertEquals("visitor", seen.getValue[String](bossCtx, "Label"))
    seen.setValue(bossCtx, "Level", Integer.valueOf(5))
    seen.setValue(bossCtx, "Code", "B-1")
    core.commit(bossCtx, seen)
    // Read back through Clerk's context, Level shows Boss's 5, since Clerk may read Level but not
    // write it.
    assertEquals(Integer.valueOf(5), core.retrieveId(ctx, badge.getId).getValue[Integer](ctx, "Level"))
  }

  /** A user manager reads the users whose roles it may grant (the access rules SchemeManagerImpl adds to System.User). */
  @Test def userManagerReadsTheUsersItMayManage(): Unit = {
    user("Manager", "Manager-Pa55word!", "Administrator")
    user("Looker", "Looker-Pa55word!", "Viewer")
    val ctx = core.login("Manager", "Manager-Pa55word!").createContext()
    // Collects the names of every System.User the Manager's context can retrieve.
    val names = core.retrieveXPathQuery(ctx, "//System.User").asScala.map(_.getValue[String](ctx, "Name")).toSet
    assertTrue(names.toString, names.contains("Manager"))
    assertFalse("Viewer is no role the Administrator grants", names.contains("Looker"))
    // A constraint over the user roles reads the users in a sub query, where the access rule applies too.
    assertEquals(Seq("Manager"), core.retrieveXPathQuery(ctx, "//System.User[System.UserRoles = '[%UserRole_Administrator%]'][Name = 'Manager']")
      .asScala.map(_.getValue[String](ctx, "Name")))
  }
}

package com.dravivo.core.i18n

import java.util.{Locale, UUID}

import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.testing.StartedRuntime
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * The languages of the started runtime as the I18N processor (MxRuntime.getI18NModule) offers them
 * through ICore: the model's default language en_US and nl_NL, the language of a user's sessions,
 * the model's texts in the shipped translations (resource bundle "translations", made by
 * runtime/model/build_model.py beside model.mdp) and the formatting of dates per language by the
 * expressions.
 */
object I18NTest {
  private def core = StartedRuntime.core
  private lazy val system = StartedRuntime.launcher.getRuntime.getMainComponent.createSystemContext

  /** A context of a new session of a new user with the given language (None: no language). */
  private def userContext(language: Option[String]): IContext = {
    val user = core.instantiate(system, "System.User")
    val name = "i18n-" + UUID.randomUUID
    user.setValue(system, "Name", name)
    for (code <- language) {
      val lang = core.retrieveXPathQuery(system, s"//System.Language[Code='$code']").asScala.head
      user.setValue(system, "System.User_Language", lang.getId)
    }
    core.commit(system, user)
    core.initializeSession(core.getUser(system, name), null).createContext
  }
  // One session per language: the trial licence caps the sessions.
  private lazy val dutch = userContext(Some("nl_NL"))
  private lazy val english = userContext(Some("en_US"))
  private lazy val noLanguage = userContext(None)
}

class I18NTest {
  import I18NTest._

  @Test def theModelsDefaultLanguageIsTheDefault(): Unit = {
    assertEquals("en_US", core.getDefaultLanguage.getCode)
    // The start makes the default language the JVM's default locale.
    assertEquals(Locale.US, Locale.getDefault)
    assertEquals(Locale.US, core.getLocale(system))
  }

  @Test def aUsersLanguageGivesItsSessionsTheirLocale(): Unit = {
    assertEquals(new Locale("nl", "NL"), core.getLocale(dutch))
    assertEquals(Locale.US, core.getLocale(english))
    // A user without a language gets the default locale.
    assertEquals(Locale.US, core.getLocale(noLanguage))
  }

  /** Codes of two parts are language and country, of three with a variant; any other falls back to the default. */
  @Test def languageCodesToLocales(): Unit = {
    assertEquals(new Locale("nl", "NL"), core.getLocale("nl_NL"))
    assertEquals(new Locale("ja", "JP", "JP"), core.getLocale("ja_JP_JP"))
    assertEquals(Locale.US, core.getLocale("nl"))
    assertEquals(Locale.US, core.getLocale(null: String))
  }

  /** A commit refused by a validation rule names the rule's message, getCaption an enumeration value's caption. */
  @Test def theModelsTextsFollowTheLanguage(): Unit = {
    for ((ctx, message, red) <- Seq((dutch, "Een auto heeft een kenteken nodig.", "Rood"), (english, "A car needs a plate.", "Red"))) {
      val sudo = ctx.createSudoClone
      try { core.commit(sudo, core.instantiate(sudo, "MyFirstModule.Car")); fail("commit without plate") }
      catch { case e: AssertionError => throw e; case e: Exception => assertTrue(e.getMessage, e.getMessage.contains("message: " + message)) }
      assertEquals(red, core.evaluateExpression(ctx, new java.util.HashMap[String, AnyRef](), "getCaption(MyFirstModule.Color.Red)"))
    }
    // An unknown key gives "".
    assertEquals("", core.getInternationalizedString(dutch, "MyFirstModule.missing"))
  }

  /** With arguments the text goes through MessageFormat: its apostrophe stays. */
  @Test def translationsWithArguments(): Unit = {
    val unique = "cf7586be-aa7e-546e-9acc-32f26608d6b8" // the message of Car's unique plate rule
    assertEquals("Twee auto's kunnen niet hetzelfde kenteken hebben.", core.getInternationalizedString(dutch, unique, "x"))
    assertEquals("Two cars can't have the same plate.", core.getInternationalizedString("en_US", unique, "x"))
  }

  /** A language added after the start is none the runtime knows: its user's session gets the default language's texts. */
  @Test def aLanguageAddedAfterTheStartGivesTheDefaultTexts(): Unit = {
    val german = core.instantiate(system, "System.Language")
    german.setValue(system, "Code", "de_DE")
    core.commit(system, german)
    val ctx = userContext(Some("de_DE"))
    try assertEquals("Two cars can't have the same plate.", core.getInternationalizedString(ctx, "cf7586be-aa7e-546e-9acc-32f26608d6b8", "x"))
    finally { core.logout(ctx.getSession); core.delete(system, german) }
  }

  @Test def datesAreFormattedInTheSessionsLanguage(): Unit = {
    val vars = new java.util.HashMap[String, AnyRef]()
    val expression = "formatDateTime(dateTime(2020, 3, 1), 'EEEE d MMMM')"
    assertEquals("zondag 1 maart", core.evaluateExpression(dutch, vars, expression))
    assertEquals("Sunday 1 March", core.evaluateExpression(english, vars, expression))
  }
}

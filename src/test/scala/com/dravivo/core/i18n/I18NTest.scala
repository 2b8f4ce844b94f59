package com.dravivo.core.i18n

import java.util.{Locale, UUID}

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.testing.StartedRuntime
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * The languages of the started runtime as the I18N processor (MxRuntime.getI18NModule) offers them
 * through ICore: the model's default language en_US and nl_NL, the language of a user's sessions,
 * the translations (resource bundle "translations", in src/test/resources) and the formatting of
 * dates per language by the expressions.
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
      val lang = core.retrieveXPathQuery(system, s"//System.Language[Code='$code']").asScala.head.asInstanceOf[IDravivoObject]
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

  @Test def translationsFollowTheLanguage(): Unit = {
    assertEquals("Hallo", core.getInternationalizedString(dutch, "MyFirstModule.greeting"))
    assertEquals("Hello", core.getInternationalizedString(system, "MyFirstModule.greeting"))
    assertEquals("Hello", core.getInternationalizedString("en_US", "MyFirstModule.greeting"))
    // A key the language doesn't translate falls back to the base text; an unknown key gives "".
    assertEquals("base text", core.getInternationalizedString(dutch, "MyFirstModule.onlyBase"))
    assertEquals("", core.getInternationalizedString(dutch, "MyFirstModule.missing"))
  }

  /** Arguments fill the placeholders; an apostrophe stays, "{{" writes a brace. */
  @Test def translationsWithArguments(): Unit = {
    assertEquals("Welkom Ann, het is 3", core.getInternationalizedString(dutch, "MyFirstModule.welcome", "Ann", "3"))
    assertEquals("Welcome Ann, it's 3", core.getInternationalizedString("en_US", "MyFirstModule.welcome", "Ann", "3"))
    assertEquals("Use {0} for x", core.getInternationalizedString("en_US", "MyFirstModule.braces", "x"))
  }

  @Test def datesAreFormattedInTheSessionsLanguage(): Unit = {
    val vars = new java.util.HashMap[String, AnyRef]()
    val expression = "formatDateTime(dateTime(2020, 3, 1), 'EEEE d MMMM')"
    assertEquals("zondag 1 maart", core.evaluateExpression(dutch, vars, expression))
    assertEquals("Sunday 1 March", core.evaluateExpression(english, vars, expression))
  }
}

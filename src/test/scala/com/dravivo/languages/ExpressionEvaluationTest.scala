/*
 * Evaluates expression texts with LanguageParser over stubbed component, session and context
 * objects, and checks values and their types, parse refusals and the innermost cause of evaluation
 * failures. The companion object holds one actor system and one lazily loaded model store for
 * every test, and stops the system after the class. The stubs answer only the listed calls: an
 * English locale, the Europe/Amsterdam time zone and an empty action stack.
 */
package com.dravivo.languages

import java.math.BigDecimal
import java.util.{Locale, TimeZone}

import akka.actor.ActorSystem
import com.dravivo.core.action.Context
import com.dravivo.core.component.{ICore, LocalComponent}
import com.dravivo.host.HostLogManager
import com.dravivo.languages.expressions.ExpressionException
import com.dravivo.logging.LogLevel
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.model.ModelClassMap
import com.dravivo.modelstorage.{ModelClassRegistry, ModelLoader, ProjectModelStoreImpl}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.ISession
import com.dravivo.testing.Stub
import org.junit.Assert._
import org.junit.{AfterClass, Test}

import scala.collection.JavaConverters._

object ExpressionEvaluationTest {
  /**
   * A single actor system serves all tests of the class and is stopped in stop.
   */
  private val system = ActorSystem.create("expression-test")
  /** The shipped model's project store: it gives the expressions their decimal math context. */
  private lazy val projectStore = {
    // The model classes are registered before any model is loaded.
    val registry = new ModelClassRegistry(system)
    registry.registerClasses(ModelClassMap.classes())
    val model = new ModelLoader(registry).loadModel(new HostLogManager(LogLevel.NONE).getLogNode("ModelLoader"), "runtime/model/model.mdp")
    new ProjectModelStoreImpl(model, false)
  }
  @AfterClass def stop(): Unit = system.shutdown()
}

/**
 * Expressions evaluated as the microflow engine evaluates them (MicroflowEngineModule
 * .evaluateMicroflowExpression): LanguageParser parses the text into an MxExpression, which is
 * evaluated with the microflow's variables in a session whose time zone is Europe/Amsterdam.
 */
class ExpressionEvaluationTest {
  import ExpressionEvaluationTest.projectStore

  private val core = Stub[ICore] { case ("getLocale", _) => Locale.ENGLISH }
  private val component: LocalComponent = Stub[LocalComponent] {
    case ("projectStore", _) => projectStore
    case ("core", _) => core
  }
  private val session = Stub[ISession] {
    case ("getComponent", _) => component
    case ("getTimeZone", _) => TimeZone.getTimeZone("Europe/Amsterdam")
  }
  /** A microflow's context (its action stack is empty: no action runs). */
  private val context = Stub[Context] {
    case ("getSession", _) => session
    case ("getActionStack", _) => new java.util.Stack[AnyRef]
  }

  /**
   * The variables are copied into a mutable HashMap and named without their "$".
   */
  private def eval(expression: String, variables: (String, AnyRef)*): Any =
    LanguageParser.parseMxExpression(component, expression).evaluate(context, new java.util.HashMap[String, AnyRef](variables.toMap.asJava))

  @Test def evaluatesArithmeticComparisonsConditionsAndFunctions(): Unit = {
    // Integer arithmetic gives a Long, and multiplication binds first: 1 + 6 = 7.
    assertEquals(7L, eval("1 + 2 * 3"))
    // div gives a BigDecimal even for two integers: 7 / 2 = 3.5.
    assertEquals(new BigDecimal("3.5"), eval("7 div 2"))
    // BigDecimal equality includes the scale: 1.25 × 2 keeps two decimals, so 2.50 matches and 2.5
    // would not.
    assertEquals(new BigDecimal("2.50"), eval("$Price * 2", "Price" -> new BigDecimal("1.25")))
    assertEquals(true, eval("$Km > 1000 and $Plate != empty", "Km" -> Long.box(1200), "Plate" -> "AB-12"))
    assertEquals("service", eval("if $Km >= 1000 then 'service' else 'ok'", "Km" -> Long.box(1000)))
    assertEquals("ok", eval("if $Km >= 1000 then 'service' else 'ok'", "Km" -> Long.box(999)))
    assertEquals("LEE", eval("toUpperCase(substring('fleet', 1, 3))"))
    assertEquals("Car AB-12", eval("'Car ' + $Plate", "Plate" -> "AB-12"))
    // Dates: built and shown in UTC, or in the session's time zone.
    assertEquals("2024-03-01 09:30", eval("formatDateTime(dateTimeUTC(2024, 3, 1, 8, 30), 'yyyy-MM-dd HH:mm')"))
    assertEquals("2024-03-01 08:30", eval("formatDateTimeUTC(dateTimeUTC(2024, 3, 1, 8, 30), 'yyyy-MM-dd HH:mm')"))
    // A day added across the change to summer time keeps the session's wall-clock time (23 hours
    // later), while addDaysUTC keeps the UTC time.
    assertEquals("2024-03-31 09:30", eval("formatDateTime(addDays(dateTimeUTC(2024, 3, 30, 8, 30), 1), 'yyyy-MM-dd HH:mm')"))
    assertEquals("2024-03-31 08:30", eval("formatDateTimeUTC(addDaysUTC(dateTimeUTC(2024, 3, 30, 8, 30), 1), 'yyyy-MM-dd HH:mm')"))
    // Each name is listed once, in order of first appearance, although Km and Plate each occur
    // twice.
    assertEquals(List("Km", "Plate"), LanguageParser.parseMxExpression(component, "$Km > 1 or $Plate = $Km + $Plate").referencedVariables.asScala.toList)
  }

  @Test def refusesTextThatIsNoExpression(): Unit = {
    // Each text is incomplete, so parsing fails and the message starts with the quoted input.
    for (text <- Seq("1 +", "if true then 1", "toUpperCase('a'")) try {
      LanguageParser.parseMxExpression(component, text); fail(text)
    } catch {
      case e: DravivoRuntimeException => assertTrue(e.getMessage, e.getMessage.startsWith("Input '" + text + "' could not be parsed"))
    }
  }

  @Test def refusesAnIntegerBeyondTheLongRange(): Unit = try {
    // The literal is one more than Long.MaxValue, so parsing refuses it before anything is
    // evaluated.
    LanguageParser.parseMxExpression(component, "9223372036854775808 + 1"); fail()
  } catch {
    case e: DravivoRuntimeException => assertTrue(e.getMessage, e.getMessage.startsWith("Input '9223372036854775808 + 1' could not be parsed"))
  }

  @Test def roundsAFloatByItsDecimalText(): Unit =
    // As a double, 2.675 lies just below 2.675, so binary rounding would give 2.67; rounding its
    // decimal text gives 2.68.
    assertEquals(Double.box(2.68), eval("round(parseFloat('2.675'), 2)"))

  @Test def reportsOperationsTheValuesDoNotSupport(): Unit = {
    // Texts and the root cause each must end in: text minus number and date plus date are
    // MicroflowExceptions, division by zero an ArithmeticException, and an unknown variable an
    // IllegalArgumentException.
    for ((text, failure) <- Seq("'fleet' - 1" -> classOf[MicroflowException], "dateTime(2024) + dateTime(2025)" -> classOf[MicroflowException],
                                "1 div 0" -> classOf[ArithmeticException], "$Missing + 1" -> classOf[IllegalArgumentException])) try {
      eval(text); fail(text)
    } catch {
      case e: ExpressionException =>
        var cause: Throwable = e
        // Walks down to the innermost cause, the first throwable that has none.
        while (cause.getCause != null) cause = cause.getCause
        assertTrue(text + ": " + cause, failure.isInstance(cause))
    }
  }
}

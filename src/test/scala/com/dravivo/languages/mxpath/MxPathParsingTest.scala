package com.dravivo.languages.mxpath

import com.dravivo.languages.LanguageParser
import com.dravivo.languages.expressions.AggregateFunction
import com.dravivo.modules.microflowengine.MicroflowFixture
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.JavaConverters._

/**
 * XPath constraints and queries read by the MxPath parser: a microflow retrieve resolves the
 * variables of its constraint (LanguageParser.resolveMxPathConstraintVariables) before the query
 * goes to the database, and the scheme manager compares access-rule constraints by their trees.
 */
class MxPathParsingTest {
  private val m = new MicroflowFixture

  @After def shutdown(): Unit = m.shutdown()

  private def resolve(constraint: String, variables: (String, AnyRef)*): String =
    LanguageParser.resolveMxPathConstraintVariables(m.context, new java.util.HashMap[String, AnyRef](variables.toMap.asJava), constraint)

  @Test def retrievalPutsTheVariablesValuesIntoTheConstraint(): Unit = {
    val owner = m.instantiate("MyFirstModule.Owner", "Name" -> "O'Neil")
    assertEquals("[MyFirstModule.Car_Owner/MyFirstModule.Owner/Name = 'O''Neil'][Seats >= 2 and (Mileage < 1.50 or Sold = true())]",
      resolve("[MyFirstModule.Car_Owner/MyFirstModule.Owner/Name = $Owner/Name][Seats >= $Min and (Mileage < $Max or Sold = true())]",
        "Owner" -> owner, "Min" -> Long.box(2), "Max" -> new java.math.BigDecimal("1.50")))
    // An object stands as its id, no value as empty; tokens are left for the database layer.
    assertEquals("[MyFirstModule.Car_Owner = " + owner.getId.toLong + "][Plate != empty]",
      resolve("[MyFirstModule.Car_Owner = $Owner][Plate != $Plate]", "Owner" -> owner, "Plate" -> null))
    val tokens = "[System.owner = '[%CurrentUser%]'][Registered < '[%BeginOfCurrentDay%]' or not(Sold)]"
    assertEquals(tokens, resolve(tokens))
  }

  @Test def queriesAndConstraintsParseIntoTheirTrees(): Unit = {
    val count = LanguageParser.parseMxPathQuery(m.component, "count(//MyFirstModule.Car[Seats > 2 and Sold = false()])")
    assertEquals(AggregateFunction.COUNT, count.aggregateFunction)
    assertEquals("//MyFirstModule.Car[Seats > 2 and Sold = false()]", "//" + count.pathExpr)
    assertNull(LanguageParser.parseMxPathQuery(m.component, "//MyFirstModule.Car/Seats").aggregateFunction)
    // Access rules with the same constraint written differently are the same rule.
    val builder = new MxPathASTBuilder
    val rule = builder.buildMxPathConstraintAST("[Seats>2][Plate='x' or Sold]")
    assertEquals(rule, builder.buildMxPathConstraintAST("[ Seats > 2 ] [ Plate = 'x'  or  Sold ]"))
    assertNotEquals(rule, builder.buildMxPathConstraintAST("[Seats>3][Plate='x' or Sold]"))
    assertEquals(2, rule.getExpressions.size)
  }

  @Test def refusesTextThatIsNoXPath(): Unit = {
    for ((text, error) <- Seq("[Seats >= ]" -> "character 10: no viable alternative at input ']'",
                              "[Seats = 2" -> "character 10: mismatched input '<EOF>' expecting ']'",
                              "[Plate = 'open]" -> "mismatched character '<EOF>'")) try {
      resolve(text); fail(text)
    } catch {
      case e: DravivoRuntimeException =>
        assertTrue(e.getMessage, e.getMessage.startsWith("Input '" + text + "' could not be parsed"))
        assertTrue(e.getMessage, e.getMessage.contains(error))
    }
  }
}

package com.dravivo.languages.mxpath

import java.math.BigDecimal
import java.util.Date

import com.dravivo.core.component.LocalComponent
import com.dravivo.languages.ASTBuilder
import com.dravivo.languages.Range
import com.dravivo.languages.expressions.VariableExpr
import com.dravivo.languages.mxpath.ast.MxPathConstraint
import com.dravivo.languages.mxpath.ast.MxPathQuery
import com.dravivo.languages.parsers.MxPathLexer
import com.dravivo.languages.parsers.MxPathParser
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue

import org.antlr.runtime.ANTLRStringStream
import org.antlr.runtime.CommonTokenStream
import org.antlr.runtime.Token

import scala.collection.JavaConversions._

/**
 * Parses XPath (MxPath) queries and constraints. Any lexer or parser error makes the build throw
 * one DravivoRuntimeException listing the errors.
 */
class MxPathASTBuilder extends ASTBuilder {

  private class Parse(inputString: String) {
    val lexer = new MxPathLexer(new ANTLRStringStream(inputString))
    val tokens = new CommonTokenStream(lexer)
    val parser = new MxPathParser(tokens)

    def checkErrors(): Unit =
      processRecognitionExceptions(inputString,
        List(lexer, lexer.gExpressionsLexer, parser, parser.gExpressionsParser))
  }

  /**
   * A query is an absolute path such as "//Module.Entity[...]", optionally inside an aggregate
   * function such as "count(//Module.Entity)".
   */
  def buildMxPathQueryAST(component: LocalComponent, inputString: String): MxPathQuery = {
    val parse = new Parse(inputString)
    val query = parse.parser.mxPathQuery(component, inputString)
    parse.checkErrors()
    query
  }

  /**
   * A constraint is one or more predicates such as "[Name = 'a'][Age > 3]".
   */
  def buildMxPathConstraintAST(inputString: String): MxPathConstraint = {
    val parse = new Parse(inputString)
    val constraint = parse.parser.mxPathConstraint(inputString)
    parse.checkErrors()
    constraint
  }

  /**
   * Replaces every variable reference in a constraint (such as "$order" or "$order/Number") by
   * the literal of its value, evaluated with the given context and variables; everything else is
   * kept as written. For example "[Number = $order/Number]" becomes "[Number = 12]".
   */
  def resolveVariables(context: IContext, variables: java.util.Map[String, Object], inputString: String): String = {
    val parse = new Parse(inputString)
    parse.parser.mxPathConstraint(inputString)
    parse.checkErrors()
    val byStart: Map[Int, (Range, VariableExpr)] = parse.parser.gExpressionsParser.variableExpressionsByRange.toMap
      .map { case (range, expr) => range.start -> (range, expr) }
    val sb = new StringBuilder
    var i = 0
    while (i < parse.tokens.size) {
      val token = parse.tokens.get(i)
      byStart.get(i) match {
        case Some((range, expr)) =>
          sb ++= toLiteral(expr.evaluate(context, variables))
          i = range.end + 1
        case None =>
          if (token.getType != Token.EOF) sb ++= token.getText
          i += 1
      }
    }
    sb.toString
  }

  private def toLiteral(value: Any): String = value match {
    case null => "empty"
    case s: String => "'" + s.replace("'", "''") + "'"
    case d: BigDecimal => d.toPlainString
    case n: Number => n.toString
    case b: java.lang.Boolean => if (b.booleanValue) "true()" else "false()"
    case d: Date => d.getTime.toString
    case e: IMetaEnumValue => "'" + e.getIdentifier.replace("'", "''") + "'"
    case o: IDravivoObject => o.getId.toLong.toString
    case id: IDravivoIdentifier => id.toLong.toString
    case other => "'" + other.toString.replace("'", "''") + "'"
  }
}

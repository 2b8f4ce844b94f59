package com.dravivo.languages.mxexpressions

import com.dravivo.core.component.LocalComponent
import com.dravivo.languages.ASTBuilder
import com.dravivo.languages.parsers.MxExpressionsLexer
import com.dravivo.languages.parsers.MxExpressionsParser

import org.antlr.runtime.ANTLRStringStream
import org.antlr.runtime.CommonTokenStream

import scala.collection.JavaConversions._

/**
 * Parses expression text into an MxExpression. Any lexer or parser error makes the build throw
 * one DravivoRuntimeException listing all errors of the first recognizer that had some.
 */
class MxExpressionASTBuilder extends ASTBuilder {

  def buildMxExpressionAST(component: LocalComponent, inputString: String): MxExpression = {
    val lexer = new MxExpressionsLexer(new ANTLRStringStream(inputString))
    val parser = new MxExpressionsParser(new CommonTokenStream(lexer))
    val expression = parser.mxExpression(component, inputString)
    processRecognitionExceptions(inputString,
      List(lexer, lexer.gExpressionsLexer, parser, parser.gExpressionsParser))
    expression.setReferencedVariables(
      parser.gExpressionsParser.variableExpressionsByRange.values.map(_.variableName).toList)
    expression
  }
}

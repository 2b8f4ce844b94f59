package com.dravivo.languages

import com.dravivo.core.component.LocalComponent
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.languages.mxexpressions.MxExpressionASTBuilder
import com.dravivo.languages.mxpath.MxPathASTBuilder
import com.dravivo.languages.mxpath.ast.MxPathQuery
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * Entry point for parsing expressions and XPath queries. It holds one shared expression builder
 * and one shared path builder; every parse call goes through these same instances.
 */
object LanguageParser {

  private val mxExpressionASTBuilder = new MxExpressionASTBuilder()

  private val mxPathASTBuilder = new MxPathASTBuilder()

  def parseMxExpression(component: LocalComponent, inputString: String): MxExpression =
    mxExpressionASTBuilder.buildMxExpressionAST(component, inputString)

  def parseMxPathQuery(component: LocalComponent, inputString: String): MxPathQuery =
    mxPathASTBuilder.buildMxPathQueryAST(component, inputString)

  /**
   * Replaces the variables in an XPath constraint with their values and returns the new
   * constraint.
   */
  def resolveMxPathConstraintVariables(context: IContext, variables: java.util.Map[String, Object], inputString: String): String =
    mxPathASTBuilder.resolveVariables(context, variables, inputString)
}

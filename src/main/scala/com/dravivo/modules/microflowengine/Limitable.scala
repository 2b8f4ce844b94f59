package com.dravivo.modules.microflowengine

import com.dravivo.core.component.LocalComponent
import com.dravivo.languages.LanguageParser
import com.dravivo.model.microflows.ModelConstantRange
import com.dravivo.model.microflows.ModelCustomRange
import com.dravivo.model.microflows.ModelRange
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * For retrieve actions with a range: turns the range into a row limit.
 */
trait Limitable {

  /**
   * A custom range evaluates its limit expression; a constant range gives 1 for a single object
   * or -1 for no limit. intValue truncates fractions, so a limit of 3.9 becomes 3.
   */
  def getLimitValue(mx: LocalComponent, context: IContext, scopeVariables: java.util.Map[String, Object], rangeObject: ModelRange): Int =
    rangeObject match {
      case customRange: ModelCustomRange =>
        LanguageParser.parseMxExpression(mx, customRange.getLimitExpression).evaluate(context, scopeVariables) match {
          case number: Number => number.intValue
          // Any non-number result, null included, is rejected.
          case value => throw new DravivoRuntimeException("Limit has to be a number instead of '" + value + "'")
        }
      case constantRange: ModelConstantRange =>
        if (constantRange.getSingleObject) 1 else -1
    }
}

/*
 * Works out the row limit for a microflow range. A custom range parses and evaluates its limit
 * expression against the given context and scope variables, and the numeric result is cut to an
 * int. A constant range gives 1 when it asks for a single object and -1 otherwise.
 */
package com.dravivo.modules.microflowengine;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.languages.LanguageParser$;
import com.dravivo.model.microflows.ModelConstantRange;
import com.dravivo.model.microflows.ModelCustomRange;
import com.dravivo.model.microflows.ModelRange;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Map;

import scala.MatchError;

public abstract class Limitable$class {

  public static void $init$(Limitable $this) {
  }

  public static int getLimitValue(Limitable $this, LocalComponent mx, IContext context, Map scopeVariables, ModelRange rangeObject)  {
    int limit;
    if((rangeObject instanceof ModelCustomRange)) {
      ModelCustomRange customRange = (ModelCustomRange)rangeObject;
      final Object value = LanguageParser$.MODULE$.parseMxExpression(mx, customRange.getLimitExpression()).evaluate(context, scopeVariables);
      // A null or non-number result lands in the else branch and throws with the value quoted. A
      // Double of 2.7 becomes 2 through intValue.
      if((value instanceof Number)) {
        Number number = (Number)value;
        limit = number.intValue();
      } else {
        throw new DravivoRuntimeException(new scala.collection.mutable.StringBuilder().append((Object)"Limit has to be a number instead of '").append(value).append((Object)"'").toString());
      }
    } else if((rangeObject instanceof ModelConstantRange)) {
      ModelConstantRange constantRange = (ModelConstantRange)rangeObject;
      limit = (constantRange.getSingleObject() ? 1 : -1);
    } else {
      // Any range that is neither custom nor constant ends in a scala MatchError.
      throw new MatchError(rangeObject);
    }
    return limit;
  }
}

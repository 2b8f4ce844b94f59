/*
 * Static helpers give MicroflowAction objects shared behaviour. Each helper takes the action as
 * its first argument and reaches its state only through the action's accessors, where a name
 * ending in _$eq is the setter. The getters and setters cover four values: the breakpoint flag,
 * the breakpoint condition, the error handling type and the caption.
 */
package com.dravivo.modules.microflowengine.actions;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.model.microflows.ModelErrorHandlingType;

import java.util.Map;
import java.util.Set;

public abstract class MicroflowAction$class {

  public static void setErrorHandlingType(MicroflowAction microflowAction, ModelErrorHandlingType errorHandlingType) {
    microflowAction.errorHandlingType_$eq(errorHandlingType);
  }

  public static void setCaption(MicroflowAction microflowAction, String caption) {
    microflowAction.caption_$eq(caption);
  }

  public static String getName(MicroflowAction action) {
    return "";
  }
  /**
   * Each call returns a new, empty, mutable HashMap. getInputVariableNames likewise returns a new
   * empty HashSet, and both name getters return the empty string rather than null.
   */
  public static Map getInputConstants(MicroflowAction action){
    return Maps.newHashMap();
  }
  public static Set getInputVariableNames(MicroflowAction action){
    return Sets.newHashSet();
  }
  public static String getOutputVariableName(MicroflowAction action) {
    return "";
  }

  public static boolean isBreakpoint(MicroflowAction microflowAction) {
    return microflowAction.breakpointEnabled();
  }
  public static MxExpression getBreakpointCondition(MicroflowAction microflowAction) {
    return microflowAction.breakpointCondition();
  }

  public static ModelErrorHandlingType getErrorHandlingType(MicroflowAction action) {
    return action.errorHandlingType();
  }

  public static String getCaption(MicroflowAction action) {
    return action.caption();
  }

  /**
   * Sets the defaults: breakpoint off with a null condition, ROLLBACK error handling and an empty
   * caption.
   */
  public static void $init$(MicroflowAction action) {
    action.breakpointEnabled_$eq(false);
    action.breakpointCondition_$eq(null);
    action.errorHandlingType_$eq(ModelErrorHandlingType.ROLLBACK);
    action.caption_$eq("");
  }
}

/*
 * Builds a runtime exception for a microflow failure. Its message is the given text, or else the
 * cause's message, followed by the action stack read from the context.
 */
package com.dravivo.modules.microflowengine;

import com.dravivo.core.action.Context;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.util.Exceptions;

public class MicroflowException extends DravivoRuntimeException {
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");
  private static final long serialVersionUID = -1864802581253644968L;

  public MicroflowException(IContext context, String message) {
    super(buildMessage(context, message, null));
  }

  public MicroflowException(IContext context, Throwable cause) {
    super(buildMessage(context, null, cause), cause);
  }

  public MicroflowException(IContext context, String message, Throwable cause) {
    super(buildMessage(context, message, cause), cause);
  }

  /**
   * An explicit message takes priority over the cause's message; with neither, the text starts
   * empty. The context is cast to Context, so any other IContext implementation throws
   * ClassCastException while the exception is being built.
   */
  private static String buildMessage(IContext context, String message, Throwable cause) {
    String errorMessage = "";
    if (message != null) {
      errorMessage = message;
    } else if ((cause != null) && (cause.getMessage() != null)) {
      errorMessage = cause.getMessage();
    }

    StringBuilder stringBuilder = new StringBuilder(errorMessage).append(LINE_SEPARATOR);
    stringBuilder.append(Exceptions.buildActionStacktrace(((Context)context).getActionStack()));
    stringBuilder.append(LINE_SEPARATOR).append("Advanced stacktrace:");
    return stringBuilder.toString();
  }
}

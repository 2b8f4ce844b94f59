package com.dravivo.util;

import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.MicroflowExecution;

import java.util.Stack;

import org.json.JSONObject;

/**
 * Exception handling utility functions.
 */
public final class Exceptions {
    private Exceptions() {
    }

    /**
     * Builds the exception description, complete with a stack trace and nested causes,
     * appending it to given string builder.
     *
     * @param b The string builder to append the exception description to.
     * @param ex The exception to append to the string builder.
     */
    public static void buildException(final StringBuilder b, final Throwable ex) {
        b.append(ex.getMessage()).append("\n");
        buildStackTrace(b, ex);
        if (ex.getCause() != null) {
            final Throwable cause = ex.getCause();
            b.append("\nCaused by:\n");
            buildException(b, cause);
        }
    }

    /**
     * Builds a stack trace for the given exception.
     *
     * @param b The string builder to append the stack trace to.
     * @param ex The exception for which the stack trace needs to be built.
     */
    private static void buildStackTrace(final StringBuilder b, final Throwable ex) {
        for (StackTraceElement el : ex.getStackTrace())
            b.append("\tat ").append(el.toString()).append("\n");
    }

    /**
     * Matches the exact class only, not subclasses; returns null when no exception in the cause
     * chain has that class.
     */
    public static <T extends Throwable> T findException(Throwable ex, Class<T> e) {
        Throwable result = null;
        if (ex.getClass() == e)
            result = ex;
        else if (ex.getCause() != null)
            result = findException(ex.getCause(), e);
        return (T)result;
    }

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Walks from the top of the stack down, so the innermost action is printed first, like a Java
     * stack trace.
     */
    public static String buildActionStacktrace(final Stack<CoreAction<?>> stack) {
        StringBuilder sb = new StringBuilder();
        for(int i = stack.size() -1; i >= 0; i--) {
            sb.append("\tat ").append(getActionDescription(stack.get(i))).append(LINE_SEPARATOR);
        }
        return sb.toString();
    }

    private static String getActionDescription(CoreAction<?> action) {
        // Null stack entries yield an empty description rather than failing.
        if(action == null)
            return "";

        if(!(action instanceof MicroflowExecution)) { // Non-microflow actions
            return action.getMetaInfo().toString();
        }

        JSONObject microflowMeta = action.getMetaInfo();
        String name = microflowMeta.getString("name");

        if(!microflowMeta.has("current_activity")) {
            return name;
        }

        JSONObject currentActivity = microflowMeta.getJSONObject("current_activity");
        String type = currentActivity.getString("type");

        String iteration = "";
        // Iteration text appears only when both keys exist, e.g. iteration 3 and iterations 10
        // give " [3 of 10]".
        if(microflowMeta.has("iteration") && microflowMeta.has("iterations")) {
            iteration = microflowMeta.getInt("iteration") + " of " + microflowMeta.getInt("iterations");
        }

        String caption = "";
        if(currentActivity.has("caption")) {
            caption = currentActivity.getString("caption");
        }

        // Caption is empty when absent, giving e.g. "MF (type : '')".
        return name + (iteration.isEmpty() ? "" : " [" + iteration + "]") + " (" + type + " " + ": '" + caption + "')";
    }
}

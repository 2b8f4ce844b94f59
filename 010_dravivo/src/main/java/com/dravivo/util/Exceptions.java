/*
 * Renders throwables and stacks of core actions as text. buildException writes a throwable's
 * message and frames, then recurses into each cause. findException walks the same cause chain to
 * pick out one exception type. buildActionStacktrace prints a stack of actions starting with the
 * most recently pushed one, describing each from its JSON meta info.
 */
package com.dravivo.util;

import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.MicroflowCall;

import java.util.Stack;

import org.json.JSONObject;

public final class Exceptions {

	private Exceptions() {
	}

	/**
	 * Appends the message (a null message prints as "null"), then one tab-indented "at" line per
	 * frame, then a "Caused by:" section for each cause until a throwable has no cause.
	 */
	public static void buildException(StringBuilder sb, Throwable t) {
		sb.append(t.getMessage()).append("\n");

		buildStackTrace(sb, t);

		if (t.getCause() != null) {
			Throwable cause = t.getCause();
			sb.append("\nCaused by:\n");
			buildException(sb, cause);
		}

	}

	private static void buildStackTrace(StringBuilder sb, Throwable t) {
		StackTraceElement[] trace = t.getStackTrace();

		for (StackTraceElement line : trace) {
			sb.append("\tat ").append(line.toString()).append("\n");
		}
	}

	/**
	 * Looks for an exception in the given stackTrace.
	 * 
	 * @param e
	 *            the exception with the given stacktrace
	 * @param type
	 *            the type of exception to be found
	 * @return <T extends Throwable> the first exception of the type found in the
	 *         given stacktrace
	 */
	public static <T extends Throwable> T findException(Throwable e, Class<T> type) {
		// Matches by exact class equality, so a subclass of type is not found; returns null when
		// no link in the cause chain has exactly that class.
		T exception = null;
		if (e.getClass() == type) {
			exception = (T) e;
		} else if (e.getCause() != null) {
			exception = findException(e.getCause(), type);
		}
		return exception;
	}

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	public static String buildActionStacktrace(Stack<CoreAction<?>> callStack) {

		StringBuilder sb = new StringBuilder();

		// Walks from the top of the stack to the bottom, so the innermost call prints first, as in
		// a Java stack trace.
		for (int i = callStack.size() - 1; i >= 0; i--) {
			sb.append("\tat ").append(getActionDescription(callStack.get(i))).append(LINE_SEPARATOR);
		}
		return sb.toString();
	}

	private static String getActionDescription(CoreAction<?> action) {
		if (action == null) {
			return "";
		}

		if (!(action instanceof MicroflowCall)) {
			return action.getMetaInfo().toString();
		}

		JSONObject microflowCallMetaInfo = action.getMetaInfo();
		String microflowName = microflowCallMetaInfo.getString("name");

		if (!microflowCallMetaInfo.has("current_activity")) {
			return microflowName;
		}
		JSONObject currentActivity = microflowCallMetaInfo.getJSONObject("current_activity");
		String currentActivityType = currentActivity.getString("type");

		String currentIteration = "";
		if (microflowCallMetaInfo.has("iteration") && microflowCallMetaInfo.has("iterations")) {
			int iteration = microflowCallMetaInfo.getInt("iteration");
			int iterations = microflowCallMetaInfo.getInt("iterations");
			currentIteration = iteration + " of " + iterations;
		}

		String currentActivityCaption = "";
		if (currentActivity.has("caption")) {
			currentActivityCaption = currentActivity.getString("caption");
		}
		// For name "Flow", iteration 2 of 5, type "Action" and caption "Save" this yields "Flow [2
		// of 5] (Action : 'Save')"; without both iteration keys the bracket part is dropped.
		return microflowName + (currentIteration.isEmpty() ? "" : " [" + currentIteration + "]") + " ("
				+ currentActivityType + " " + ": '" + currentActivityCaption + "')";
	}
}

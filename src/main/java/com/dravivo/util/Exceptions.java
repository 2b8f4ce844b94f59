/*
 * Turns throwables and action stacks into readable text. buildException writes a throwable's
 * message and frames, then recurses through the cause chain. findException searches that chain for
 * a given type. buildActionStacktrace prints a stack of CoreActions from top to bottom, describing
 * microflow frames by name, current activity and loop position.
 */
package com.dravivo.util;

import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl;
import org.json.JSONObject;

import java.util.Stack;

public final class Exceptions {
	
	private Exceptions() {
	}
	
	public static void buildException(StringBuilder sb, Throwable e) {
		sb.append(e.getMessage())
			.append("\n");

		buildStackTrace(sb, e);

		if (e.getCause() != null) {
			Throwable cause = e.getCause();
			sb.append("\nCaused by:\n");
			// Each cause is preceded by a "Caused by:" line and gets its own message and frames.
			buildException(sb, cause); // recurse
		}
	}

	private static void buildStackTrace(StringBuilder sb, Throwable e) {
		for (StackTraceElement el : e.getStackTrace()) {
			sb.append("\tat ")
				.append(el.toString())
				.append("\n");
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends Throwable> T findException(Throwable main, Class<T> toFind) {
		T result = null;

		// The throwable itself is checked before its cause, so the outermost match wins; the
		// result is null when nothing in the chain matches.
		if (toFind.isInstance(main)) {
			result = (T) main; // cast always safe because isInstance check
		} else if (main.getCause() != null)
			result = findException(main.getCause(), toFind);

		return result;
	}
	
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static String buildActionStacktrace(Stack<CoreAction<?>> stack) {
    	StringBuilder result = new StringBuilder();
		// The walk starts at the last element, the top of the Stack, so the most recent action is
		// printed first.
		for (int i = stack.size() -1 ; i >= 0 ; i--) {
		    CoreAction<?> frame = stack.get(i);
	        result.append("\tat ").append(getActionDescription(frame)).append(LINE_SEPARATOR);
		}

		return result.toString();
	}
    
    private static String getActionDescription(CoreAction<?> frame) {
        // A null frame yields an empty description, which leaves a bare "\tat " line.
        if (frame == null)
            return "";

        if (!(frame instanceof MicroflowImpl))
            return frame.getMetaInfo().toString();

        JSONObject frameMeta = frame.getMetaInfo();
        String name = frameMeta.getString("name");
        if (!frameMeta.has("current_activity"))
            return name;

        JSONObject activity = frameMeta.getJSONObject("current_activity");
        String activityType = activity.getString("type");
        String iterationInfo = "";
        // Both keys are needed; with iteration 2, iterations 5, type Type and caption Cap, the
        // result is "Name [2 of 5] (Type : 'Cap')".
        if (frameMeta.has("iteration") && frameMeta.has("iterations")) {
            int i = frameMeta.getInt("iteration");
            int imax = frameMeta.getInt("iterations");
            iterationInfo = i + " of " + imax;
        }
        
        String caption = activity.has("caption") ? activity.getString("caption") : "";
        return name + (iterationInfo.isEmpty() ? "" : " [" + iterationInfo + "]") + " (" + activityType + " " + ": '" + caption + "')";
    }

}

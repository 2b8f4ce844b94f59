package com.dravivo.core.actionmanagement;

import com.dravivo.core.CoreRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the execution of one action class. When check accepts an action, the ActionManager
 * runs the before events first, then the replacing action (or the action itself), then the after
 * events.
 *
 * @param <T> the action class this listener is registered for
 */
public abstract class ActionListener<T extends CoreAction<?>> implements Cloneable {

	private final Class<T> targetClass;
	private List<EventActionInfo> before = new ArrayList<EventActionInfo>();
	private List<EventActionInfo> after = new ArrayList<EventActionInfo>();
	/**
	 * Name of the action that replaces the target action, or null to run the target action itself.
	 */
	protected String replace;

	public ActionListener(Class<T> targetClass) {
		if (targetClass == null)
			throw new IllegalArgumentException("Target class should not be null");
		this.targetClass = targetClass;
	}

	/**
	 * Whether this listener applies to the given action.
	 */
	public abstract boolean check(T action);

	public Class<T> getTargetClass() {
		return targetClass;
	}

	/**
	 * Adds an action to run before the target action; when raiseErrorOnFalse is set, a false
	 * result aborts the target action.
	 */
	public void addBeforeEvent(String actionName, boolean raiseErrorOnFalse) {
		before.add(new EventActionInfo(actionName, raiseErrorOnFalse));
	}

	public void addAfterEvent(String actionName) {
		after.add(new EventActionInfo(actionName, false));
	}

	public List<EventActionInfo> getBefore() {
		return before;
	}

	public List<EventActionInfo> getAfter() {
		return after;
	}

	public String getReplace() {
		return replace;
	}

	/**
	 * The copy gets its own event lists, so adding events to it leaves the registered listener as
	 * it is.
	 */
	@Override
	public ActionListener<T> clone() {
		try {
			@SuppressWarnings("unchecked")
			ActionListener<T> clone = (ActionListener<T>) super.clone();
			clone.before = new ArrayList<EventActionInfo>(before);
			clone.after = new ArrayList<EventActionInfo>(after);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new CoreRuntimeException("Cloning of action listener not supported", e);
		}
	}
}

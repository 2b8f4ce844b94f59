package com.dravivo.systemwideinterfaces.core;

/**
 * One attribute or association of an IDravivoObject, holding a value of type T. Reading and
 * writing take a context, because access rights depend on it.
 *
 * @param <T> the type of the value
 */
public interface IDravivoObjectMember<T> {

	/**
	 * Whether the value of a member changed since it was loaded or committed.
	 */
	public static enum MemberState {
		/**
		 * The value is the loaded or committed one.
		 */
		UNCHANGED,
		/**
		 * The value was changed.
		 */
		CHANGED
	}

	/**
	 * Whether a member holds a value at all.
	 */
	public static enum MemberValueState {
		/**
		 * The member holds a value.
		 */
		SET,
		/**
		 * No value was set or loaded for the member.
		 */
		NOT_SET
	}

	/**
	 * @return the name of this member
	 */
	public String getName();

	/**
	 * @return the value of this member
	 */
	public T getValue(IContext context);

	/**
	 * @return the value this member had when it was loaded or committed
	 */
	public T getOriginalValue(IContext context);

	/**
	 * @return whether the value changed
	 */
	public MemberState getState();

	/**
	 * @return whether this member is virtual (its value is computed)
	 */
	public boolean isVirtual();

	/**
	 * @return whether the given context may read this member
	 */
	public boolean hasReadAccess(IContext context);

	/**
	 * @return the value of this member as a string
	 */
	public String parseValueToString(IContext context);
}

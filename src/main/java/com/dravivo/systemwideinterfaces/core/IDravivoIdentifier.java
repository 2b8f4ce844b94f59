package com.dravivo.systemwideinterfaces.core;

public interface IDravivoIdentifier {

	/**
	 * Returns the type of the object represented by this identifier
	 * @return the type of the object represented by this identifier
	 */
	public String getObjectType();

	/**
	 * Returns the long representation of the id
	 * @return
	 */
	public long toLong();
	
	/**
	 * Returns the object that this identifier is identifying
	 */
	public IDravivoObject getObject();

	public void setObject(IDravivoObject object);

	/**
	 * A copy of this identifier; ContextImpl copies the current identifier when it is cloned.
	 */
	public Object clone() throws CloneNotSupportedException;
}

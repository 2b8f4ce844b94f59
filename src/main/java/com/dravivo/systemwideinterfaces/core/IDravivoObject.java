package com.dravivo.systemwideinterfaces.core;

import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.List;
import java.util.Map;

/**
 * An instance of an entity: its identifier, its meta object and its members. Member access takes
 * a context, because what a caller may read or write depends on that context.
 */
public interface IDravivoObject {

	/**
	 * The life-cycle state of an object.
	 */
	public static enum ObjectState {
		/**
		 * Created in memory and not committed yet.
		 */
		INSTANTIATED,
		/**
		 * Committed and marked as new by the commit.
		 */
		NEW,
		/**
		 * Being committed.
		 */
		COMMITTING,
		/**
		 * Stored in the database.
		 */
		NORMAL,
		/**
		 * Stored by the runtime because another committed object refers to it.
		 */
		AUTOCOMMITTED
	}

	/**
	 * @return the identifier of this object
	 */
	public IDravivoIdentifier getId();

	/**
	 * @return the name of the entity of this object (e.g. "System.User")
	 */
	public String getType();

	/**
	 * @return the meta object of the entity of this object
	 */
	public IMetaObject getMetaObject();

	/**
	 * @return the life-cycle state of this object
	 */
	public ObjectState getState();

	/**
	 * @return whether this object is new (not stored yet)
	 */
	public boolean isNew();

	/**
	 * @return whether a member of this object has changed since it was loaded or committed
	 */
	public boolean isChanged();

	/**
	 * @return the member with the given name
	 */
	public IDravivoObjectMember<?> getMember(IContext context, String name);

	/**
	 * @return all members of this object, by name
	 */
	public Map<String, ? extends IDravivoObjectMember<?>> getMembers(IContext context);

	/**
	 * @return the members that changed since the object was loaded or committed
	 */
	public List<? extends IDravivoObjectMember<?>> getChangedMembers(IContext context);

	/**
	 * @return the value of the named member
	 */
	public <T> T getValue(IContext context, String name);

	/**
	 * Sets the value of the named member.
	 */
	public void setValue(IContext context, String name, Object value);

	/**
	 * @return whether the entity has the System.changedBy association
	 */
	public boolean hasChangedByAttribute();

	/**
	 * @return whether the entity has the System.changedDate attribute
	 */
	public boolean hasChangedDateAttribute();

	/**
	 * @return the reference (one-to-many association) members of this object
	 */
	public List<? extends IDravivoObjectMember<IDravivoIdentifier>> getReferences(IContext context);

	/**
	 * @return the reference set (many-to-many association) members of this object
	 */
	public List<? extends IDravivoObjectMember<List<IDravivoIdentifier>>> getReferenceSets(IContext context);

	/**
	 * @return whether the given context may delete this object
	 */
	public boolean hasDeleteRights(IContext context);

	/**
	 * @return a copy of this object with copies of its members
	 */
	public IDravivoObject clone() throws CloneNotSupportedException;
}

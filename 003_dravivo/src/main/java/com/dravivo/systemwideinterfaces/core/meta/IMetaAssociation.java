package com.dravivo.systemwideinterfaces.core.meta;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.UUID;

/**
 * Metadata view of an association between two entities, read through its parent and child meta
 * objects; it exposes the model's settings and does not change associations itself.
 */
public interface IMetaAssociation {

	/**
	 * Possible relations between an entity and an associated entity 
	 */
	public static enum AssociationType {
	/**
	 * A single object is associated
	 */
	REFERENCE, 
	/**
	 * Multiple objects can be associated
	 */
	REFERENCESET
	}
	
	/**
	 * Ownership of the association.
	 *
	 */
	public static enum AssociationOwner {
	/**
	 * Default ownership
	 */
	DEFAULT, 
	/**
	 * Both sides own the association
	 */
	BOTH
	}
	
	/**
	 * Specifies what to do once the parent is removed.
	 *
	 */
	public static enum DeleteBehaviourParent {	

	/**
	 * Delete the parent and leave its children in place.
	 */
	DELETEPARENTBUTKEEPCHILDS,
	/**
	 * Delete the parent and delete its children along with it.
	 */
	DELETEPARENTANDCHILDSASWELL, 
	/**
	 * Delete the parent, but only if it has no children
	 */
	DELETEPARENTONLYIFITHASNOCHILDS
	}
	
	/**
	 * Specifies what to do once the child is removed.
	 *
	 */
	public static enum DeleteBehaviourChild {
	/**
	 * Delete the child and leave its parents in place.
	 */
	DELETECHILDBUTKEEPPARENTS,
	/**
	 * Delete the child and delete its parents along with it.
	 */
	DELETECHILDANDPARENTSASWELL,
	/**
	 * Delete the child, but only if it has no parents
	 */
	DELETECHILDONLYIFITHASNOPARENTS
	}	
	
	/**
	 * @deprecated use {@link IMetaAssociation.DeleteBehaviourParent} and {@link IMetaAssociation.DeleteBehaviourChild}
	 *
	 */
	@Deprecated
	public static enum AssociationCascadingDeletion{
		/**
		 * Do not cascade 
		 */
		DONOTCASCADE,
		/**
		 * Cascade deletion only when the parent is deleted.
		 */
		CASCADEONDELETEPARENT,
		/**
		 * Cascade deletion only when the child is deleted.
		 */
		CASCADEONDELETECHILD,
		/**
		 * Cascade on both sides
		 */
		CASCADEONDELETEBOTH
	}

	
	/** 
	 * Get the association type 
	 * @return Type of this association 
	 */
	public AssociationType getType();
	
	/**
	 * Returns the name of this association
	 * @return Name of this association
	 */
	public String getName();
	
	/**
	 * Get owner of the association
	 */
	public AssociationOwner getOwner();
	
	/**
	 * Get {@link DeleteBehaviourParent} for this association	
	 */
	public DeleteBehaviourParent getDeleteBehaviourParent();
	
	/**
	 * Get {@link DeleteBehaviourChild} for this association	
	 */
	public DeleteBehaviourChild getDeleteBehaviourChild();

	/**
	 * Get the parent meta object
	 * @return Parent meta object
	 */
	public IMetaObject getParent();
	
	/**
	 * Get the child meta object
	 * @return Child meta object
	 */
	public IMetaObject getChild();

	/**
	 * @param context A valid context
	 * @return True if this association has read access on the given context.
	 */
	public boolean hasMetaDataAccess(IContext context);

	/** Returns the model GUID of this association.
	 * @return The model GUID. 
	 * */
	public UUID getModelGUID();
}

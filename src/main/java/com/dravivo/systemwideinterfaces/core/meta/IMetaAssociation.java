package com.dravivo.systemwideinterfaces.core.meta;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.UUID;

/**
 * Meta information on an association between two meta objects.
 */
public interface IMetaAssociation {

	/**
	 * @return the AssociationOwner of this association
	 */
	public AssociationOwner getOwner();

	/**
	 * @return the Child object of this association
	 */
	public IMetaObject getChild();

	/**
	 * @return the parent object of this association
	 */
	public IMetaObject getParent();

	/**
	 * @return the type of this association
	 */
	public AssociationType getType();

	/**
	 * @return the delete behaviour of the parent object regarding this association
	 */
	public DeleteBehaviourParent getDeleteBehaviourParent();

	/**
	 * @return the message key for the delete behaviour of the parent object regarding this association
	 */
	public String getDeleteBehaviourParentMessageKey();

	/**
	 * @return the delete behaviour of the child object regarding this association
	 */
	public DeleteBehaviourChild getDeleteBehaviourChild();

	/**
	 * @return the message key for the delete behaviour of the child object regarding this association
	 */
	public String getDeleteBehaviourChildMessageKey();

	/**
	 * @return the name of this association
	 */
	public String getName();

	/**
	 * @return the model guid of this association.
	 */
	public UUID getModelGUID();

	/**
	 * Returns true if the user has meta data access rights to the given association.
	 * 
	 * @param context The context.
	 * @return <code>true</code> if the user has meta data access.
	 */
	public boolean hasMetaDataAccess(IContext context);

	/**
	 * AssociationType is used by IMetaAssociation. It specifies the type of an association.
	 */
	public static enum AssociationType {
		/**
		 * Either there is a many-to-one relation
		 */
		REFERENCE,
		/**
		 * The relation is many-to-many
		 */
		REFERENCESET
	}

	/**
	 * AssociationOwner is used by IMetaAssociation. It specifies the primary owner of an association.
	 */
	public static enum AssociationOwner {
		/**
		 * Default relation, for finding one set of objects by matching the reference from the other set 
		 */
		DEFAULT,
		/**
		 * An association about which both sides are equally aware (constructed by both sides) 
		 */
		BOTH
	}

	/**
	 * DeleteBehaviourParent is used by IMetaAssociation. It specifies the behaviour for the parent
	 * when the an object is deleted 
	 */
	public static enum DeleteBehaviourParent {
		/**
		 * DeleteParentButKeepChilds
		 */
		DELETEPARENTBUTKEEPCHILDS,
		/**
		 * DeleteParentAndChildsAsWell
		 */
		DELETEPARENTANDCHILDSASWELL,
		/**
		 * DeleteParentOnlyIfItHasNoChilds
		 */
		DELETEPARENTONLYIFITHASNOCHILDS
	}

	/**
	 * DeleteBehaviourChild is used by IMetaAssociation. It specifies the behaviour for the child 
	 * when an object is deleted
	 */
	public static enum DeleteBehaviourChild {
		/**
		 * DeleteChildButKeepParents
		 */
		DELETECHILDBUTKEEPPARENTS,
		/**
		 * DeleteChildAndParentsAsWell
		 */
		DELETECHILDANDPARENTSASWELL,
		/**
		 * DeleteChildOnlyIfItHasNoParents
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
}

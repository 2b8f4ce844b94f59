/*
 * Walks the association graph outward from an object being deleted and gathers in graphList every
 * object the delete must also remove, following each association's delete behaviour.
 * collectObjectsToDelete marks the object as visited, follows parent associations first and child
 * associations second, and appends the object only after that, so objects reached by cascading
 * land in graphList before the object that led to them. A behaviour that forbids deletion while
 * related objects exist throws a DeletePrevention UserException, which ends the whole collection.
 * Related objects are always retrieved through a sudo clone of the context.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;

import java.util.Collection;
import java.util.List;

public final class DeleteBehaviorUtil
{
	private final LocalComponent component;

	public DeleteBehaviorUtil(LocalComponent component)
	{
		this.component = component;
	}

	/**
	 * Collects all objects to delete, following the delete behaviour of the
	 * associations, and throws a UserException when an object is not allowed
	 * to be deleted. Always returns true.
	 */
	public boolean collectObjectsToDelete(IContext context, IDravivoObject delObj, List<IDravivoObject> visitedObjectList, List<IDravivoObject> graphList) throws CoreException, UserException
	{
		boolean hasUnretrievableObject = true;
		// Null is ignored, and an already visited object is skipped, which stops endless recursion
		// on cyclic cascades (A cascading to B and B back to A) and adds each object to graphList
		// at most once.
		if ((delObj != null) && !visitedObjectList.contains(delObj))
		{
			// Marking before recursing is what breaks a cycle: a recursive call that reaches
			// delObj again returns at once.
			visitedObjectList.add(delObj);

			Collection<? extends IMetaAssociation> retrievedParents = component.schemeManager().getMetaObject(delObj.getType()).getMetaAssociationsParent();
			handleParentAssociations(context, delObj, visitedObjectList, graphList, retrievedParents);

			Collection<? extends IMetaAssociation> retrievedChildren = component.schemeManager().getMetaObject(delObj.getType()).getMetaAssociationsChild();
			handleChildAssociations(context, delObj, visitedObjectList, graphList, retrievedChildren);

			// Example: A cascades to child B, so B is added during the child pass and graphList
			// ends as [B, A].
			graphList.add(delObj);
		}
		return hasUnretrievableObject;
	}

	private void handleChildAssociations(IContext context, IDravivoObject delObj, List<IDravivoObject> visitedObjectList, List<IDravivoObject> graphList, Collection<? extends IMetaAssociation> retrievedChildren) throws CoreException, UserException
	{
		for (IMetaAssociation childRef : retrievedChildren)
		{
			// The cascading behaviour collects every related object recursively; the guarded
			// behaviour refuses the delete if even one exists; any other behaviour does nothing.
			switch (childRef.getDeleteBehaviourChild())
			{
				case DELETECHILDANDPARENTSASWELL:
					List<IDravivoObject> children = component.core().retrieveByPath(context.createSudoClone(), delObj, childRef.getName(), true);
					for (IDravivoObject child : children)
					{
						collectObjectsToDelete(context, child, visitedObjectList, graphList);
					}
					break;
				case DELETECHILDONLYIFITHASNOPARENTS:
					List<? extends IDravivoObject> retvobj = component.core().retrieveByPath(context.createSudoClone(), delObj, childRef.getName(), true);
					// One related object is enough to block; objects collected earlier stay in
					// graphList and visitedObjectList when the exception is thrown.
					if (retvobj.size() > 0)
					{
						String defaultMessageKey = childRef.getDeleteBehaviourChildMessageKey();
						String msgKey = component.core().getInternationalizedString(context, defaultMessageKey);
						throw new UserException(UserException.ExceptionCategory.DeletePrevention, msgKey);
					}
			}
		}
	}

	private void handleParentAssociations(IContext context, IDravivoObject delObj, List<IDravivoObject> visitedObjectList, List<IDravivoObject> graphList, Collection<? extends IMetaAssociation> retrievedParents) throws CoreException, UserException
	{
		for (IMetaAssociation parentRef : retrievedParents)
		{

			if (!component.core().isSubClassOf(parentRef.getParent().getName(), delObj.getType()))
			{
				// Don't retrieve anything if delObj is not of the specified parent type.
				continue;
			}
			switch (parentRef.getDeleteBehaviourParent())
			{
				case DELETEPARENTANDCHILDSASWELL:
					// Each parent is collected recursively, so that parent's own parent and child
					// associations are applied as well.
					List<IDravivoObject> parents = component.core().retrieveByPath(context.createSudoClone(), delObj, parentRef.getName());
					for (IDravivoObject parent : parents)
					{
						collectObjectsToDelete(context, parent, visitedObjectList, graphList);
					}
					break;
				case DELETEPARENTONLYIFITHASNOCHILDS:
					List<? extends IDravivoObject> retvobj = component.core().retrieveByPath(context.createSudoClone(), delObj, parentRef.getName());
					if (retvobj.size() > 0)
					{
						String defaultMessageKey = parentRef.getDeleteBehaviourParentMessageKey();
						String msgKey = component.core().getInternationalizedString(context, defaultMessageKey);
						throw new UserException(UserException.ExceptionCategory.DeletePrevention, msgKey);
					}
					break;
				default:
					break;
			}
		}
	}
}

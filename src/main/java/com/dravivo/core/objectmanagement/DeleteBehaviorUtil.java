/*
 * Gathers every object that must be deleted together with a given object, following the delete
 * behavior set on the associations of its type. When an association forbids the delete, it stops
 * everything with a UserException. collectObjectsToDelete recurses through the two handlers and
 * records each visited object in mxObjects, so cycles end. Each object is added to toDelete after
 * the objects it pulled in, so dependents come first. Associated objects are retrieved under a
 * sudo context, so objects the user cannot read still count.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.systemwideinterfaces.core.UserException.ExceptionCategory;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;

import java.util.Collection;
import java.util.List;

public final class DeleteBehaviorUtil {

	private final LocalComponent component;

	public DeleteBehaviorUtil(LocalComponent component) {
		this.component = component;
	}
	
	/**
	 * Always returns true, and a null or already visited object returns at once. Both lists are
	 * filled in place and shared across the recursion, so objects already in them count as visited
	 * or scheduled. For example, A cascading to B gives mxObjects [A, B] and toDelete [B, A]. The
	 * visited test uses List.contains, which relies on equals.
	 */
	public boolean collectObjectsToDelete(IContext context, IDravivoObject mxo, List<IDravivoObject> mxObjects,List<IDravivoObject> toDelete) throws CoreException, UserException {

		boolean toReturn = true;

		if (mxo != null && !mxObjects.contains(mxo)) {
			mxObjects.add(mxo);
		} else {
			return toReturn;
		}

		handleParentAssociations(context, mxo, mxObjects, toDelete, component.schemeManager().getMetaObject(mxo.getType()).getMetaAssociationsParent());
		handleChildAssociations(context, mxo, mxObjects, toDelete, component.schemeManager().getMetaObject(mxo.getType()).getMetaAssociationsChild());
		toDelete.add(mxo);
		return toReturn;

	}

	private void handleChildAssociations(IContext context, IDravivoObject mxo, List<IDravivoObject> mxObjects, List<IDravivoObject> toDelete,
			Collection<? extends IMetaAssociation> children) throws CoreException, UserException {

		for (IMetaAssociation association : children) {
			// True when one end of the association is a subclass of the other; it is passed on to
			// the retrieval.
			boolean isInheritanceReference = component.core().isSubClassOf(association.getParent(), association.getChild())
					|| component.core().isSubClassOf(association.getChild(), association.getParent());
			switch (association.getDeleteBehaviourChild()) {
			case DELETECHILDANDPARENTSASWELL:
				List<IDravivoObject> childObjects = component.core().retrieveByPath(context.getSudoContext(), mxo, association.getName(),isInheritanceReference);
				for (IDravivoObject child : childObjects) {
					collectObjectsToDelete(context, child, mxObjects, toDelete);
				}
				break;
			case DELETECHILDONLYIFITHASNOPARENTS:
				childObjects = component.core().retrieveByPath(context.getSudoContext(), mxo, association.getName(),isInheritanceReference);
				// Any linked object blocks the delete. The message is translated in the caller's
				// context, not the sudo one.
				if (childObjects.size() > 0) {
					String errMessage = component.core().getInternationalizedString(context, association.getDeleteBehaviourChildMessageKey());
					throw new UserException(ExceptionCategory.DeletePrevention, errMessage);
				}
				break;
			default:
				break;
			}
		}
	}

	private void handleParentAssociations(IContext context, IDravivoObject mxo, List<IDravivoObject> mxObjects,
			List<IDravivoObject> toDelete, Collection<? extends IMetaAssociation> parents) throws CoreException, UserException {
		
		for (IMetaAssociation association : parents) {
			// An association is handled only when the object's type is a subclass of the
			// association's parent entity; others are skipped.
			if (!component.core().isSubClassOf(association.getParent().getName(), mxo.getType())) {
				continue;
			}
			switch (association.getDeleteBehaviourParent()) {

			case DELETEPARENTANDCHILDSASWELL:
				// get children
				List<IDravivoObject> parentObjects = component.core().retrieveByPath(context.getSudoContext(), mxo, association.getName());
				for (IDravivoObject parent : parentObjects) {
					collectObjectsToDelete(context, parent, mxObjects, toDelete);
				}
				break;
			case DELETEPARENTONLYIFITHASNOCHILDS:
				
				parentObjects = component.core().retrieveByPath(context.getSudoContext(), mxo, association.getName());
				if (parentObjects.size() > 0) {
					String errMessage = component.core().getInternationalizedString(context, association.getDeleteBehaviourParentMessageKey());
					throw new UserException(ExceptionCategory.DeletePrevention, errMessage);
				}
				break;
			default:
				break;
			}
		}
	}
}

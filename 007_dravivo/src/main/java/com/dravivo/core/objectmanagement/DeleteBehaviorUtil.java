/*
 * Gathers, depth-first, every object that must be deleted along with a given object according to
 * the delete behaviours of its meta associations. When an association forbids the delete, it stops
 * with a UserException instead. collectObjectsToDelete marks the object as processed, follows
 * parent-side and then child-side associations, recursing into the related objects, and appends
 * the object itself last. Both lists belong to the caller and are shared across the recursion, and
 * whatever was added before a throw stays in them. Related objects are retrieved with the sudo
 * context, while recursion and message translation use the caller's context.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.MetaAssociation;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;

import java.util.Collection;
import java.util.List;

public final class DeleteBehaviorUtil {

	private final LocalComponent component;
	
	public DeleteBehaviorUtil(LocalComponent component){
		this.component = component;
	}
	
	/**
	 * Always returns true, so failures surface only as exceptions. The contains check relies on
	 * List.contains, which uses the objects' equals.
	 */
	public boolean collectObjectsToDelete(IContext context, IDravivoObject object, List<IDravivoObject> processedObjects, List<IDravivoObject> objectsToDelete) throws CoreException, UserException{
		boolean authProcessResult = true;
		if(object == null || processedObjects.contains(object)) // this should prevent infinite loop and we should not process the same objects multiple times
			return authProcessResult;
		
		processedObjects.add(object); //processedObjectList avoids infinite loop for zigzag processing of objects (parent-child-parent-child...)
		
		// handle parent associations
		handleParentAssociations(context, object, processedObjects, objectsToDelete, component.schemeManager().getMetaObject(object.getType()).getMetaAssociationsParent());
		//handle child associations
		handleChildAssociations(context, object, processedObjects, objectsToDelete, component.schemeManager().getMetaObject(object.getType()).getMetaAssociationsChild());
		objectsToDelete.add(object); // add the current object to objectsToDelete for final deletion
		return authProcessResult;
	}
	
	/**
	 * nestValidation is true when either end is a subclass of the other, and it is passed on to
	 * retrieveByPath. DELETECHILDANDPARENTSASWELL recurses into each retrieved object.
	 * DELETECHILDONLYIFITHASNOPARENTS throws a DeletePrevention error with the translated child
	 * role name as soon as one object is found. Other behaviours do nothing.
	 */
	private void handleChildAssociations(IContext context, IDravivoObject object, List<IDravivoObject> processedObjects,	List<IDravivoObject> objectsToDelete, Collection<MetaAssociation> metaAssociations) throws CoreException, UserException {
		boolean nestValidation; 
		for(MetaAssociation metaAssociation : metaAssociations){
			nestValidation = component.core().isSubClassOf(metaAssociation.getParentEntity(), metaAssociation.getChildEntity()) 
								|| component.core().isSubClassOf(metaAssociation.getChildEntity(), metaAssociation.getParentEntity());
			switch(metaAssociation.getDeleteBehaviourChild()){
			case DELETECHILDANDPARENTSASWELL:
				List<IDravivoObject> children = component.core().retrieveByPath(context.getSudoContext(), object, metaAssociation.getName(), nestValidation);
				for(IDravivoObject child : children){
					// collect the associated object and the objects depending on it
					collectObjectsToDelete(context, child, processedObjects, objectsToDelete);
				}
				break;
			case DELETECHILDONLYIFITHASNOPARENTS:
				List<IDravivoObject> mo= component.core().retrieveByPath(context.getSudoContext(), object, metaAssociation.getName(), nestValidation);
				if(mo.size() > 0){
					String i18String = component.core().getInternationalizedString(context, metaAssociation.getChildRoleName());
					throw new UserException(UserException.ExceptionCategory.DeletePrevention, i18String);
				}
				break;
			default:
				break;						
			}
		}
	}

	/**
	 * Retrieval here uses the two-argument retrieveByPath. DELETEPARENTANDCHILDSASWELL recurses
	 * into each retrieved object, DELETEPARENTONLYIFITHASNOCHILDS throws DeletePrevention with the
	 * translated parent role name when any object is found, and other behaviours do nothing.
	 */
	private void handleParentAssociations(IContext context, IDravivoObject object, List<IDravivoObject> processedObjects,	List<IDravivoObject> objectsToDelete, Collection<MetaAssociation> metaAssociations) throws CoreException, UserException {
		for(MetaAssociation metaAssociation : metaAssociations){
			// execute only if the current object is sub type of the parent of current association
			boolean isSubTypeofParent = component.core().isSubClassOf(metaAssociation.getParentEntity().getName(), object.getType()); 
			if(isSubTypeofParent){
				switch(metaAssociation.getDeleteBehaviourParent()){
				case DELETEPARENTANDCHILDSASWELL:
					List<IDravivoObject> parents = component.core().retrieveByPath(context.getSudoContext(), object, metaAssociation.getName());
					for(IDravivoObject parent : parents){
						// collect the associated object and the objects depending on it
						collectObjectsToDelete(context, parent, processedObjects, objectsToDelete);
					}
					break;
				case DELETEPARENTONLYIFITHASNOCHILDS:
					List<IDravivoObject> obj = component.core().retrieveByPath(context.getSudoContext(), object, metaAssociation.getName());
					if(obj.size() > 0){
						String i18String = component.core().getInternationalizedString(context, metaAssociation.getParentRoleName());
						throw new UserException(UserException.ExceptionCategory.DeletePrevention, i18String);
					}
					break;
				default:
					break;
				}
			}
		}
	}
}

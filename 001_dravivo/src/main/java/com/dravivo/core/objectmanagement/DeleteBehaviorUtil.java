/*
 * Gathers the full set of objects that deleting one object must also remove, following each
 * association delete rule on the object's meta object. collectObjectsToDelete marks the object as
 * processed, applies the parent-side rules, then the child-side rules, and only then appends the
 * object itself. Objects reached through cascades therefore land in the list before the one that
 * pulled them in. A rule that forbids deletion while related objects exist throws a UserException,
 * which stops the whole collection. Related objects are fetched through the context's sudo
 * context.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.AssociationDeleteRule;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;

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
   * Both lists are caller-owned accumulators shared by the whole recursion. A null object, or one
   * already in processedObjects, is ignored, which also ends recursion around cycles of cascading
   * associations. Returns true whenever it returns normally.
   */
  public boolean collectObjectsToDelete(IContext context, IDravivoObject obj, List<IDravivoObject> processedObjects, List<IDravivoObject> objectsToBeDeleted)
    throws CoreException, UserException
  {
    boolean success = true;
    if ((obj != null) && (!processedObjects.contains(obj)))
    {
      // Marked before recursing, so a cascade that leads back to this object stops at once.
      processedObjects.add(obj);
      
      Collection<AssociationDeleteRule> parentAssociations = component.schemeManager().getMetaObject(obj.getType()).getMetaAssociationsParent();
      handleParentAssociations(context, obj, processedObjects, objectsToBeDeleted, parentAssociations);
      
      Collection<AssociationDeleteRule> childAssociations = component.schemeManager().getMetaObject(obj.getType()).getMetaAssociationsChild();
      handleChildAssociations(context, obj, processedObjects, objectsToBeDeleted, childAssociations);
      
      objectsToBeDeleted.add(obj);
    }
    return success;
  }
  
  private void handleChildAssociations(IContext context, IDravivoObject obj, List<IDravivoObject> processedObjects, List<IDravivoObject> objectsToBeDeleted, Collection<AssociationDeleteRule> childAssociations)
    throws CoreException, UserException
  {
    for (AssociationDeleteRule rule : childAssociations)
    {
      // True when the parent and child types are in a subclass relation either way; it is passed
      // through to retrieveByPath.
      boolean bothKeepAssoc = (component.core().isSubClassOf(rule.getParent(), rule.getChild())) || (component.core().isSubClassOf(rule.getChild(), rule.getParent()));
    
      // Delete behaviour values other than these two cases leave the related objects untouched.
      switch (rule.getDeleteBehaviourChild())
      {
      case DELETECHILDANDPARENTSASWELL: 
        List<IDravivoObject> objects = component.core().retrieveByPath(context.getSudoContext(), obj, rule.getName(), bothKeepAssoc);
        for (IDravivoObject obj2 : objects) {
          collectObjectsToDelete(context, obj2, processedObjects, objectsToBeDeleted);
        }
        break;
      case DELETECHILDONLYIFITHASNOPARENTS: 
        List<IDravivoObject> objects2 = component.core().retrieveByPath(context.getSudoContext(), obj, rule.getName(), bothKeepAssoc);
        // Any related object blocks the delete and raises the rule's child error message.
        if (objects2.size() > 0)
        {
          String msg = component.core().getInternationalizedString(context, rule.getChildErrorMessage());
          throw new UserException(UserException.ExceptionCategory.DeletePrevention, msg);
        }
        break;
      }
    }
  }
  
  private void handleParentAssociations(IContext context, IDravivoObject obj, List<IDravivoObject> processedObjects, List<IDravivoObject> objectsToBeDeleted, Collection<AssociationDeleteRule> parentAssociations)
    throws CoreException, UserException
  {
    for (AssociationDeleteRule rule : parentAssociations) {
      // Parent-side rules apply only when isSubClassOf holds for the rule's parent name and this
      // object's type.
      if (component.core().isSubClassOf(rule.getParent().getName(), obj.getType())) {
        switch (rule.getDeleteBehaviourParent())
        {
        case DELETEPARENTANDCHILDSASWELL: 
          List<IDravivoObject> objects = component.core().retrieveByPath(context.getSudoContext(), obj, rule.getName());
          for (IDravivoObject obj2 : objects) {
            collectObjectsToDelete(context, obj2, processedObjects, objectsToBeDeleted);
          }
          break;
        // Any related object blocks the delete and raises the rule's parent error message.
        case DELETEPARENTONLYIFITHASNOCHILDS: 
          List<IDravivoObject> objects2 = component.core().retrieveByPath(context.getSudoContext(), obj, rule.getName());
          if (objects2.size() > 0)
          {
            String msg = component.core().getInternationalizedString(context, rule.getParentErrorMessage());
            throw new UserException(UserException.ExceptionCategory.DeletePrevention, msg);
          }
          break;
        }
      }
    }
  }
}

/*
 * Builds ModelAssociation instances from cross-association data: each gets a fresh random UUID for
 * its constructor, while the given associationUUID is stored through gUID_$eq, followed by ends,
 * names, type, owner and delete behavior. MODULE$ holds the single instance, assigned by the
 * private constructor when the static initializer runs.
 */
package com.dravivo.model.domainmodels;

import java.util.UUID;

public final  class ModelAssociation$
{
  public static ModelAssociation$ MODULE$;
  
  static
  {
    new ModelAssociation$();
  }
  
  public  ModelAssociation fromCrossAssociation(final ModelDomainModel domainModel, final UUID associationUUID, final ModelEntity parent, final ModelEntity child, final String qualifiedname, final String name, final ModelAssociationType associationType, final ModelAssociationOwner owner, final ModelDeleteBehavior deleteBehavior)
  {
    ModelAssociation association = new ModelAssociation(UUID.randomUUID(), domainModel);
    association.gUID_$eq(associationUUID);
    association.parentPointer_$eq(parent);
    association.childPointer_$eq(child);
    association.qualifiedName_$eq(qualifiedname);
    association.unqualifiedName_$eq(name);
    association._type_$eq(associationType);
    association.owner_$eq(owner);
    association.deleteBehavior_$eq(deleteBehavior);
    return association;
  }
  
  private  ModelAssociation$()
  {
    super();
    MODULE$ =  this;
  }
}

/*
 * Singleton holder whose fromCrossAssociation method builds a ModelAssociation for a given domain
 * model. It hands the identifier, parent and child entities, both names, type, owner and delete
 * behaviour to the new association one setter at a time.
 */
package com.dravivo.model.domainmodels;

import java.util.UUID;

public final class ModelAssociation$ {

    /** MODULE$ static reference to the singleton instance. */
    public static ModelAssociation$ MODULE$;

    static {
        // Creating the instance is enough, because the private constructor itself stores it in
        // MODULE$.
        new ModelAssociation$();
    }

    private ModelAssociation$() {
        super();
        MODULE$ = this;
    }

    public ModelAssociation fromCrossAssociation(final ModelDomainModel domain, final UUID guid, final ModelEntity parent, final ModelEntity child, final String qualifiedName, final String unqualifiedName, final ModelAssociationType type, final ModelAssociationOwner owner, final ModelDeleteBehavior deleteBehavior) {
        final ModelAssociation association = new ModelAssociation(domain);
        association.gUID_$eq(guid);
        association.parentPointer_$eq(parent);
        association.childPointer_$eq(child);
        association.qualifiedName_$eq(qualifiedName);
        association.unqualifiedName_$eq(unqualifiedName);
        association._type_$eq(type);
        association.owner_$eq(owner);
        association.deleteBehavior_$eq(deleteBehavior);
        return association;
    }
}

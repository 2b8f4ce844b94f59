package com.dravivo.model.domainmodels;

import java.util.UUID;

/**
 * The association that a cross association stands for, once its child entity (named by qualified
 * name, possibly in another module) is known. It lives in the cross association's domain model,
 * has a fresh ID and takes the cross association's GUID, names, type, owner and delete behavior.
 */
public class ModelAssociationFromCrossAssociation extends ModelAssociation {

    public ModelAssociationFromCrossAssociation(ModelCrossAssociation crossAssociation, ModelEntity child) {
        super(UUID.randomUUID(), crossAssociation.getContainer());
        setGUID(crossAssociation.getGUID());
        setParentPointer(crossAssociation.getParentPointer());
        setChildPointer(child);
        qualifiedName_$eq(crossAssociation.getQualifiedName());
        setUnqualifiedName(crossAssociation.getUnqualifiedName());
        _type_$eq(crossAssociation.getType());
        setOwner(crossAssociation.getOwner());
        setDeleteBehavior(crossAssociation.getDeleteBehavior());
    }
}

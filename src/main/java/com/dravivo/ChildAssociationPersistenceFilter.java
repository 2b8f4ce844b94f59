/*
 * Applies the same parent-persistable test as AssociationPersistenceFilter. PersistenceMeta uses
 * it to filter the child associations of a single entity.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

public final class ChildAssociationPersistenceFilter extends
        AbstractFunction1<IMetaAssociation, Object> implements Serializable {

    public static final long SERIAL_VERSION_ID = 0L;

    public final boolean isParentPersistable(IMetaAssociation association) {
        return association.getParent().isPersistable();
    }

    // Scala function entry point; boxes the filter result
    @Override
    public final Object apply(IMetaAssociation v1) {
        // The boolean result is autoboxed because Function1 here returns Object.
        return isParentPersistable(v1);
    }

}

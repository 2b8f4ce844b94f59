/*
 * Singleton holding persistability lookups over the core's meta model. The collection methods
 * convert a Java collection to Scala, filter it with one of the predicate classes, and wrap the
 * result back as Java. The single-item lookups throw CoreRuntimeException when the item they find
 * is not persistable.
 */
package com.dravivo;

import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.Collection;

import scala.collection.JavaConversions$;

public final class PersistenceMeta {

    /**
     * Assigned by the private constructor, which the static initializer runs once when the class
     * loads.
     */
    public static PersistenceMeta MODULE$;

    static {
        new PersistenceMeta();
    }

    public Iterable<IMetaObject> getPersistableObjects(ICore core) {
        return JavaConversions$.MODULE$.asJavaIterable((scala.collection.Iterable) JavaConversions$.MODULE$.iterableAsScalaIterable(core.getMetaObjects()).filter(new ObjectPersistenceFilter()));
    }
    
    public Iterable<IMetaAssociation> getPersistableAssociations(ICore core) {
        return JavaConversions$.MODULE$.asJavaIterable((scala.collection.Iterable) JavaConversions$.MODULE$.iterableAsScalaIterable(core.getMetaAssociations()).filter(new AssociationPersistenceFilter()));
    }

    public IMetaObject getPersistableObject(ICore core, String entityName) {
        IMetaObject metaEntity = core.getMetaObject(entityName);
        // Unlike the association lookups, this one throws on a non-persistable result instead of
        // returning it.
        if (metaEntity.isPersistable()) {
            return metaEntity;
        }
        throw new CoreRuntimeException ("'" + entityName + "' is not a persistable entity");
    }
    
    public IMetaAssociation getPersistableChildAssociation(IMetaObject entity, String associationName) {
        IMetaAssociation association = entity.getMetaAssociationChild(associationName);
        // A missing child association is returned as null; only one that exists with a
        // non-persistable parent throws.
        if (association != null
                && !association.getParent().isPersistable()) {
            throw new CoreRuntimeException ("'" + associationName
                    + "' is not a persistable association");
        }
        return association;
    }
    
    public IMetaAssociation getPersistableAssociation(IMetaObject entity, String associationName) {
        IMetaAssociation association;
        // The parent-side association is tried first and returned without any persistability
        // check; the child side is used, and checked, only when no parent-side match exists.
        association = entity.getMetaAssociationParent(associationName);
        if (association == null) {
            association = entity.getMetaAssociationChild(associationName);
            if (association != null
                    && !association.getParent().isPersistable())
                throw new CoreRuntimeException ("'" + association.getParent().getName()
                        + "' is not a persistable entity");
        }
        return association;
    }
    
    public Collection<IMetaAssociation> getPersistableChildAssociations(IMetaObject entity) {
        // The cast fixes the element type of the raw collection so it can be converted and
        // filtered.
        return JavaConversions$.MODULE$.asJavaCollection((scala.collection.Iterable) JavaConversions$.MODULE$.collectionAsScalaIterable((Collection<IMetaAssociation>) entity.getMetaAssociationsChild()).filter(new ChildAssociationPersistenceFilter()));
    }
    
    private PersistenceMeta() {
        MODULE$ = this;
    }

}

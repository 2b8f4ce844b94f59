/*
 * Builds the DomainModel that the persistable meta model implies. buildModel turns every
 * persistable meta object into an Entity with attributes and indexes, then adds every persistable
 * association as a link between two entities; that order is required, since addAssociation looks
 * both ends up in the schema by GUID. The small function classes here carry the mapper and the
 * target schema or entity into each foreach and map step. Generated attributes and indexes get
 * UUIDs from UuidGenerator.nameBasedUuid over a fixed name and the owning entity's GUID.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaAssociation;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectIndex;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaPrimitive;

import com.dravivo.core.component.ICore;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.systemwideinterfaces.SystemModuleConstants;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.UUID;

import scala.Predef$;
import scala.collection.Iterable$;
import scala.collection.JavaConversions$;
import scala.collection.TraversableOnce;
import scala.collection.immutable.StringOps;
import scala.math.Ordering;
import scala.reflect.ClassTag$;
import scala.runtime.BoxesRunTime;

public final class SchemaModelBuilder
{
    public static SchemaModelBuilder MODULE$;

    static {
        new SchemaModelBuilder();
    }

    private SchemaModelBuilder()
    {
       MODULE$ = this;
    }

    public DomainModel buildModel(ICore core, final SqlNameMapper nameMapper)
    {
        final DomainModel schema = new DomainModel();

        JavaConversions$.MODULE$.iterableAsScalaIterable(PersistenceMeta.MODULE$.getPersistableObjects(core)).foreach(
            new ObjectAdder(nameMapper, schema)
        );
        JavaConversions$.MODULE$.iterableAsScalaIterable(PersistenceMeta.MODULE$.getPersistableAssociations(core)).foreach(
            new AssociationAdder(nameMapper, schema)
        );

        return schema;
    }

    public void addObject(MetaObject objectInfo, SqlNameMapper nameMapper, DomainModel schema)
    {
        UUID guid = objectInfo.getModelEntity().getGUID();

        String tableName = nameMapper.getTableName(objectInfo);
        // A top-level object gets a null extension; a sub-object records its super object's entity
        // GUID.
        UUID extension = objectInfo.getSuperObject() == null ? null : objectInfo.getSuperObject().getModelEntity().getGUID();
        Entity newEntity = new Entity(
            guid,
            objectInfo.getName(),
            tableName,
            extension
        );
        // Attributes go in before indexes, because IndexColumnAdder resolves each index column
        // through entity.getAttribute by GUID.
        JavaConversions$.MODULE$.iterableAsScalaIterable(objectInfo.getNonVirtualDeclaredMetaPrimitives()).foreach(
            new PrimitiveAdder(nameMapper, newEntity)
        );
        JavaConversions$.MODULE$.iterableAsScalaIterable(objectInfo.getIndices()).foreach(
            new IndexAdder(objectInfo, nameMapper, newEntity)
        );

        // Only objects with sub-objects get this extra string column of length 255, defaulting to
        // the entity's name, plus a one-column ascending index on it.
        if (objectInfo.getSubObjects().size() > 0) {
            // Both UUIDs combine the owning object's GUID with the fixed column name, suffixed by
            // "_index" for the index.
            UUID submeteObjectNameUUID = UuidGenerator.nameBasedUuid(
                SystemColumns.SUBMETAOBJECT_NAME,
                objectInfo.getModelEntity().getGUID()
            );
            Attribute submeteObjectNameAttribute = new Attribute(
                submeteObjectNameUUID,
                newEntity,
                SystemColumns.SUBMETAOBJECT_NAME,
                nameMapper.getSubMetaObjectColumnName(),
                IMetaPrimitive.PrimitiveType.String,
                255,
                newEntity.getName()
            );
            newEntity.addAttribute(submeteObjectNameAttribute);

            UUID indexUUID = UuidGenerator.nameBasedUuid(
                SystemColumns.SUBMETAOBJECT_NAME + "_index",
                objectInfo.getModelEntity().getGUID()
            );
            EntityIndexSpec index = new EntityIndexSpec(
                indexUUID,
                newEntity,
                nameMapper.getIndexName(objectInfo.getName(), new String[] { SystemColumns.SUBMETAOBJECT_NAME })
            );
            // As in IndexColumnAdder, the column carries the index's UUID.
            EntityIndexColumn indexColumnSubObjectName = new EntityIndexColumn(
                indexUUID,
                submeteObjectNameAttribute,
                SortDirection.ASC
            );
            index.addIndexColumn(indexColumnSubObjectName);
            newEntity.addIndex(index);
        }

        schema.addEntity(newEntity);
    }

    public void addAssociation(MetaAssociation association, SqlNameMapper nameMapper, DomainModel schema)
    {
        // The association's parent object is the owner; the link is recorded on both entities, as
        // a parent association on the owner's and a child association on the other end's.
        MetaObject owner = association.getParent();
        ModelEntity ownerEntity = owner.getModelEntity();

        Entity parent = schema.getEntity(ownerEntity.getGUID());
        Entity child = schema.getEntity(association.getChild().getModelEntity().getGUID());

        Association newAssociation = new Association(
            association.getModelGUID(),
            association.getName(),
            nameMapper.getJoinTableName(association),
            parent,
            child,
            nameMapper.getUniqueForeignKeyColumn(association),
            nameMapper.getUniqueInverseForeignKeyColumn(association)
        );
        parent.addParentAssociation(newAssociation);
        child.addChildAssociation(newAssociation);

        // Indexes for owner and changedBy attributes of top level non-submeta objects
        if (owner.getSuperObject() == null) {
            // The owner branch applies only if the object has an owner attribute and the
            // association's GUID equals the UUID derived from OWNER and the owner entity's GUID;
            // the index then has the association itself as its single column.
            if (owner.hasOwnerAttr() && UuidGenerator.nameBasedUuid(SystemModuleConstants.OWNER, ownerEntity.getGUID()).equals(association.getModelGUID())) {
                UUID indexUUID = UuidGenerator.nameBasedUuid(SystemModuleConstants.OWNER + "_index", ownerEntity.getGUID());
                EntityIndexSpec index = new EntityIndexSpec(
                    indexUUID,
                    parent,
                    nameMapper.getIndexName(parent.getName(), new String[] { newAssociation.getName() })
                );
                EntityIndexColumn indexColumn = new EntityIndexColumn(
                    indexUUID,
                    newAssociation,
                    SortDirection.ASC
                );
                index.addIndexColumn(indexColumn);
                parent.addIndex(index);

            } else if (owner.hasChangedByAttr() && UuidGenerator.nameBasedUuid(SystemModuleConstants.CHANGED_BY, ownerEntity.getGUID()).equals(association.getModelGUID())) {
                // Reached only when the owner test fails; mirrors it with CHANGED_BY in both
                // UUIDs.
                UUID indexUUID = UuidGenerator.nameBasedUuid(SystemModuleConstants.CHANGED_BY + "_index", ownerEntity.getGUID());
                EntityIndexSpec index = new EntityIndexSpec(
                    indexUUID,
                    parent,
                    nameMapper.getIndexName(parent.getName(), new String[] { newAssociation.getName() })
                );
                EntityIndexColumn indexColumn = new EntityIndexColumn(
                    indexUUID,
                    newAssociation,
                    SortDirection.ASC
                );
                index.addIndexColumn(indexColumn);
                parent.addIndex(index);
            }
        }

        // Custom means neither owner nor changed-by link by GUID; only these get an index name
        // built from the association, child and parent names, whatever the attribute flags or
        // super object.
        if (isCustomAssociation(association, ownerEntity)) {
            String index = nameMapper.getIndexName(newAssociation.getName(), newAssociation.getChild().getName(), newAssociation.getParent().getName());

            newAssociation.setIndexName(index);
        }
    }

    /**
     * Recomputes both system association UUIDs from the owner entity's GUID and returns true when
     * the association's GUID matches neither; for an owner with GUID g, an association whose GUID
     * equals nameBasedUuid(OWNER, g) gives false.
     */
    public boolean isCustomAssociation(MetaAssociation association, ModelEntity ownerEntity)
    {
        return (
            ! UuidGenerator.nameBasedUuid(SystemModuleConstants.OWNER, ownerEntity.getGUID()).equals(association.getModelGUID())
            &&
            ! UuidGenerator.nameBasedUuid(SystemModuleConstants.CHANGED_BY, ownerEntity.getGUID()).equals(association.getModelGUID())
        );
    }

    public final void addPrimitive(MetaPrimitive prim, SqlNameMapper nameMapper, Entity entity)
    {
        int length;

        if (IMetaPrimitive.PrimitiveType.Enum.equals(prim.getType())) {
            // Enum columns must fit both the declared length and the longest identifier
            scala.collection.immutable.List enumLengths = ((TraversableOnce) ((scala.collection.Iterable) JavaConversions$.MODULE$.iterableAsScalaIterable(prim.getEnumValues())).map(new EnumLengthMapper(), Iterable$.MODULE$.canBuildFrom())).toList();
            // Prepending the declared length keeps the list non-empty for max: declared 10 with
            // identifiers of lengths 4 and 12 gives 12, and no enum values gives 10.
            length = BoxesRunTime.unboxToInt(enumLengths.$colon$colon(BoxesRunTime.boxToInteger(prim.getLength())).max(Ordering.Int$.MODULE$));
        } else {
            length = prim.getLength();
        }

        // The column name comes from getUniqueColumnName, while the attribute keeps the
        // primitive's name and model GUID, the GUID IndexColumnAdder looks up.
        Attribute newAttribute = new Attribute(
            prim.getModelGUID(),
            entity,
            prim.getName(),
            nameMapper.getUniqueColumnName(prim),
            prim.getType(),
            length,
            prim.getDefaultValue()
        );

        // AutoNumber primitives get a sequence starting at the default value parsed as a long,
        // with the second value one less: default "100" gives 100 and 99. A default that does not
        // parse as a long throws NumberFormatException here.
        if (IMetaPrimitive.PrimitiveType.AutoNumber.equals(prim.getType())) {
            newAttribute.setSequence(new AttributeSequence(
                newAttribute,
                nameMapper.getSequenceName(newAttribute),
                new StringOps(Predef$.MODULE$.augmentString(prim.getDefaultValue())).toLong(),
                Predef$.MODULE$.long2Long(new StringOps(Predef$.MODULE$.augmentString(prim.getDefaultValue())).toLong() - 1L)
            ));
        }

        entity.addAttribute(newAttribute);
    }

    public final void addIndex(MetaObjectIndex indexInfo, MetaObject info, SqlNameMapper nameMapper, Entity entity)
    {
        UUID uuid = indexInfo.getModelGUID();

        // Attribute names, in the order getAttributes yields them, become the name array for
        // getIndexName; the same attributes are walked again below for the columns.
        scala.collection.Iterable attributeNames = (scala.collection.Iterable) ((scala.collection.Iterable) JavaConversions$.MODULE$.iterableAsScalaIterable(indexInfo.getAttributes())).map(
            new AttributeNameMapper(), Iterable$.MODULE$.canBuildFrom()
        );

        final EntityIndexSpec index = new EntityIndexSpec(
            uuid,
            entity,
            nameMapper.getIndexName(
                info.getName(),
                (String[]) attributeNames.toArray(ClassTag$.MODULE$.apply(String.class))
            )
        );

        JavaConversions$.MODULE$.iterableAsScalaIterable(indexInfo.getAttributes()).foreach(
            new IndexColumnAdder(entity, uuid, index)
        );

        entity.addIndex(index);
    }
}

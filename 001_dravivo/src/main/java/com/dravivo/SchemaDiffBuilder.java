/*
 * Works out how the schema metadata stored in the database differs from the schema the running
 * model defines, and turns each difference into EntityChange records that carry column deltas,
 * index changes and metadata statements. buildUpdate first reads the stored version and may stop
 * early, either for versions before 3.0 or when migration already produced statements. Otherwise
 * it loads both entity graphs, links them, walks the stored graph to find drops and then the model
 * graph to find additions, renames and alterations. Both walks share one cache of changes keyed by
 * entity or association id, and two per-side caches of Table definitions.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Compares the database schema with the model's schema and produces change
 * descriptions for every mismatch.
 *
 * Statements that update the stored schema metadata are built by
 * {@link QueryStatementBuilder}.
 */
public class SchemaDiffBuilder {

    /**
     * Data store that supplies the version info, SQL generator, connections and the model
     * component used throughout.
     */
    private final DataStore context;
    /**
     * One change per entity or association id, shared by both diff walks; insertion order is kept,
     * and it becomes the order of the returned changes.
     */
    private final Map<UUID, EntityChange> changesById = Maps.newLinkedHashMap();
    /**
     * Cache of Table definitions for the stored side, keyed by entity id, or by association id or
     * owning entity id in getAttribute.
     */
    private final Map<UUID, Table> databaseEntities = Maps.newHashMap();
    /**
     * Same cache as databaseEntities, but for tables built from the model side.
     */
    private final Map<UUID, Table> modelEntities = Maps.newHashMap();
    /**
     * Also the store's version info: it assigns names to the stored graph, builds temporary names
     * and, via columnName, the id column name.
     */
    private final NameGenerator nameGenerator;
    private final EntityDefinitions definitionFactory;

    /**
     * Sets up only the helpers; the caches start empty, and are filled during buildUpdate.
     */
    public SchemaDiffBuilder(DataStore dataStore) {
        this.context = dataStore;
        this.nameGenerator = dataStore.getVersionInfo();
        this.definitionFactory = new EntityDefinitions(dataStore);
}

    /**
     * DDL from version migration is appended to ddlStatements; when any is produced, the returned
     * diff has its version but no changes. In every other case the diff gets the full change list,
     * with forced recreations first and then the changes in the order they were first created.
     */
    public EntityDiff buildUpdate(List<SqlStatement> ddlStatements) throws ConnectionBusRuntimeException {

        // Load the schema version that is currently stored in the database.
        EntityDiff result = new EntityDiff();
        // Fills the version of the returned diff; a null version means no schema metadata is
        // stored yet.
        new ModelVersionReader(this.context).read(result);

        // Schemas stored before version 3.0 are not compared.
        if (result.getVersion() != null && result.getVersion().compareTo(QualifiedName.parse("3.0")) < 0) {
            return result;
        }

        // Migration statements found for the stored version are returned without comparing.
        if (result.getVersion() != null) {
            // The migration step sees the stored version through result and writes into the
            // caller's list, so the size check below detects its output.
            ConnectionBusVersionMigration.migrate(ddlStatements, this.context, result);
            if (ddlStatements.size() > 0) {
                return result;
            }
        }

        // Collects all entity changes.
        List<EntityChange> recreateList = Lists.newArrayList();
        // One statement builder serves both walks; each call appends metadata statements to the
        // list of the change it is given.
        QueryStatementBuilder mdlReader = new QueryStatementBuilder(this.context);

        // Load both schemas and derive generated names for the database entities.
        EntityGraph oldEntities = null;
        if (result.getVersion() != null) {
            oldEntities = SchemaInitializer.MODULE$.loadSchema(this.context);
        } else {
            // Without a stored version the stored side is empty, which triggers the full recreate
            // branch below.
            oldEntities = new EntityGraph();
        }

        // Names are assigned to the stored graph before the model graph is loaded with the same
        // generator.
        this.nameGenerator.assignNames(oldEntities);
        EntityGraph newEntities = ModelSchemaLoader.load(this.context.getComponent().core(), this.nameGenerator);

        // Populate child hierarchies.
        linkParents(newEntities);
        linkParents(oldEntities);
        // Gives model association attributes the linked value of the stored attribute with the
        // same entity id and name, so later comparisons start from the stored counter.
        linkAssociations(oldEntities, newEntities);

        // No versioning has been defined, thus recreate all entities.
        if (oldEntities.getEntities().size() == 0) {
            // Recreate changes built here have no database table; they go ahead of every change
            // found by the comparison.
            for (Table t : SchemaEntityLister.list(nameGenerator)) {
                EntityChange change = new EntityChange(null, t);
                change.setRecreated(true);
                recreateList.add(change);
            }
        }

        // Compare the entities.
        diffDatabaseEntities(newEntities, oldEntities, mdlReader);
        diffModelEntities(newEntities, oldEntities, mdlReader, nameGenerator);

        // Add all entity changes we've found to the recreate list.
        recreateList.addAll(this.changesById.values());

        result.setChanges(recreateList);
        return result;
    }

    /**
     * Registers each entity as a child of its parent in the same graph; the parent must be present
     * in that graph, and children are added in iteration order.
     */
    private static void linkParents(EntityGraph newEntities) {
        for (EntityInfo entity : newEntities.getEntities()) {
            if (entity.getParentId() != null) {
                EntityInfo parentEntity = newEntities.getEntityById(entity.getParentId());
                parentEntity.addChild(entity);
            }
        }
    }

    /**
     * Despite the names, the first graph is the stored one and the second is the model: values
     * flow from stored link records into model link records.
     */
    private static void linkAssociations(EntityGraph oldEntities, EntityGraph newEntities) {
        for (EntityInfo newEntity : oldEntities.getEntities()) {
            for (AttributeInfo newAttr : newEntity.getAttributes()) {
                if (newAttr.isAssociation()) {
                    EntityInfo oldEntity = newEntities.getEntityById(newEntity.getId());
                    if (oldEntity != null) {
                        AttributeInfo oldAttr = oldEntity.getAttribute(newAttr.getName());
                        if (oldAttr != null && oldAttr.isAssociation()) {
                            // Only pairs that are associations on both sides are touched; an
                            // attribute missing from the model entity, or one that is no longer an
                            // association, keeps its own value.
                            oldAttr.getLinkRecord().setValue(newAttr.getLinkRecord().getLinkedValue());
                        }
                    }
                }
            }

        }
    }

    /**
     * Walks the stored (database) schema and records what the model no longer has.
     */
    private void diffDatabaseEntities(EntityGraph newEntities, EntityGraph oldEntities, QueryStatementBuilder mdlReader) {
        // Here newEntity comes from the stored graph and oldEntity is its model counterpart by id,
        // or null; getEntityChange puts the stored table first.
        for (EntityInfo newEntity : oldEntities.getEntities()) {
            EntityInfo oldEntity = newEntities.getEntityById(newEntity.getId());
            EntityChange entityChange = getEntityChange(newEntity, oldEntity);

            // The entity no longer exists; drop it.
            if (oldEntity == null) {
                if (newEntity.getParentId() != null) {
                    // A dropped subclass gets a tree of its stored hierarchy, so that the parent
                    // and child tables can be adjusted along with it.
                    entityChange.setDatabaseTree(buildEntityTree(oldEntities, entityChange.getDatabaseTable(), newEntity, SchemaSide.DATABASE, this.nameGenerator));
                    entityChange.setParentChanged(true);
                }
                entityChange.setDropped(true);
                mdlReader.deleteRecord(entityChange.getStatements(), newEntity);
                for (AssociationInfo newDetail : newEntity.getAssociations()) {

                    // System.owner and System.changedBy links are recorded on the entity's own
                    // change; every other association gets its own change, keyed by the
                    // association id, and marked dropped.
                    if (("System.owner".equals(newDetail.getName())) || ("System.changedBy".equals(newDetail.getName()))) {
                        mdlReader.deleteDetail(entityChange.getStatements(), newDetail);
                    } else {
                        EntityChange attributeChange = getAttributeChange(newDetail, null, false);
                        attributeChange.setDropped(true);
                        mdlReader.deleteDetail(attributeChange.getStatements(), newDetail);
                    }
                }
            } else {
                // Drop attributes the model no longer has.
                for (AttributeInfo newAttribute : newEntity.getAttributes()) {
                    AttributeInfo oldAttribute = oldEntity.getAttribute(newAttribute.getName());

                    if (oldAttribute == null) {
                        // Attributes are matched by name, not id; a name missing from the model
                        // yields a delta with only a database column.
                        resolveColumnChange(entityChange, newAttribute, oldAttribute).setDropped(true);
                        mdlReader.deleteChildRecord(entityChange.getStatements(), newAttribute);
                    }
                }

                // Drop associations that are missing or now point to another entity.
                for (AssociationInfo newDetail : newEntity.getAssociations()) {
                    AssociationInfo oldDetail = oldEntity.getAssociation(newDetail.getId());
                    // An association is kept only when it still exists by id and points to the
                    // same child entity; one whose child entity changed is dropped here and
                    // re-added by the model walk.
                    if (oldDetail != null && oldDetail.getChildEntity().getId().equals(newDetail.getChildEntity().getId())) {
                        continue;
                    }
                    if (("System.owner".equals(newDetail.getName())) || ("System.changedBy".equals(newDetail.getName()))) {
                        // For system associations only the child column on the entity table is
                        // dropped, so no separate association change is created.
                        ColumnDelta columnChange = createColumnChange(entityChange, newDetail.getChildColumn(), null);
                        columnChange.setDropped(true);
                        mdlReader.deleteDetail(entityChange.getStatements(), newDetail);
                    } else {
                        EntityChange attributeChange = getAttributeChange(newDetail, oldDetail, false);
                        attributeChange.setDropped(true);
                        mdlReader.deleteDetail(attributeChange.getStatements(), newDetail);
                    }
                }

                // Drop indexes the model no longer has.
                for (NestedRecord index : newEntity.getIndexes()) {
                    NestedRecord oldIndex = oldEntity.getIndex(index.getId());
                    // An index change already registered under the same name is skipped, so that
                    // the same index is not dropped twice.
                    if (oldIndex == null && entityChange.findIndexChange(index.getName()) == null) {
                        ColumnInfo oldIndexInfo = definitionFactory.createIndexInfo(entityChange.getDatabaseTable(), index);
                        entityChange.addDroppedIndex(oldIndexInfo);
                        mdlReader.deleteNestedRecord(entityChange.getStatements(), index);
                    }
                }
            }
        }
    }

    /**
     * Walks each entity in the live model and finds what changed relative to the stored schema.
     */
    private void diffModelEntities(EntityGraph newEntities, EntityGraph oldEntities, QueryStatementBuilder mdlReader, NameGenerator nameGenerator) {
        // Mirror of the stored walk: newEntity is from the model and oldEntity is the stored
        // entity with the same id, or null.
        for (EntityInfo newEntity : newEntities.getEntities()) {
            EntityInfo oldEntity = oldEntities.getEntityById(newEntity.getId());
            boolean changed = false;
            EntityChange entityChange = getEntityChange(oldEntity, newEntity);

            // If the entity is new to the database, add it.
            if (oldEntity == null) {
                entityChange.setRecreated(true);
                mdlReader.insertRecord(entityChange.getStatements(), newEntity);
                // A brand-new entity has no stored associations, so every association it has is
                // inserted by diffAssociationLinks; attributes and indexes are not diffed for it.
                diffAssociationLinks(newEntity, oldEntity, mdlReader, oldEntities);
                continue;
            }

            // The stored graph is passed in for the name-collision checks inside diffEntityName.
            changed = diffEntityName(oldEntities, mdlReader, nameGenerator, newEntity, oldEntity, entityChange);
            if (diffGeneralization(newEntity, oldEntity, entityChange)) {
                changed = true;
            }
            if (changed) {
                // Both hierarchy trees are built only when the name or parent changed, since only
                // then do related tables need to be rewritten.
                entityChange.setDatabaseTree(buildEntityTree(oldEntities, entityChange.getDatabaseTable(), oldEntity, SchemaSide.DATABASE, nameGenerator));
                entityChange.setModelTree(buildEntityTree(newEntities, entityChange.getModelTable(), newEntity, SchemaSide.MODEL, nameGenerator));
                mdlReader.updateRecord(entityChange.getStatements(), newEntity);
            }

            // Attribute, association and index diffs run for every existing entity, whether or not
            // it was renamed.
            diffAssociations(newEntity, oldEntity, entityChange, mdlReader, oldEntities);
            diffAssociationLinks(newEntity, oldEntity, mdlReader, oldEntities);
            diffIndexes(newEntity, oldEntity, entityChange, mdlReader);
        }
    }

    private boolean diffGeneralization(EntityInfo newEntity, EntityInfo oldEntity, EntityChange entityChange) {
        // ObjectUtils.equals is null-safe, so two entities without a parent count as unchanged.
        if (ObjectUtils.equals(newEntity.getParentId(), oldEntity.getParentId())) {
            return false;
        }

        // The flags follow the argument order: a null parent on the first argument marks a removed
        // generalization, and a null parent on the second marks an added one.
        if ((newEntity.getParentId() == null)) {
            entityChange.setGeneralizationRemoved(true);
        } else if ((oldEntity.getParentId() == null)) {
            entityChange.setGeneralizationAdded(true);
        } else {
            entityChange.setGeneralizationChanged(true);
        }
        return true;
    }

    /**
     * The graph parameter receives the stored graph, so temporary names are chosen when the
     * model's table or link name is already taken on the stored side.
     */
    private boolean diffEntityName(EntityGraph newEntities, QueryStatementBuilder mdlReader, NameGenerator nameGenerator, EntityInfo newEntity, EntityInfo oldEntity, EntityChange entityChange) {
        boolean changed = false;
        if (!newEntity.getName().equals(oldEntity.getName())) {
            if (containsName(newEntity.getTableName(), newEntities)) {
                // A temporary table name lets the rename go through an unused name when the target
                // name is still in use by a stored entity or association table.
                entityChange.setTempName(nameGenerator.generate(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0));
            }
            entityChange.setRenamed(true);
            for (AssociationInfo newAssociation : newEntity.getAssociations()) {
                // System links already stored for this entity have their metadata rewritten, since
                // their stored details depend on the entity name.
                if ((("System.owner".equals(newAssociation.getName())) || ("System.changedBy".equals(newAssociation.getName()))) && oldEntity.getAssociation(newAssociation.getId()) != null) {
                    mdlReader.updateDetail(entityChange.getStatements(), newAssociation);
                }
            }
            for (AttributeInfo newAttribute : newEntity.getAttributes()) {
                AttributeInfo oldAttribute = oldEntity.getAttribute(newAttribute.getName());
                if (!newAttribute.isAssociation() || oldAttribute == null || !oldAttribute.isAssociation()) {
                    continue;
                }
                // Only attributes that are associations on both sides and whose link record name
                // differs get an association-renamed column delta.
                if (!newAttribute.getLinkRecord().getName().equals(oldAttribute.getLinkRecord().getName())) {
                    ColumnDelta columnChange = resolveColumnChange(entityChange, oldAttribute, newAttribute);
                    columnChange.setAssociationRenamed(true);
                    // A temporary link name is used when the entity itself carries a rename source
                    // or when the new link name is still used by some stored attribute.
                    if (entityChange.getRenamedFrom() != null || isAssociationReferenced(newAttribute.getLinkRecord().getName(), newEntities)) {
                        columnChange.setTempName(nameGenerator.generate(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0));
                    }
                    mdlReader.updateLinkName(entityChange.getStatements(), newAttribute.getLinkRecord());
                }
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Matches the table name against every entity table and every association table in the graph;
     * the first hit returns true, and an empty graph returns false.
     */
    private static boolean containsName(String tableName, EntityGraph newEntities) {
        for (EntityInfo entity : newEntities.getEntities()) {
            if (entity.getTableName().equals(tableName)) {
                return true;
            }
            for (AssociationInfo detail : entity.getAssociations()) {
                if (detail.getTableName().equals(tableName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when any association attribute in the graph already uses the given link record
     * name.
     */
    private boolean isAssociationReferenced(String linkRecordName, EntityGraph newEntities) {
        for (EntityInfo entity : newEntities.getEntities()) {
            for (AttributeInfo attribute : entity.getAttributes()) {
                if (attribute.isAssociation() && (attribute.getLinkRecord().getName().equals(linkRecordName))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a node for the entity with its association columns, then hangs the full ancestor
     * chain above it and the full descendant tree below it, all taken from the given side's cached
     * tables.
     */
    private AssociationLink buildEntityTree(EntityGraph newEntities, Table table, EntityInfo entity, SchemaSide context, NameGenerator nameGenerator) {
        AssociationLink tree = new AssociationLink(entity.getName(), table);
        tree.setColumns(buildAttributeList(entity, context));

        attachParentTree(newEntities, tree, entity, context, nameGenerator);
        attachChildTrees(newEntities, tree, entity, context, nameGenerator);

        return tree;
    }

    /**
     * Recurses up one parent per level until an entity without a parent; each ancestor node holds
     * only its own association columns, not its other children.
     */
    private void attachParentTree(EntityGraph newEntities, AssociationLink tree, EntityInfo entity, SchemaSide context, NameGenerator nameGenerator) {
        if (entity.getParentId() != null) {

            EntityInfo parentInfo = newEntities.getEntityById(entity.getParentId());
            Table parentTable = getEntity(parentInfo, context);
            AssociationLink parentTree = new AssociationLink(parentInfo.getName(), parentTable);
            parentTree.setColumns(buildAttributeList(parentInfo, context));
            tree.setParent(parentTree);
            attachParentTree(newEntities, parentTree, parentInfo, context, nameGenerator);
        }
    }

    /**
     * Depth-first over the children registered by linkParents; an entity without children adds
     * nothing.
     */
    private void attachChildTrees(EntityGraph newEntities, AssociationLink tree, EntityInfo entity, SchemaSide context, NameGenerator nameGenerator) {
        for (EntityInfo child : entity.getChildren()) {
            Table childTable = getEntity(child, context);
            AssociationLink childTree = new AssociationLink(child.getName(), childTable);
            childTree.setColumns(buildAttributeList(child, context));
            tree.addChild(childTree);
            attachChildTrees(newEntities, childTree, child, context, nameGenerator);
        }
    }

    /**
     * Collects, per association table, the columns that point at this entity: forward links give
     * the parent column, and reverse links give the child column. System associations are left out
     * of the forward pass and flagged in the reverse pass.
     */
    private List<ColumnSpec> buildAttributeList(EntityInfo entity, SchemaSide modelOrDatabase) {
        List<ColumnSpec> list = Lists.newArrayList();
        for (AssociationInfo attribute : entity.getAssociations()) {
            if (!(("System.owner".equals(attribute.getName())) || ("System.changedBy".equals(attribute.getName())))) {
                Table attribute1 = getAttribute(attribute, modelOrDatabase, false);
                List<Column> columns = Lists.newArrayList();
                columns.add(attribute1.getColumn(attribute.getParentColumn()));
                // A self-association lists both its columns here, and the reverse pass below skips
                // it so it is not counted twice.
                if (attribute.getParentEntity().getId().equals(attribute.getChildEntity().getId())) {
                    columns.add(attribute1.getColumn(attribute.getChildColumn()));
                }
                list.add(new ColumnSpec(attribute1, columns, false));
            }
        }
        for (AssociationInfo attribute : entity.getReverseAssociations()) {
            if (!attribute.getParentEntity().getId().equals(attribute.getChildEntity().getId())) {
                boolean isSystemAssoc = ("System.owner".equals(attribute.getName())) || ("System.changedBy".equals(attribute.getName()));
                // For system associations the table is looked up under the parent entity's id, so
                // it shares the cache slot of that entity's table.
                Table attribute1 = getAttribute(attribute, modelOrDatabase, isSystemAssoc);
                List<Column> columns = Lists.newArrayList();
                columns.add(attribute1.getColumn(attribute.getChildColumn()));
                list.add(new ColumnSpec(attribute1, columns, isSystemAssoc));
            }
        }

        return list;
    }

    /**
     * Attributes are paired by name; oldEntity is the stored entity and is what the helpers
     * receive for table and id-column lookups.
     */
    private void diffAssociations(EntityInfo newEntity, EntityInfo oldEntity, EntityChange entityChange, QueryStatementBuilder mdlReader, EntityGraph oldEntities) {
        for (AttributeInfo newAttribute : newEntity.getAttributes()) {
            AttributeInfo oldAttribute = oldEntity.getAttribute(newAttribute.getName());
            // A delta is created for every model attribute, even one that ends up unchanged.
            ColumnDelta columnChange = resolveColumnChange(entityChange, oldAttribute, newAttribute);

            if (oldAttribute == null) {
                syncAutoNumberModel(oldEntity, entityChange, mdlReader, newAttribute, columnChange);
            } else {
                diffAssociationPair(oldEntity, entityChange, mdlReader, oldEntities, newAttribute, oldAttribute, columnChange);
            }
        }
    }

    /**
     * The entity parameter receives the stored entity. Metadata for the attribute is rewritten
     * only when the type, the AssociationDiffer checks, the association kind or the default value
     * differ.
     */
    private void diffAssociationPair(EntityInfo newEntity, EntityChange entityChange, QueryStatementBuilder mdlReader, EntityGraph oldEntities, AttributeInfo newAttribute, AttributeInfo oldAttribute, ColumnDelta columnChange) {
        boolean attributeChanged = false;
        // A data-type change is treated as a column rename, which may need temporary names.
        if (!newAttribute.getDataType().equals(oldAttribute.getDataType())) {
            diffAssociationRename(entityChange, mdlReader, oldEntities, newAttribute, oldAttribute, columnChange);
            attributeChanged = true;
        }

        if (AssociationDiffer.diff(newAttribute, oldAttribute, columnChange, definitionFactory)) {
            attributeChanged = true;
        }


        if (newAttribute.isAssociation()) {
            if (oldAttribute.isAssociation()) {
                // Both sides are associations, so only the stored counter value is compared.
                diffAutoNumberStart(entityChange, mdlReader, newAttribute, oldAttribute, columnChange);
            } else {
                // Turning an attribute into an association seeds its counter from data already in
                // the table.
                syncAutoNumber(entityChange, mdlReader, newEntity, newAttribute, oldAttribute, columnChange);
                attributeChanged = true;
            }

        } else if (oldAttribute.isAssociation()) {
            // The model attribute is no longer an association, so the stored link record is
            // deleted.
            columnChange.setAssociationAdded(true);
            mdlReader.deleteLink(entityChange.getStatements(), oldAttribute.getLinkRecord());
            attributeChanged = true;
        }
        // A null stored default counts as an empty string, so that null and "" compare as equal;
        // the model default is expected to be non-null.
        String defaultValue = oldAttribute.getDefaultValue() != null ? oldAttribute.getDefaultValue() : "";
        if (!newAttribute.getDefaultValue().equals(defaultValue)) {
            attributeChanged = true;
        }
        if (attributeChanged) {
            mdlReader.updateChildRecord(entityChange.getStatements(), newAttribute);
        }
        // Once the statements are queued, a changed delta has these five flags reset, while flags
        // such as autoNumberChanged and associationAdded stay as set.
        if (columnChange.isChanged()) {
            columnChange.setNameChanged(false);
            columnChange.setChanged(false);
            columnChange.setNullableChanged(false);
            columnChange.setAssociationRenamed(false);
            columnChange.setSequenceChanged(false);
        }
    }

    /**
     * Seeds the new counter so that it does not collide with values already in the table, then
     * queues an insert of the link record.
     */
    private void syncAutoNumber(EntityChange entityChange, QueryStatementBuilder mdlReader, EntityInfo newEntity, AttributeInfo newAttribute, AttributeInfo oldAttribute, ColumnDelta columnChange) {
        columnChange.setAutoNumberChanged(true);
        LinkRecord link = newAttribute.getLinkRecord();
        IMetaPrimitive.PrimitiveType type = oldAttribute.getPrimitiveType();
        // For numeric column types the stored column's own maximum is used; for example, a max of
        // 41 with a link value of 10 gives 42 > 10, so the link becomes 41 and the sequence starts
        // at 42.
        if (type == IMetaPrimitive.PrimitiveType.Long || type == IMetaPrimitive.PrimitiveType.Integer || type == IMetaPrimitive.PrimitiveType.Float || type == IMetaPrimitive.PrimitiveType.Currency) {
            Long max = getMaxAutoNumber(oldAttribute);
            if (max != null && max + 1L > link.getValue()) {
                link.setValue(max);
                setSequenceRange(columnChange, max);
            }
        } else {
            // Other types fall back to the maximum of the entity's id column, as named by the
            // version info.
            String idName = context.getVersionInfo().columnName(newEntity.getName(), "id");
            Long max = queryMaxAutoNumber(newEntity.getTableName(), idName);
            if (max != null && max > 0) {
                // Keeps the low 48 bits of the max id and adds the link value minus one; for
                // example, low bits of 100 with a link value of 1 give 100, and a sequence
                // starting at 101.
                long counterBits = max & 0xFFFFFFFFFFFFL;
                long newCount = counterBits + (link.getValue() - 1);
                link.setValue(newCount);
                setSequenceRange(columnChange, newCount);
            }
        }
        mdlReader.insertLink(entityChange.getStatements(), link);
    }

    private void setSequenceRange(ColumnDelta columnChange, Long max) {
        Sequence sequence = columnChange.getColumnDefinition().getSequence();
        // The sequence starts one past the given maximum and counts up by one.
        sequence.setStartValue(max + 1);
        sequence.setIncrement(1L);
    }

    /**
     * Acts only when the stored and model link values differ, and in that case always queues a
     * value update. When the table is empty of a max, or the max is below the new start, the value
     * is lowered by one and the count update is queued too. For example, a max of 5 with a new
     * value of 20 gives 6 < 20, so 19 is stored; a max of 30 leaves the value at 20.
     */
    private void diffAutoNumberStart(EntityChange entityChange, QueryStatementBuilder mdlReader, AttributeInfo newAttribute, AttributeInfo oldAttribute, ColumnDelta columnChange) {
        if (newAttribute.getLinkRecord().getValue() != oldAttribute.getLinkRecord().getValue()) {
            Long max = getMaxAutoNumber(oldAttribute);
            if ((max == null) || (max + 1 < newAttribute.getLinkRecord().getValue())) {
                columnChange.setSequenceChanged(true);
                newAttribute.getLinkRecord().setValue(newAttribute.getLinkRecord().getValue() - 1L);
                mdlReader.updateLinkCount(entityChange.getStatements(), newAttribute.getLinkRecord());
            }
            mdlReader.updateLinkValues(entityChange.getStatements(), newAttribute.getLinkRecord());
        }
    }

    /**
     * The graph parameter receives the stored graph, which is used for the link-name collision
     * check.
     */
    private void diffAssociationRename(EntityChange entityChange, QueryStatementBuilder mdlReader, EntityGraph newEntities, AttributeInfo newAttribute, AttributeInfo oldAttribute, ColumnDelta columnChange) {
        // When the model's column name already exists in the stored table, an alternate temporary
        // name lets the rename avoid the clash.
        if (hasColumn(newAttribute.getColumnName(), entityChange.getDatabaseTable())) {
            columnChange.setAltTempName(this.nameGenerator.generate(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0));
        }
        columnChange.setNameChanged(true);
        if (newAttribute.isAssociation() && oldAttribute.isAssociation() && (!newAttribute.getLinkRecord().getName().equals(oldAttribute.getLinkRecord().getName()))) {
            columnChange.setAssociationRenamed(true);
            // A temporary link name is used when the delta already has one, or when the new link
            // name is still in use on the stored side.
            if (columnChange.getTempName() != null || isAssociationReferenced(newAttribute.getLinkRecord().getName(), newEntities)) {
                columnChange.setTempName(this.nameGenerator.generate(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0));
            }
            mdlReader.updateLinkName(entityChange.getStatements(), newAttribute.getLinkRecord());
        }
    }

    /**
     * Handles an attribute that has no stored counterpart: the column is recreated, and an
     * association attribute has its counter seeded from the stored entity's max id in the same way
     * as syncAutoNumber.
     */
    private void syncAutoNumberModel(EntityInfo newEntity, EntityChange entityChange, QueryStatementBuilder mdlReader, AttributeInfo newAttribute, ColumnDelta columnChange) {
        columnChange.setRecreated(true);
        if (newAttribute.isAssociation()) {
            String idName = context.getVersionInfo().columnName(newEntity.getName(), "id");
            Long max = queryMaxAutoNumber(newEntity.getTableName(), idName);
            if (max != null && max > 0) {
                long counterBits = max & 0xFFFFFFFFFFFFL;
                LinkRecord link = newAttribute.getLinkRecord();
                long newcount = counterBits + (link.getValue() - 1);
                link.setValue(newcount);
                setSequenceRange(columnChange, newcount);
            }
        }
        mdlReader.insertChildRecord(entityChange.getStatements(), newAttribute);
    }

    /**
     * Exact, case-sensitive match against the table's column names; a table without columns gives
     * false.
     */
    private static boolean hasColumn(String columnName, Table databaseTable) {
        for (Column column : databaseTable.getColumns()) {
            if (column.getName().equals(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maximum of the attribute's own column in the table of the entity that owns it.
     */
    private Long getMaxAutoNumber(AttributeInfo attribute) {
        return queryMaxAutoNumber(attribute.getOwner().getTableName(), attribute.getColumnName());
    }

    /**
     * Builds MAX(column) FROM table as an OQL query, compiles it with a system context and runs it
     * on a fresh connection from the data store. It returns null only when no row comes back; a
     * SQL NULL max is read by JDBC getLong as 0.
     */
    private Long queryMaxAutoNumber(String tableName, String columnName) {
        AggregateExpr expr = new AggregateExpr(AggregateExpr.AggregateFunction.MAX, new SelectorLocation(columnName));
        FromClause source = new FromClause(new FromLocation(tableName));
        SelectQuery query = new SelectQuery();
        query.setSelectColumns(new SelectColumns(expr));
        query.setFrom(source);
        ParameterizedSql sql = context.getSqlGenerator().compile(context.getComponent().createSystemContext(), query);
        Connection connection = null;
        try {
            Long max = null;
            connection = context.getConnection();
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery(sql.toString());
            if (rs.next()) {
                max = rs.getLong(1);
            }
            rs.close();
            statement.close();
            return max;
        } catch (SQLException e) {
            // Any SQL failure becomes a ConnectionBusRuntimeException that includes the compiled
            // SQL text.
            throw new ConnectionBusRuntimeException("Failed to retrieve max auto number value when executing query: " + sql.toString(), e);
        } finally {
            // The connection is closed whether the query succeeds or fails, and an error while
            // closing it is ignored.
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Compares the model entity's associations by id with the stored ones; oldEntity is null for a
     * new entity, so every association it has is inserted.
     */
    private void diffAssociationLinks(EntityInfo newEntity, EntityInfo oldEntity, QueryStatementBuilder mdlReader, EntityGraph oldEntities) {
        for (AssociationInfo newDetail : newEntity.getAssociations()) {

            boolean changed = false;
            AssociationInfo oldDetail = null;
            if (oldEntity != null) {
                oldDetail = oldEntity.getAssociation(newDetail.getId());
            }
            // A system association that is missing or points to a different child entity gets a
            // recreated child column on the entity's change and an inserted detail.
            if (("System.owner".equals(newDetail.getName())) || ("System.changedBy".equals(newDetail.getName()))) {
                if (oldDetail != null && oldDetail.getChildEntity().getId().equals(newDetail.getChildEntity().getId())) {
                    continue;
                }
                EntityChange entityChange = getEntityChange(oldEntity, newEntity);
                ColumnDelta columnChange = createColumnChange(entityChange, null, newDetail.getChildColumn());
                columnChange.setRecreated(true);
                mdlReader.insertDetail(entityChange.getStatements(), newDetail);
            } else {
                // Non-system associations get their own change keyed by the association id, with
                // the stored table first and the model table second.
                EntityChange entityChange = getAttributeChange(oldDetail, newDetail, false);

                if (oldDetail != null && (oldDetail.getChildEntity().getId().equals(newDetail.getChildEntity().getId()))) {
                    boolean columnsChanged = false;

                    if (!(newDetail.getName().equals(oldDetail.getName()))) {
                        // A renamed association table uses a temporary name when the new name
                        // already exists among the stored entity or association tables.
                        if (containsName(newDetail.getTableName(), oldEntities)) {
                            entityChange.setTempName(this.nameGenerator.generate(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0));

                        }
                        entityChange.setRenamed(true);
                        changed = true;
                        columnsChanged = true;
                    }

                    // A renamed parent column gets a delta between the stored and model columns,
                    // with an alternate temporary name when the new name is already present in the
                    // stored table.
                    if (!(newDetail.getParentColumn().equals(oldDetail.getParentColumn()))) {
                        Column newColumn = entityChange.getModelTable().getColumn(newDetail.getParentColumn());
                        ColumnDelta columnChange = entityChange.addColumnDelta(entityChange.getDatabaseTable().getColumn(oldDetail.getParentColumn()), newColumn);
                        if (hasColumn(newDetail.getParentColumn(), entityChange.getDatabaseTable())) {
                            columnChange.setAltTempName(this.nameGenerator.generate(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0));
                        }
                        columnChange.setNameChanged(true);
                        changed = true;
                        columnsChanged = true;
                    }

                    // Same treatment as the parent column, applied to the child column.
                    if (!(newDetail.getChildColumn().equals(oldDetail.getChildColumn()))) {
                        Column newColumn = entityChange.getModelTable().getColumn(newDetail.getChildColumn());
                        ColumnDelta columnChange = entityChange.addColumnDelta(entityChange.getDatabaseTable().getColumn(oldDetail.getChildColumn()), newColumn);
                        if (hasColumn(newDetail.getChildColumn(), entityChange.getDatabaseTable())) {
                            columnChange.setAltTempName(this.nameGenerator.generate(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0));
                        }
                        columnChange.setNameChanged(true);
                        changed = true;
                        columnsChanged = true;
                    }

                    // Within this branch the child entity already matches, so only a changed
                    // parent entity reaches the drop-and-recreate flags.
                    if (!(newDetail.getChildEntity().getId().equals(oldDetail.getChildEntity().getId())) || !(newDetail.getParentEntity().getId().equals(oldDetail.getParentEntity().getId()))) {
                        changed = true;
                        entityChange.setDropped(true);
                        entityChange.setRecreated(true);
                    }
                    // Any column or name change drops every stored index on the association table
                    // and creates every model index, rather than diffing the indexes one by one.
                    if (columnsChanged) {
                        for (ColumnInfo index : entityChange.getDatabaseTable().getIndexes()) {
                            entityChange.addDroppedIndex(index);
                        }

                        for (ColumnInfo index : entityChange.getModelTable().getIndexes()) {
                            entityChange.addCreatedIndex(index);
                        }
                    }
                    if (changed) {
                        mdlReader.updateDetail(entityChange.getStatements(), newDetail);
                    }
                } else {
                    // A new association, or one whose child entity changed, is recreated with a
                    // fresh detail record.
                    entityChange.setRecreated(true);
                    mdlReader.insertDetail(entityChange.getStatements(), newDetail);
                }
            }
        }
    }

    /**
     * Indexes are matched by id; those missing from the model were handled in the stored walk. An
     * existing index is rebuilt when its name, its number of order terms, or any term's column or
     * direction differs.
     */
    private void diffIndexes(EntityInfo newEntity, EntityInfo oldEntity, EntityChange entityChange, QueryStatementBuilder mdlReader) {
        for (NestedRecord newIndex : newEntity.getIndexes()) {
            NestedRecord oldIndex = oldEntity.getIndex(newIndex.getId());
            ColumnInfo newIndexInfo = definitionFactory.createIndexInfo(entityChange.getModelTable(), newIndex);
            if (oldIndex == null) {
                entityChange.addCreatedIndex(newIndexInfo);
                mdlReader.insertNestedRecord(entityChange.getStatements(), newIndex);
            } else {
                boolean changed = false;
                ColumnInfo oldIndexInfo = definitionFactory.createIndexInfo(entityChange.getDatabaseTable(), oldIndex);

                if (!newIndex.getName().equals(oldIndex.getName())) {
                    entityChange.addDroppedIndex(oldIndexInfo);
                    entityChange.addCreatedIndex(newIndexInfo);
                    changed = true;
                } else if (newIndex.getOrderTerms().size() != oldIndex.getOrderTerms().size()) {
                    entityChange.addDroppedIndex(oldIndexInfo);
                    entityChange.addCreatedIndex(newIndexInfo);
                    changed = true;
                } else {
                    Iterator<OrderTerm> newNdx = newIndex.getOrderTerms().iterator();
                    Iterator<OrderTerm> oldNdx = oldIndex.getOrderTerms().iterator();
                    // The two term counts are equal at this point, so advancing both iterators
                    // together stays within bounds.
                    while (newNdx.hasNext()) {
                        OrderTerm newTerm = newNdx.next();
                        OrderTerm oldTerm = oldNdx.next();
                        if (!newTerm.getColumnName().equals(oldTerm.getColumnName()) || (newTerm.isDescending() != oldTerm.isDescending())) {
                            entityChange.addDroppedIndex(oldIndexInfo);
                            entityChange.addCreatedIndex(newIndexInfo);
                            changed = true;
                            break;
                        }
                    }
                }

                // A changed index has its metadata record deleted and then reinserted, both times
                // from the model index.
                if (changed) {
                    mdlReader.deleteNestedRecord(entityChange.getStatements(), newIndex);
                    mdlReader.insertNestedRecord(entityChange.getStatements(), newIndex);
                }
            }
        }
    }

    /**
     * The first argument supplies the database table and the second the model table; the key is
     * the first argument's id, or the second's when the first is null. The change is created only
     * once per id, so later calls get back the tables chosen at creation.
     */
    private EntityChange getEntityChange(EntityInfo newEntity, EntityInfo oldEntity) {
        UUID entityId = (newEntity != null) ? newEntity.getId() : oldEntity.getId();

        EntityChange change = (EntityChange) this.changesById.get(entityId);
        if (change == null) {
            Table oldTable = (newEntity != null) ? getEntity(newEntity, SchemaSide.DATABASE) : null;
            Table newTable = (oldEntity != null) ? getEntity(oldEntity, SchemaSide.MODEL) : null;
            change = new EntityChange(oldTable, newTable);
            this.changesById.put(entityId, change);
        }
        return change;
    }

    /**
     * Same lookup as getEntityChange, but keyed by association id and built from association
     * tables; both kinds share changesById.
     */
    private EntityChange getAttributeChange(AssociationInfo newDetail, AssociationInfo oldOwner, boolean isOwner) {
        UUID entityId = (newDetail != null) ? newDetail.getId() : oldOwner.getId();

        EntityChange change = (EntityChange) this.changesById.get(entityId);
        if (change == null) {
            Table oldTable = (newDetail != null) ? getAttribute(newDetail, SchemaSide.DATABASE, isOwner) : null;
            Table newTable = (oldOwner != null) ? getAttribute(oldOwner, SchemaSide.MODEL, isOwner) : null;
            change = new EntityChange(oldTable, newTable);
            this.changesById.put(entityId, change);
        }
        return change;
    }

    /**
     * Uses the column names of the stored and model attributes; a null attribute leaves that side
     * without a column.
     */
    private static ColumnDelta resolveColumnChange(EntityChange entityChange, AttributeInfo oldAttribute, AttributeInfo newAttribute) {
        return createColumnChange(entityChange, oldAttribute != null ? oldAttribute.getColumnName() : null, newAttribute != null ? newAttribute.getColumnName() : null);
    }

    /**
     * Looks up each non-null name in the change's database or model table and registers a delta,
     * which may hold a null column on one side.
     */
    private static ColumnDelta createColumnChange(EntityChange entityChange, String oldName, String newName) {
        Column databaseColumn = null;
        Column modelColumn = null;
        if (oldName != null) {
            databaseColumn = entityChange.getDatabaseTable().getColumn(oldName);

        }
        if (newName != null) {
            modelColumn = entityChange.getModelTable().getColumn(newName);
        }
        return entityChange.addColumnDelta(databaseColumn, modelColumn);
    }

    /**
     * Builds the entity's table through the definition factory only once per side and id; later
     * calls for the same id return the cached table.
     */
    private Table getEntity(EntityInfo entity, SchemaSide context) {
        Table table;

        if (context == SchemaSide.DATABASE) {
            table = this.databaseEntities.get(entity.getId());
        } else {
            table = this.modelEntities.get(entity.getId());
        }

        if (table == null) {
            table = definitionFactory.createEntityTable(entity);
            if (context == SchemaSide.DATABASE) {
                this.databaseEntities.put(entity.getId(), table);
            } else {
                this.modelEntities.put(entity.getId(), table);
            }
        }
        return table;
    }

    private Table getAttribute(AssociationInfo detail, SchemaSide context, boolean isOwner) {
        Table table;
        // System (owner) lookups use the parent entity's id as the key, and all other lookups use
        // the association's id; both share the map that holds entity tables.
        UUID entityId = (isOwner) ? detail.getParentEntity().getId() : detail.getId();
        if (context == SchemaSide.DATABASE) {
            table = this.databaseEntities.get(entityId);
        } else {
            table = this.modelEntities.get(entityId);
        }

        if (table == null) {
            table = definitionFactory.createAssociationTable(detail);
            if (context == SchemaSide.DATABASE) {
                this.databaseEntities.put(entityId, table);
            } else {
                this.modelEntities.put(entityId, table);
            }
        }
        return table;
    }

}

package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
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
 * Computes the changes between the database schema and the model schema.
 */
public class SchemaDiffer {

    private final JdbcDataStore dataStore;

    private final Map<UUID, TableDiff> entries;

    private final Map<UUID, Table> databaseNodes;
    private final Map<UUID, Table> modelNodes;

    private final SqlNameMapper nameMapper;
    private final TableBuilder tableBuilder;

    /**
     * Creates a new schema differ instance.
     *
     * @param dataStore The data store
     */
    public SchemaDiffer(JdbcDataStore dataStore) {
        this.entries = Maps.newLinkedHashMap();
        this.databaseNodes = Maps.newHashMap();
        this.modelNodes = Maps.newHashMap();

        this.dataStore = dataStore;
        this.nameMapper = dataStore.getNameMapper();
        this.tableBuilder = new TableBuilder(dataStore);
    }

    /**
     * Compares the schema stored in the database with the schema of the model.
     *
     * @param fixups       The fixup list; synchronization stops when it is not empty after the fixup check
     * @return             The sync result holding the table changes
     * @throws ConnectionBusRuntimeException if the database cannot be queried
     */
    public SchemaSnapshot synchronize(List<SqlCommand> fixups) throws ConnectionBusRuntimeException {
        SchemaSnapshot result = new SchemaSnapshot();
        new DatabaseVersionChecker(dataStore).readVersion(result);

        if (result.getSchemaFrom() != null) {
            // Schemas older than version 3.0 get no table changes. The result goes back with only
            // the version read by the loader.
            if (result.getSchemaFrom().compareWith(QualifiedName.parse("3.0")) < 0) {
                return result;
            }

            // Fixups run only when the database already has a schema version. If any fixup is left
            // in the list afterwards, the result goes back without table changes.
            ConnectionBusMigration.migrate(fixups, dataStore, result);
            if (fixups.size() > 0) {
                return result;
            }
        }

        List<TableDiff> schemaChanges = Lists.newArrayList();
        ModelSqlWriter changeLog = new ModelSqlWriter(dataStore);

        // With no stored schema version, the database side is an empty graph. Every model entity
        // then counts as new, and the system tables are added below.
        DomainModel srcGraph = result.getSchemaFrom() != null ? SchemaLoader.MODULE$.load(dataStore) : new DomainModel();
        // The mappings must be loaded from the database graph before the model graph is built with
        // the same name mapper.
        nameMapper.loadMappings(srcGraph);

        DomainModel dstGraph = SchemaModelBuilder.MODULE$.buildModel(dataStore.getComponent().core(), nameMapper);

        // Both graphs must be linked before any path tree is built, because buildChildNodes walks
        // getSpecializations.
        linkParentEntities(dstGraph);
        linkParentEntities(srcGraph);
        // This must run before the diff so that model autonumber attributes already carry the
        // database's current sequence values.
        syncReferenceTargets(srcGraph, dstGraph);

        // An empty database graph means a fresh database, so the system tables are created first.
        // They lead the list, ahead of every entry collected from the diff.
        if (srcGraph.getEntities().size() == 0) {
            for (Table table : SystemTables.createSystemTables(nameMapper)) {
                TableDiff tableChange = new TableDiff(null, table);
                tableChange.setAdded(true);
                schemaChanges.add(tableChange);
            }
        }

        // Removals are collected before additions and updates. The entries map is a LinkedHashMap,
        // so this order is the order of the resulting table changes.
        diffRemovals(dstGraph, srcGraph, changeLog);
        diffExisting(dstGraph, srcGraph, changeLog, nameMapper);

        // Each entity or association has one entry, keyed by its GUID, even when both diff passes
        // touched it.
        schemaChanges.addAll(entries.values());
        result.setTableChanges(schemaChanges);

        return result;
    }

    /**
     * Registers each entity as specialization of its super entity.
     *
     * @param schema    The schema to link
     */
    private static void linkParentEntities(DomainModel schema) {
        // Every super entity GUID must resolve in the same graph; an unresolved GUID makes
        // getEntity return null and the call to addSpecialization fails.
        for (Entity spec : schema.getEntities()) {
            if (spec.getSuperEntityGuid() != null) {
                Entity parent = schema.getEntity(spec.getSuperEntityGuid());
                parent.addSpecialization(spec);
            }
        }
    }

    /**
     * Carries the current values of the source autonumber sequences over to the matching model attributes.
     */
    private static void syncReferenceTargets(DomainModel source, DomainModel model) {
        for (Entity entity : source.getEntities()) {
            for (Attribute attr1 : entity.getAttributes()) {
                // Only pairs that are autonumber on both sides are synced. An attribute that is
                // missing or not autonumber in the model keeps its own sequence value.
                if (attr1.isAutoNumber()) {
                    Entity entity2 = model.getEntity(entity.getGuid());
                    if (entity2 != null) {
                        Attribute attr2 = entity2.getAttribute(attr1.getGuid());
                        if (attr2 != null && attr2.isAutoNumber()) {
                            attr2.getSequence().setCurrentValue(attr1.getSequence().getCurrentValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Calculates the difference between two domain model schemas, based on the database and the application model.
     * This implementation will detect removed entities, attributes, associations and indexes.
     *
     * @param modelSchema   The model schema
     * @param databaseSchema   The database schema
     * @param changeLog The change log to track changes applied to the database
     */
    private void diffRemovals(DomainModel modelSchema, DomainModel databaseSchema, ModelSqlWriter changeLog) {
        // This walks the database entities and looks each one up in the model.
        // Anything found only in the model is left to diffExisting.
        for (Entity spec1 : databaseSchema.getEntities()) {
            Entity spec2 = modelSchema.getEntity(spec1.getGuid());
            // The database entity is passed as the source, so the entry gets a database-side table
            // node and no model-side node.
            TableDiff change = tableChangeFor(spec1, spec2);

            // analyze removed entities
            if (spec2 == null) {
                // check dependencies on super Entity
                if (spec1.getSuperEntityGuid() != null) {
                    // provide a source tree for this entity
                    PathNode source = buildNode(databaseSchema, change.getSource(), spec1, SchemaSource.DATABASE, nameMapper);

                    change.setSourceNode(source);
                    change.setDeprecated(true);
                }

                // mark removed
                change.setRemoved(true);

                changeLog.deleteEntity(change.getSystemTableCommands(), spec1);

                // drop the entity's associations
                for (Association columnSpec : spec1.getParentAssociations()) {
                    // Owner and changedBy associations get no entry of their own. Their deletion
                    // is logged under the entity's key.
                    if (!("System.owner".equals(columnSpec.getName())) &&
                        !("System.changedBy".equals(columnSpec.getName()))) {
                        TableDiff subChange = associationChangeFor(columnSpec, null, false);
                        subChange.setRemoved(true);

                        changeLog.deleteAssociation(subChange.getSystemTableCommands(), columnSpec);
                    } else {
                        changeLog.deleteAssociation(change.getSystemTableCommands(), columnSpec);
                    }

                }
                continue;
            }

            // Only attributes that exist in the database but not in the model are handled here.
            // Changed attributes are handled in diffAttributePair.
            for (Attribute attr1 : spec1.getAttributes()) {
                Attribute attr2 = spec2.getAttribute(attr1.getGuid());

                // analyze removed references
                if (attr2 == null) {
                    ReferencePath subChange = referenceChangeFor(change, attr1, attr2);
                    subChange.setRemoved(true);

                    changeLog.deleteAttribute(change.getSystemTableCommands(), attr1);
                }
            }


            // analyze removed cross-table references
            for (Association columnSpec : spec1.getParentAssociations()) {
                Association refSpec = spec2.getParentAssociation(columnSpec.getGuid());

                // association gone or now pointing to another child entity
                if (refSpec == null || !refSpec.getChild().getGuid().equals(columnSpec.getChild().getGuid())) {
                    // owner and changedBy associations are handled on the entity itself
                    if (!("System.owner".equals(columnSpec.getName())) &&
                        !("System.changedBy".equals(columnSpec.getName()))) {
                        TableDiff subChange = associationChangeFor(columnSpec, refSpec, false);
                        subChange.setRemoved(true);

                        changeLog.deleteAssociation(subChange.getSystemTableCommands(), columnSpec);
                    } else {
                        ReferencePath subChange = referenceChangeByName(change, columnSpec.getChildColumnName(), null);
                        subChange.setRemoved(true);

                        changeLog.deleteAssociation(change.getSystemTableCommands(), columnSpec);
                    }
                }
            }

            // analyze removed indexes
            for (EntityIndexSpec indexSpec : spec1.getIndexes()) {
                EntityIndexSpec indexSpec2 = spec2.getIndex(indexSpec.getId());

                // An index already registered as an attribute of the change under the same name is
                // not added or logged a second time.
                if (indexSpec2 == null && change.getIndexToDrop(indexSpec.getName()) == null) {
                    change.addIndexToDrop(tableBuilder.createIndex(change.getSource(), indexSpec));

                    changeLog.deleteIndex(change.getSystemTableCommands(), indexSpec);
                }
            }
        }
    }

    /**
     * Calculates the difference between two domain model schemas, based on the database and the application model.
     * This implementation will detect added and changed entities.
     *
     * @param modelSchema   The model schema
     * @param databaseSchema   The database schema
     * @param changeLog The change log to track changes applied to the database
     * @param nameMapper The name mapper used to create replacement names
     */
    private void diffExisting(DomainModel modelSchema, DomainModel databaseSchema, ModelSqlWriter changeLog, SqlNameMapper nameMapper) {
        for (Entity entity1 : modelSchema.getEntities()) {
            Entity entity2 = databaseSchema.getEntity(entity1.getGuid());
            // The database entity is the first argument, so for an entity that is new in the model
            // the key falls back to the model GUID.
            TableDiff change = tableChangeFor(entity2, entity1);

            // analyze additions
            if (entity2 == null) {
                // new entity
                change.setAdded(true);
                changeLog.insertEntity(change.getSystemTableCommands(), entity1);

                // analyze additions to association column
                diffAssociations(entity1, entity2, changeLog, databaseSchema);

                continue;
            }

            // whether the entity must be updated and whether path nodes must be built
            boolean renamed = false;
            boolean cascaded = false;

            // A table name clash is checked against the database graph, including association
            // table names, because the old table still exists while the rename runs.
            if (!entity1.getName().equals(entity2.getName())) {
                // check if the table name already exists
                if (containsTableName(entity1.getTableName(), databaseSchema)) {
                    // The temporary label is a random UUID with its dashes removed, formatted by
                    // the name mapper. This keeps it from clashing with any existing table.
                    change.setTemporaryName(nameMapper.toDbName(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0));
                }
                change.setRenamed(true);

                // update owner and changedBy associations that still exist
                for (Association srcAssoc : entity1.getParentAssociations()) {
                    // Only owner and changedBy associations that also exist in the database are
                    // logged as updates. New ones are inserted by diffAssociations.
                    if (("System.owner".equals(srcAssoc.getName()) ||
                        ("System.changedBy".equals(srcAssoc.getName()))) &&
                        entity2.getParentAssociation(srcAssoc.getGuid()) != null) {
                        changeLog.updateAssociation(change.getSystemTableCommands(), srcAssoc);
                    }
                }

                // check sequence names
                for (Attribute spec1 : entity1.getAttributes()) {
                    Attribute spec2 = entity2.getAttribute(spec1.getGuid());

                    if (spec1.isAutoNumber() && spec2 != null && spec2.isAutoNumber()) {
                        if (!spec1.getSequence().getName().equals(spec2.getSequence().getName())) {
                            ReferencePath subChange = referenceChangeFor(change, spec2, spec1);
                            subChange.setSequenceRenamed(true);

                            // A temporary sequence name is needed when the table itself got a
                            // temporary label, or when the target sequence name is already used in
                            // the database.
                            if (change.getTemporaryName() != null || containsSequenceName(spec1.getSequence().getName(), databaseSchema)) {
                                String newSeqName = nameMapper.toDbName(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0);
                                subChange.setName(newSeqName);
                            }
                            changeLog.updateSequenceName(change.getSystemTableCommands(), spec1.getSequence());
                        }
                    }
                }

                cascaded = true;
                renamed = true;
            }

            // super entity changed
            if (!ObjectUtils.equals(entity1.getSuperEntityGuid(), entity2.getSuperEntityGuid())) {
                // The three flags mark the three cases: the super entity was removed in the model,
                // one was added, or it was swapped for another.
                if (entity1.getSuperEntityGuid() == null) {
                    change.setSuperEntityRemoved(true);
                } else if (entity2.getSuperEntityGuid() == null) {
                    change.setSuperEntityAdded(true);
                } else {
                    change.setSuperEntityChanged(true);
                }

                cascaded = true;
                renamed = true;
            }

            // add the path trees of both sides to the table change
            if (cascaded) {
                // The database tree is built from databaseSchema and the model tree from modelSchema, each
                // reusing that side's cached table nodes.
                change.setSourceNode(buildNode(databaseSchema, change.getSource(), entity2, SchemaSource.DATABASE, nameMapper));
                change.setTargetNode(buildNode(modelSchema, change.getTarget(), entity1, SchemaSource.MODEL, nameMapper));
            }

            if (renamed) {
                changeLog.updateEntity(change.getSystemTableCommands(), entity1);
            }

            // analyze attribute updates
            diffAttributes(entity1, entity2, change, changeLog, databaseSchema);

            // analyze association changes
            diffAssociations(entity1, entity2, changeLog, databaseSchema);

            // analyze index changes
            diffIndexes(entity1, entity2, change, changeLog);
        }
    }

    /**
     * Reports whether the schema contains a particular table name.
     *
     * @param name   The name of the table
     * @param schema The source schema to check
     * @return       true if the table exists, false otherwise
     */
    private static boolean containsTableName(String name, DomainModel schema) {
        // The association tables are checked too, because they share the namespace of the entity
        // tables.
        for (Entity spec : schema.getEntities()) {
            if (spec.getTableName().equals(name)) {
                return true;
            }

            for (Association refSpec : spec.getParentAssociations()) {
                if (refSpec.getTableName().equals(name)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reports whether an autonumber sequence with the given name exists.
     */
    private boolean containsSequenceName(String name, DomainModel schema) {
        // Only autonumber attributes are checked, since only they own a sequence.
        for (Entity spec : schema.getEntities()) {
            for (Attribute refSpec : spec.getAttributes()) {
                if (refSpec.isAutoNumber() && refSpec.getSequence().getName().equals(name)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds the path node tree itself by walking up and down the entity tree to map possible parent/child tables
     * and their columns.
     *
     * @param schema  The source or sink schema
     * @param root    The table to attach this entity to
     * @param entity  The entity to use as root of this subgraph
     * @param source  The schema source, used to deduce if we walk the parent or database schemas.
     * @param factory The identifier factory instance used for formatting
     *                object identifiers/names
     * @return        A tree holding the source/sink entity tables
     */
    private PathNode buildNode(DomainModel schema, Table root, Entity entity, SchemaSource source, SqlNameMapper factory) {
        // The node wraps the given root table, while the parent and child nodes use the cached
        // tables of the same schema source.
        PathNode node = new PathNode(entity.getName(), root);
        node.addIndexes(collectColumns(entity, source));

        buildParentNode(schema, node, entity, source, factory);
        buildChildNodes(schema, node, entity, source, factory);

        return node;
    }

    private void buildParentNode(DomainModel schema, PathNode parent, Entity child, SchemaSource source, SqlNameMapper factory) {
        // This recurses up the generalization chain until it reaches an entity without a super
        // entity. Every super GUID must resolve in the schema.
        if (child.getSuperEntityGuid() != null) {
            Entity entity = schema.getEntity(child.getSuperEntityGuid());
            Table table = tableNodeFor(entity, source);

            PathNode node = new PathNode(entity.getName(), table);
            node.addIndexes(collectColumns(entity, source));

            parent.setParent(node);

            buildParentNode(schema, node, entity, source, factory);
        }
    }

    private void buildChildNodes(DomainModel schema, PathNode parent, Entity entity, SchemaSource source, SqlNameMapper factory) {
        // This recurses down through every specialization linked by linkParentEntities, so the
        // whole subtree is covered.
        for (Entity child : entity.getSpecializations()) {
            Table table = tableNodeFor(child, source);

            PathNode node = new PathNode(child.getName(), table);
            node.addIndexes(collectColumns(child, source));

            parent.addChild(node);
            buildChildNodes(schema, node, child, source, factory);
        }
    }

    /**
     * Collects the association columns of the specified entity, which may be database sourced or model
     * specified, for tracking purposes.
     *
     * @param entity The source entity
     * @param source The schema source, used to deduce if we walk the parent or database schemas.
     * @return       A list holding all collected columns
     */
    private List<ColumnGroup> collectColumns(Entity entity, SchemaSource source) {
        List<ColumnGroup> columns = Lists.newArrayList();

        for (Association refSpec : entity.getParentAssociations()) {
            // Owner and changedBy associations are skipped on the parent side. They are collected
            // from the child side in the second loop.
            if ((!("System.owner".equals(refSpec.getName()))) &&
                (!("System.changedBy".equals(refSpec.getName())))) {
                Table table = associationNodeFor(refSpec, source, false);

                List<Column> indexColumns = Lists.newArrayList();
                indexColumns.add(table.getColumn(refSpec.getParentColumnName()));
                // For a self-association, parent and child are the same entity, so both key
                // columns go into one column change.
                if (refSpec.getParent().getGuid().equals(refSpec.getChild().getGuid())) {
                    indexColumns.add(table.getColumn(refSpec.getChildColumnName()));
                }

                columns.add(new ColumnGroup(table, indexColumns, false));
            }
        }

        for (Association refSpec : entity.getChildAssociations()) {
            // skip self-referenced keys, they were processed in the previous loop
            if (refSpec.getParent().getGuid().equals(refSpec.getChild().getGuid())) {
                // A self-association was already taken in full by the first loop, so it is skipped
                // here to avoid adding it twice.
                continue;
            }

            boolean owned = ("System.owner".equals(refSpec.getName()) ||
                             ("System.changedBy".equals(refSpec.getName())));
            // Owner and changedBy tables are cached under the parent entity's GUID rather than the
            // association's GUID (see associationNodeFor).
            Table table = associationNodeFor(refSpec, source, owned);

            List<Column> indexColumns = Lists.newArrayList();
            indexColumns.add(table.getColumn(refSpec.getChildColumnName()));

            columns.add(new ColumnGroup(table, indexColumns, owned));
        }

        return columns;
    }

    private void diffAttributes(Entity entity1, Entity entity2, TableDiff change, ModelSqlWriter changeLog, DomainModel schema) {
        for (Attribute spec1 : entity1.getAttributes()) {
            Attribute spec2 = entity2.getAttribute(spec1.getGuid());
            // The model attribute is the destination. With no database attribute, the path has
            // only a target column.
            ReferencePath subChange = referenceChangeFor(change, spec2, spec1);

            if (spec2 == null) {
                addAttribute(entity2, change, changeLog, spec1, subChange);
                continue;
            }

            diffAttributePair(entity2, change, changeLog, schema, spec1, spec2, subChange);
        }
    }

    private void diffAttributePair(Entity entity2, TableDiff change, ModelSqlWriter changeLog, DomainModel schema, Attribute spec1, Attribute spec2, ReferencePath subChange) {
        boolean changed = false;

        // An attribute name change means a column rename, which may need a temporary alias.
        if (!spec1.getAttributeName().equals(spec2.getAttributeName())) {
            diffAttributeName(change, changeLog, schema, spec1, spec2, subChange);
            changed = true;
        }

        // compareColumns takes the stored attribute first and reports true when the column definition itself changed.
        if (ColumnChangeDetector.compareColumns(spec2, spec1, subChange, tableBuilder)) {
            changed = true;
        }

        // autonumber kept, added or removed
        if (spec1.isAutoNumber()) {
            // An autonumber that stays autonumber only needs its start value checked. One that is
            // newly turned on needs a sequence seeded from the stored data.
            if (spec2.isAutoNumber()) {
                diffAutoNumber(change, changeLog, spec1, spec2, subChange);
            } else {
                addAutoNumber(entity2, change, changeLog, spec1, spec2, subChange);
                changed = true;
            }
        } else if (spec2.isAutoNumber()) {
            // The attribute is no longer autonumber, so its database sequence is dropped.
            subChange.setSequenceRemoved(true);

            changeLog.deleteSequence(change.getSystemTableCommands(), spec2.getSequence());
            changed = true;
        }

        // A database attribute without a default counts as an empty default. A model default of ""
        // therefore matches a missing one.
        String defaultValue = spec2.getDefaultValue() != null ? spec2.getDefaultValue() : "";
        if (!spec1.getDefaultValue().equals(defaultValue)) {
            // default value changed
            changed = true;
        }

        if (changed) {
            changeLog.updateAttribute(change.getSystemTableCommands(), spec1);
        }

        // clear the individual alteration flags
        if (subChange.isRemoved()) {
            subChange.setColumnRenamed(false);
            subChange.setLengthChanged(false);
            subChange.setTypeChanged(false);
            subChange.setSequenceRenamed(false);
            subChange.setSequenceRestarted(false);
        }
    }

    private void addAutoNumber(Entity entity2, TableDiff change, ModelSqlWriter changeLog, Attribute spec1, Attribute spec2, ReferencePath subChange) {
        subChange.setSequenceAdded(true);

        AttributeSequence sequence = spec1.getSequence();
        IMetaPrimitive.PrimitiveType type1 = spec2.getType();

        // For a numeric column, the sequence continues from the highest value stored in that
        // column.
        if (type1 == IMetaPrimitive.PrimitiveType.Long || type1 == IMetaPrimitive.PrimitiveType.Integer
            || type1 == IMetaPrimitive.PrimitiveType.Float || type1 == IMetaPrimitive.PrimitiveType.Currency) {
            // autonumber has just been added to a numeric column, pick max value
            Long max = currentAutoNumberOf(spec2);
            // The sequence is moved only if the stored maximum would pass the start value. With
            // start 1 and max 0, 1 > 1 is false and the sequence keeps its start.
            if (max != null && max + 1 > sequence.getStartValue()) {
                sequence.setCurrentValue(max);

                setAutoNumberRange(subChange, max);
            }
        } else {
            // autonumber column has been added, pick max id range
            String pkField = dataStore.getNameMapper().getColumnName(entity2.getName(), "id");

            Long max = queryMaxAutoNumber(entity2.getTableName(), pkField);
            if (max != null && max > 0L) {
                // Only the low 48 bits of the id are kept. Example: id 0x0001000000000005 becomes
                // 5.
                max = max & 0xffffffffffffL; // derive sequence (lower values only) from id
                // The value is shifted by the start value. With start 10 and masked max 5, current
                // becomes 14 and the next value is 15.
                max += (sequence.getStartValue() - 1);

                sequence.setCurrentValue(max);

                setAutoNumberRange(subChange, max);
            }
        }

        // insert the sequence
        changeLog.insertSequence(change.getSystemTableCommands(), sequence);
    }

    private void setAutoNumberRange(ReferencePath subChange, Long max) {
        Sequence attr = subChange.getTarget().getSequence();
        // The next value is always one past the current value.
        attr.setStartValue(max + 1L);
        attr.setIncrement(1L);
    }

    private void diffAutoNumber(TableDiff change, ModelSqlWriter changeLog, Attribute spec1, Attribute spec2, ReferencePath subChange) {
        // A changed start value is always logged as a sequence update. The current value is also
        // reset only when nothing stored reaches the new start.
        if (spec1.getSequence().getStartValue() != spec2.getSequence().getStartValue()) {
            Long max = currentAutoNumberOf(spec2);

            // no stored value reaches the new start value
            if (max == null || max + 1L < spec1.getSequence().getStartValue()) {
                subChange.setSequenceRestarted(true);
                spec1.getSequence().setCurrentValue(spec1.getSequence().getStartValue() - 1L);

                changeLog.updateSequenceCurrentValue(change.getSystemTableCommands(), spec1.getSequence());
            }
            changeLog.updateSequence(change.getSystemTableCommands(), spec1.getSequence());
        }
    }

    private void diffAttributeName(TableDiff change, ModelSqlWriter changeLog, DomainModel schema, Attribute spec1, Attribute spec2, ReferencePath subChange) {
        // check if the column name is already taken in the source table
        if (containsColumnNamed(spec1.getColumnName(), change.getSource())) {
            String attrName = nameMapper.toDbName(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0);
            subChange.setAlias(attrName);
        }
        subChange.setColumnRenamed(true);

        // rename the autonumber sequence along with the attribute
        if (spec1.isAutoNumber() && spec2.isAutoNumber()) {
            if (!spec1.getSequence().getName().equals(spec2.getSequence().getName())) {
                subChange.setSequenceRenamed(true);

                // A temporary sequence name is used when the column got an alias, or when the
                // target sequence name already exists in the database.
                if (subChange.getAlias() != null || containsSequenceName(spec1.getSequence().getName(), schema)) {
                    String newSeqName = nameMapper.toDbName(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0);
                    subChange.setName(newSeqName);
                }
                changeLog.updateSequenceName(change.getSystemTableCommands(), spec1.getSequence());
            }
        }
    }

    private void addAttribute(Entity entity2, TableDiff change, ModelSqlWriter changeLog, Attribute spec1, ReferencePath subChange) {
        // An added autonumber is seeded from the table's ids in the same way as in
        // addAutoNumber, so existing rows do not collide with new numbers.
        subChange.setAdded(true);
        if (spec1.isAutoNumber()) {
            String pkField = dataStore.getNameMapper().getColumnName(entity2.getName(), "id");

            Long max = queryMaxAutoNumber(entity2.getTableName(), pkField);
            if (max != null && max > 0L) {
                max &= 0xffffffffffffl; // derive sequence (lower values only) from id
                AttributeSequence sequence = spec1.getSequence();
                // Example: masked max 7 and start 1 give current 7 and next 8.
                Long current = max + (sequence.getStartValue() - 1L);

                sequence.setCurrentValue(current);

                setAutoNumberRange(subChange, current);
            }
        }

        changeLog.insertAttribute(change.getSystemTableCommands(), spec1);
    }

    /**
     * Reports whether the table has a particular column.
     *
     * @param name  The name of the column
     * @param table The node used to grab the column from
     * @return      True if the column exists in the specified table
     */
    private static boolean containsColumnNamed(String name, Table table) {
        for (Column column : table.getColumns()) {
            if (column.getName().equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the maximum found value of this autonumber in the database table.
     *
     * @param ref The reference holding the autonumber
     * @return The maximum value of this table
     */
    private Long currentAutoNumberOf(Attribute ref) {
        String table = ref.getEntity().getTableName();
        String column = ref.getColumnName();

        // The lookup runs against the column named in the given spec's own entity table.
        return queryMaxAutoNumber(table, column);
    }

    /**
     * A table with no rows still yields one row from MAX. By JDBC, getLong returns 0 for its SQL
     * NULL, so null comes back only when no row is read at all.
     */
    private Long queryMaxAutoNumber(String table, String column) {
        AggregateExpression maxValue = new AggregateExpression(AggregateExpression.AggregateType.MAX, new SelectColumn(column));

        SelectItemList fromClause = new SelectItemList(new TableName(table));

        QueryExpression srcQuery = new QueryExpression();
        srcQuery.setColumns(new ExpressionList(maxValue));
        srcQuery.setFrom(fromClause);

        // The statement is built in a system context, which ties it to the data store's query builder
        // and dialect.
        SqlBuilder statement = dataStore.getQueryRenderer().renderSelect(dataStore.getComponent().createSystemContext(), srcQuery);

        Connection conn = null;
        try {
            Long value = null;

            conn = dataStore.getConnection();
            try (Statement stmt = conn.createStatement();
                 ResultSet set = stmt.executeQuery(statement.toString())) {
                if (set.next()) {
                    value = set.getLong(1);
                }
            }

            return value;
        } catch (SQLException e) {
            // Any SQL failure is wrapped in the bus runtime exception, together with the query
            // text.
            throw new ConnectionBusRuntimeException("Failed to retrieve max auto number value when executing query: " + statement.toString(), e);
        } finally {
            // The connection is closed on both success and failure. An error while closing it is
            // ignored.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    // eat this
                }
            }
        }
    }

    private void diffAssociations(Entity entity1, Entity entity2, ModelSqlWriter changeLog, DomainModel databaseSchema) {
        for (Association spec1 : entity1.getParentAssociations()) {
            // entity2 is null for an entity that is new in the model. Every association of that
            // entity then counts as added.
            Association spec2 = entity2 != null ? entity2.getParentAssociation(spec1.getGuid()) : null;

            if ((!("System.owner".equals(spec1.getName()))) &&
                (!("System.changedBy".equals(spec1.getName())))) {
                TableDiff change = associationChangeFor(spec2, spec1, false);

                // check additions
                boolean changed = false;
                // An association whose child entity changed is inserted again rather than updated.
                // Its removal was already logged in diffRemovals.
                if (spec2 == null || !spec2.getChild().getGuid().equals(spec1.getChild().getGuid())) {
                    change.setAdded(true);

                    changeLog.insertAssociation(change.getSystemTableCommands(), spec1);

                    continue;
                }

                // whether the constraints of both tables must be registered
                boolean cascaded = false;

                if (!spec1.getName().equals(spec2.getName())) {
                    // check if the table name already exists
                    if (containsTableName(spec1.getTableName(), databaseSchema)) {
                        change.setTemporaryName(nameMapper.toDbName(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0));
                    }

                    change.setRenamed(true);

                    cascaded = true;
                    changed = true;
                }

                // A renamed key column is aliased if its new name already exists in the source
                // table.
                if (!spec1.getParentColumnName().equals(spec2.getParentColumnName())) {
                    Column dstColumn = change.getTarget().getColumn(spec1.getParentColumnName());
                    ReferencePath subChange = change.getPath(change.getSource().getColumn(spec2.getParentColumnName()), dstColumn);

                    if (containsColumnNamed(spec1.getParentColumnName(), change.getSource())) {
                        String attrName = nameMapper.toDbName(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0);
                        subChange.setAlias(attrName);
                    }
                    subChange.setColumnRenamed(true);

                    cascaded = true;
                    changed = true;
                }

                if (!spec1.getChildColumnName().equals(spec2.getChildColumnName())) {
                    Column dstColumn = change.getTarget().getColumn(spec1.getChildColumnName());
                    ReferencePath subChange = change.getPath(change.getSource().getColumn(spec2.getChildColumnName()), dstColumn);

                    if (containsColumnNamed(spec1.getChildColumnName(), change.getSource())) {
                        String attrName = nameMapper.toDbName(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0);
                        subChange.setAlias(attrName);
                    }
                    subChange.setColumnRenamed(true);

                    cascaded = true;
                    changed = true;
                }

                // Only a changed parent entity can still reach this point, since a changed child
                // returned earlier.
                if (!spec1.getChild().getGuid().equals(spec2.getChild().getGuid()) ||
                    !spec1.getParent().getGuid().equals(spec2.getParent().getGuid())) {
                    changed = true;
                    change.setRemoved(true);
                    change.setAdded(true);
                }

                // After a rename, all constraints of both tables are registered again so they can
                // be dropped and recreated.
                if (cascaded) {
                    // re-register all constraints of both tables
                    for (Index attr : change.getSource().getIndexes()) {
                        change.addIndexToDrop(attr);
                    }

                    for (Index attr : change.getTarget().getIndexes()) {
                        change.addIndexToCreate(attr);
                    }
                }

                if (changed) {
                    changeLog.updateAssociation(change.getSystemTableCommands(), spec1);
                }
            }
            else if (spec2 == null || !spec2.getChild().getGuid().equals(spec1.getChild().getGuid())) {
                // owner or changedBy relationship added or moved to a different table
                TableDiff change = tableChangeFor(entity2, entity1);
                ReferencePath subChange = referenceChangeByName(change, null, spec1.getChildColumnName());

                subChange.setAdded(true);

                changeLog.insertAssociation(change.getSystemTableCommands(), spec1);
            }
        }
    }

    private void diffIndexes(Entity entity1, Entity entity2, TableDiff change, ModelSqlWriter changeLog) {
        for (EntityIndexSpec spec1 : entity1.getIndexes()) {
            EntityIndexSpec spec2 = entity2.getIndex(spec1.getId());
            // The model-side index constraint is built up front, because it is needed for both the
            // added and the changed case.
            Index constraint = tableBuilder.createIndex(change.getTarget(), spec1);

            if (spec2 == null) {
                change.addIndexToCreate(constraint);

                changeLog.insertIndex(change.getSystemTableCommands(), spec1);
            } else {
                boolean changed = false;
                Index tmp = tableBuilder.createIndex(change.getSource(), spec2);

                if (!spec1.getName().equals(spec2.getName())) {
                    change.addIndexToDrop(tmp);
                    change.addIndexToCreate(constraint);

                    changed = true;
                } else if (spec1.getIndexColumns().size() != spec2.getIndexColumns().size()) {
                    change.addIndexToDrop(tmp);
                    change.addIndexToCreate(constraint);

                    changed = true;
                } else {
                    Iterator<EntityIndexColumn> columns = spec1.getIndexColumns().iterator();
                    Iterator<EntityIndexColumn> columns2 = spec2.getIndexColumns().iterator();

                    while (columns.hasNext()) {
                        EntityIndexColumn column1 = columns.next();
                        EntityIndexColumn column2 = columns2.next();

                        // Each pair of columns that differs adds the constraints again; column
                        // order and sort direction both count.
                        if (!column1.getColumnId().equals(column2.getColumnId()) ||
                            column1.getSortDirection() != column2.getSortDirection()) {
                            change.addIndexToDrop(tmp);
                            change.addIndexToCreate(constraint);

                            changed = true;
                        }
                    }
                }

                // A changed index is logged as a drop followed by a create, in that order.
                if (changed) {
                    changeLog.deleteIndex(change.getSystemTableCommands(), spec1);
                    changeLog.insertIndex(change.getSystemTableCommands(), spec1);
                }
            }
        }
    }

    private TableDiff tableChangeFor(Entity databaseEntity, Entity modelEntity) {
        // databaseEntity is the database side. Its GUID is preferred as the key, so both diff passes find
        // the same entry.
        UUID id = databaseEntity != null ? databaseEntity.getGuid() : modelEntity.getGuid();

        TableDiff change = entries.get(id);
        if (change == null) {
            Table source = databaseEntity != null ? tableNodeFor(databaseEntity, SchemaSource.DATABASE) : null;
            Table target = modelEntity != null ? tableNodeFor(modelEntity, SchemaSource.MODEL) : null;

            change = new TableDiff(source, target);
            entries.put(id, change);
        }

        return change;
    }

    private TableDiff associationChangeFor(Association databaseAssociation, Association modelAssociation, boolean travelUp) {
        // The GUID of the database-side association is preferred as the key, with the model-side
        // one as a fallback.
        UUID id = databaseAssociation != null ? databaseAssociation.getGuid() : modelAssociation.getGuid();

        TableDiff change = entries.get(id);
        if (change == null) {
            Table source = databaseAssociation != null ? associationNodeFor(databaseAssociation, SchemaSource.DATABASE, travelUp) : null;
            Table target = modelAssociation != null ? associationNodeFor(modelAssociation, SchemaSource.MODEL, travelUp) : null;

            change = new TableDiff(source, target);
            entries.put(id, change);
        }

        return change;
    }

    private static ReferencePath referenceChangeFor(TableDiff tableChange, Attribute srcRef, Attribute dstRef) {
        return referenceChangeByName(tableChange, srcRef != null ? srcRef.getColumnName() : null,
                dstRef != null ? dstRef.getColumnName() : null);
    }

    private static ReferencePath referenceChangeByName(TableDiff tableChange, String srcName, String dstName) {
        Column column1 = null;
        Column column2 = null;

        // A null name leaves that end of the path empty, which marks a pure add or a pure removal.
        if (srcName != null) {
            column1 = tableChange.getSource().getColumn(srcName);
        }

        if (dstName != null) {
            column2 = tableChange.getTarget().getColumn(dstName);
        }

        return tableChange.getPath(column1, column2);
    }

    /**
     * Table nodes are cached per side, so every change and path tree shares one node per entity
     * and side.
     */
    private Table tableNodeFor(Entity entity, SchemaSource source) {
        Table table;

        if (source == SchemaSource.DATABASE) {
            table = databaseNodes.get(entity.getGuid());
        }
        else {
            table = modelNodes.get(entity.getGuid());
        }

        if (table == null) {
            table = tableBuilder.createEntityTable(entity);

            if (source == SchemaSource.DATABASE) {
                databaseNodes.put(entity.getGuid(), table);
            }
            else {
                modelNodes.put(entity.getGuid(), table);
            }
        }

        return table;
    }

    private Table associationNodeFor(Association columnSpec, SchemaSource source, boolean changedBy) {
        // the id for this node: the parent entity for owner/changedBy associations, the association otherwise
        UUID id = changedBy ? columnSpec.getParent().getGuid() : columnSpec.getGuid();

        Table table;

        if (source == SchemaSource.DATABASE) {
            table = databaseNodes.get(id);
        }
        else {
            table = modelNodes.get(id);
        }

        if (table == null) {
            table = tableBuilder.createAssociationTable(columnSpec);

            if (source == SchemaSource.DATABASE) {
                databaseNodes.put(id, table);
            }
            else {
                modelNodes.put(id, table);
            }
        }

        return table;
    }
}

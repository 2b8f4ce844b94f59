/*
 * In-memory model of one entity: its identity, table name, optional super-entity id, and its
 * attributes, indexes, parent and child associations and specializations. Each keyed collection is
 * a LinkedHashMap keyed by id. Iteration therefore follows insertion order, and adding an item
 * with an existing id replaces the earlier one in its original position. TableBuilder walks these
 * collections to build the entity's table, and describe prints them for logging.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Entity {
    private final UUID                             guid;
    private final String                           name;
    private final String                           tableName;
    /**
     * The super entity is kept as an id only, not as an Entity reference.
     */
    private final UUID                             superEntityGuid;
    private final Map<UUID, Attribute>             attributes              = Maps.newLinkedHashMap();
    private final Map<UUID, Association>           parentAssociations      = Maps.newLinkedHashMap();
    private final Map<UUID, Association>           childAssociations       = Maps.newLinkedHashMap();
    private final Map<UUID, EntityIndexSpec>                indexes                 = Maps.newLinkedHashMap();
    /**
     * A plain list, so unlike the maps it accepts the same entity twice and keeps both.
     */
    private final List<Entity>                     specializations         = Lists.newArrayList();

    public Entity(UUID guid, String name, String tableName, UUID superEntityGuid) {
        this.guid = guid;
        this.name = name;
        this.tableName = tableName;
        this.superEntityGuid = superEntityGuid;
    }

    public UUID getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public UUID getSuperEntityGuid() {
        return superEntityGuid;
    }

    /**
     * Returns a live view of the map values, not a copy. Later additions show through, and
     * removing from the view removes the attribute from this entity.
     */
    public Collection<Attribute> getAttributes() {
        return attributes.values();
    }

    public void addAttribute(Attribute attribute) {
        attributes.put(attribute.getGuid(), attribute);
    }

    public Attribute getAttribute(UUID guid) {
        return attributes.get(guid);
    }

    public Collection<Association> getParentAssociations() {
        return parentAssociations.values();
    }

    public void addParentAssociation(Association parentAssociation) {
        parentAssociations.put(parentAssociation.getGuid(), parentAssociation);
    }

    public Association getParentAssociation(UUID guid) {
        return parentAssociations.get(guid);
    }

    public Collection<Association> getChildAssociations() {
        return childAssociations.values();
    }

    public void addChildAssociation(Association childAssociation) {
        childAssociations.put(childAssociation.getGuid(), childAssociation);
    }

    public Association getChildAssociation(UUID guid) {
        return childAssociations.get(guid);
    }
    public Collection<EntityIndexSpec> getIndexes() {
        return indexes.values();
    }

    /**
     * Keyed by the spec's getId(), which is the UUID that getIndex looks up.
     */
    public void addIndex(EntityIndexSpec index) {
        indexes.put(index.getId(), index);
    }

    public EntityIndexSpec getIndex(UUID guid) {
        return indexes.get(guid);
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this entity.
     */
    public List<Entity> getSpecializations() {
        return specializations;
    }

    /**
     * True once at least one specialization has been added.
     */
    public boolean hasSpecializations() {
        return (specializations.size() > 0);
    }

    public void addSpecialization(Entity entity) {
        specializations.add(entity);
    }

    @Override
    public String toString() {
        return describe(0);
    }

    /**
     * The header and the entity fields share one indent level. Each attribute and index block is
     * printed at that same level and followed by a newline. The parent and child association
     * headings always appear, even when their collections are empty.
     */
    public String describe(int indent) {
        StringBuilder builder = new StringBuilder();
        SqlWhitespace.appendIndent(builder, indent).append("ENTITY");

        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("guid: ").append(getGuid());
        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("entity name: ").append(getName());
        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("table name: ").append(getTableName());
        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("super entity guid: ").append(getSuperEntityGuid());

        SqlWhitespace.appendNewline(builder);

        for (Attribute attribute : getAttributes()) {
            builder.append(attribute.describe(indent));
            SqlWhitespace.appendNewline(builder);
        }

        for (EntityIndexSpec index : getIndexes()) {
            builder.append(index.describe(indent));
            SqlWhitespace.appendNewline(builder);
        }

        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("PARENT ASSOCIATIONS");
        for (Association association : getParentAssociations()) {
            builder.append(association.describe(indent));
            SqlWhitespace.appendNewline(builder);
        }

        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("CHILD ASSOCIATIONS");
        for (Association association : getChildAssociations()) {
            builder.append(association.describe(indent));
            SqlWhitespace.appendNewline(builder);
        }

        SqlWhitespace.appendNewline(builder);

        return builder.toString();
    }
}

/*
 * Describes one entity attribute as it maps onto a table column: its owning entity, id, name,
 * column name, primitive type, length and default value. The type can be given either as the enum
 * or as the integer code kept in the attributes system table; PrimitiveTypeCodes converts in both
 * directions. An attribute counts as auto-number exactly when an AttributeSequence has been
 * attached through setSequence. TableBuilder turns these values into a column and, when present, a
 * column sequence.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.UUID;

public class Attribute {

    private final Entity                  entity;
    private final UUID                    guid;
    private final String                  attributeName;
    private final String                  columnName;
    private final IMetaPrimitive.PrimitiveType type;
    private final int                   length;
    private final String                  defaultValue;
    /**
     * Null means no sequence. It is attached after construction because the AttributeSequence
     * constructor needs this attribute to exist first.
     */
    private AttributeSequence                sequence;

    public Attribute(UUID guid,
                     Entity entity,
                     String attributeName,
                     String columnName,
                     IMetaPrimitive.PrimitiveType type,
                     int length,
                     String defaultValue) {
        this.guid = guid;
        this.entity = entity;
        this.attributeName = attributeName;
        this.columnName = columnName;
        this.type = type;
        this.length = length;
        this.defaultValue = defaultValue;
    }

    /**
     * Takes the stored integer type code, so 30 becomes String. An unknown code makes
     * PrimitiveTypeCodes.fromCode throw while the delegated call's arguments are evaluated, before
     * any field is set.
     */
    public Attribute(UUID guid,
                     Entity entity,
                     String attributeName,
                     String columnName,
                     int type,
                     int length,
                     String defaultValue) {
        this(guid, entity, attributeName, columnName, PrimitiveTypeCodes.fromCode(type), length, defaultValue);
    }

    public UUID getGuid() {
        return guid;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * Requires a non-null owning entity.
     */
    public UUID getEntityGuid() {
        return entity.getGuid();
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getColumnName() {
        return columnName;
    }

    public IMetaPrimitive.PrimitiveType getType() {
        return type;
    }

    /**
     * Converts the type back to its stored code, the inverse of the code constructor. A String
     * type returns 30.
     */
    public int getTypeCode() {
        return PrimitiveTypeCodes.toCode(type);
    }

    public int getLength() {
        return length;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Derived from the attached sequence, not from the type. An AutoNumber-typed attribute with no
     * sequence reports false.
     */
    public boolean isAutoNumber() {
        return (sequence != null);
    }

    public void setSequence(AttributeSequence sequence) {
        this.sequence = sequence;
    }

    public AttributeSequence getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        return describe(0);
    }

    /**
     * Uses the same layout as Association.describe. When a sequence is attached, its describe
     * output at the deeper indent is appended after the autonumber line.
     */
    public String describe(int indent) {
        StringBuilder builder = new StringBuilder();
        SqlWhitespace.appendIndent(builder, indent).append("ATTRIBUTE");

        indent += 1;

        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("guid: ").append(getGuid());
        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("attribute name: ").append(getAttributeName());
        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("column name: ").append(getColumnName());
        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("type: ").append(getType());
        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("length: ").append(getLength());
        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("default value: ").append(getDefaultValue());
        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("is autonumber: ").append(isAutoNumber());

        if(sequence != null) {
            builder.append(getSequence().describe(indent));
        }

        return builder.toString();
    }
}

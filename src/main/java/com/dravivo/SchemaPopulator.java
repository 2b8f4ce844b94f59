/*
 * Fills a DomainModel from the system tables through one Statement supplied by the caller, running
 * six SELECTs in a fixed sequence. Each SELECT is rendered by the QueryRenderer under a single
 * system context. Every loader reads its columns by position, in the order they were passed to
 * select, turns the GUID text into UUIDs and attaches what it builds to objects it finds in the
 * model by id. The model therefore accumulates state from one loader to the next. Each ResultSet
 * is closed before the next query runs on the same Statement.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * Reads the schema stored in the system tables into a DomainModel, the reverse of what
 * ModelSqlWriter writes. Order matters: attributes, associations and indexes look up their
 * entities, sequences look up attributes, and index columns need the indexes plus the entity's
 * attributes and associations. A row pointing at something not read before aborts loading with
 * ConnectionBusRuntimeException.
 */
public class SchemaPopulator {

    /**
     * Used only to reach the core that creates the system context for rendering.
     */
    private final LocalComponent component;

    public SchemaPopulator(LocalComponent component) {
        this.component = component;
    }

    /**
     * The Statement is reused for all six queries, and the caller keeps ownership of it: it is
     * neither closed here nor used to open a transaction.
     */
    public void populate(SystemSchema names, DomainModel model, QueryRenderer renderer, Statement statement) throws SQLException {
        // One context serves every rendered query below; it is not used for anything else.
        IContext context = component.core().createSystemContext();

        loadEntities(names, model, renderer, context, statement);
        loadAttributes(names, model, renderer, context, statement);
        loadSequences(names, model, renderer, context, statement);
        loadAssociations(names, model, renderer, context, statement);
        loadIndexes(names, model, renderer, context, statement);
        loadIndexColumns(names, model, renderer, context, statement);
    }

    /**
     * Entities are read in name order; the super entity is kept as a GUID and linked later by the
     * differ.
     */
    private void loadEntities(SystemSchema names, DomainModel model, QueryRenderer renderer, IContext context, Statement statement) throws SQLException {
        // Name order is both the ORDER BY and the second selected column, so the positions are 1
        // id, 2 name, 3 table name and 4 super entity id.
        ResultSet set = statement.executeQuery(select(renderer, context, names.entityTableName(), names.entityNameColumnName(),
            names.entityIdColumnName(), names.entityNameColumnName(), names.entityTableNameColumnName(), names.entitySuperEntityIdColumnName()));
        while (set.next()) {
            // The check guards against SQL NULL, because UUID.fromString(null) throws
            // NullPointerException; an entity without a super entity keeps null.
            String superEntityId = set.getString(4);
            model.addEntity(new Entity(UUID.fromString(set.getString(1)), set.getString(2), set.getString(3),
                superEntityId == null ? null : UUID.fromString(superEntityId)));
        }
        set.close();
    }

    private void loadAttributes(SystemSchema names, DomainModel model, QueryRenderer renderer, IContext context, Statement statement) throws SQLException {
        // With no order column, attributes arrive in whatever order the database returns, so an
        // entity's attribute list follows that order.
        ResultSet set = statement.executeQuery(select(renderer, context, names.attributeTableName(), null,
            names.attributeIdColumnName(), names.attributeEntityIdColumnName(), names.attributeNameColumnName(),
            names.attributeColumnNameColumnName(), names.attributeTypeColumnName(), names.attributeLengthColumnName(),
            names.attributeDefaultValueColumnName()));
        while (set.next()) {
            // Positions are 1 id, 2 entity id, 3 name, 4 column name, 5 type, 6 length and 7
            // default value; the attribute name only labels the error message.
            Entity entity = findEntity(model, set.getString(2), "attribute " + set.getString(3));
            // JDBC getInt returns 0 for SQL NULL, so a missing length becomes 0.
            entity.addAttribute(new Attribute(UUID.fromString(set.getString(1)), entity, set.getString(3), set.getString(4),
                set.getInt(5), set.getInt(6), set.getString(7)));
        }
        set.close();
    }

    /**
     * A sequence row makes its attribute an autonumber attribute.
     */
    private void loadSequences(SystemSchema names, DomainModel model, QueryRenderer renderer, IContext context, Statement statement) throws SQLException {
        // Positions are 1 attribute id, 2 sequence name, 3 start value and 4 current value.
        // Attributes are searched model-wide, so every attribute must already be loaded.
        ResultSet set = statement.executeQuery(select(renderer, context, names.sequenceTableName(), null,
            names.sequenceAttributeIdColumnName(), names.sequenceNameColumnName(), names.sequenceStartValueColumnName(),
            names.sequenceCurrentValueColumnName()));
        while (set.next()) {
            // A NULL attribute id fails inside UUID.fromString with NullPointerException, not with
            // the message below.
            Attribute attribute = model.findAttribute(UUID.fromString(set.getString(1)));
            if (attribute == null) {
                throw new ConnectionBusRuntimeException("Could not find attribute with id " + set.getString(1) + " for sequence " + set.getString(2));
            }
            // getLong gives 0 for SQL NULL, so a missing start or current value becomes 0. A
            // second row for the same attribute replaces the earlier sequence.
            attribute.setSequence(new AttributeSequence(attribute, set.getString(2), set.getLong(3), set.getLong(4)));
        }
        set.close();
    }

    private void loadAssociations(SystemSchema names, DomainModel model, QueryRenderer renderer, IContext context, Statement statement) throws SQLException {
        // Positions are 1 id, 2 name, 3 table name, 4 parent entity id, 5 child entity id, 6
        // parent column, 7 child column and 8 index name.
        ResultSet set = statement.executeQuery(select(renderer, context, names.associationTableName(), null,
            names.associationIdColumnName(), names.associationNameColumnName(), names.associationTableNameColumnName(),
            names.associationParentEntityIdColumnName(), names.associationChildEntityIdColumnName(),
            names.associationParentColumnNameColumnName(), names.associationChildColumnNameColumnName(),
            names.associationIndexNameColumnName()));
        while (set.next()) {
            // Both ends must already be in the model; the association name only labels the error.
            Entity parent = findEntity(model, set.getString(4), "association " + set.getString(2));
            // When parent and child ids are equal, the same Entity gets the association in both of
            // its lists below.
            Entity child = findEntity(model, set.getString(5), "association " + set.getString(2));
            Association association = new Association(UUID.fromString(set.getString(1)), set.getString(2), set.getString(3),
                parent, child, set.getString(6), set.getString(7));
            // Null when the association needs no index.
            association.setIndexName(set.getString(8));
            // Index columns are later matched through getParentAssociation, so only associations
            // registered here on their parent entity can be index columns.
            parent.addParentAssociation(association);
            child.addChildAssociation(association);
        }
        set.close();
    }

    private void loadIndexes(SystemSchema names, DomainModel model, QueryRenderer renderer, IContext context, Statement statement) throws SQLException {
        // The table id column holds an entity id; positions are 1 index id, 2 entity id and 3
        // name.
        ResultSet set = statement.executeQuery(select(renderer, context, names.indexTableName(), null,
            names.indexIdColumnName(), names.indexTableIdColumnName(), names.indexNameColumnName()));
        while (set.next()) {
            Entity entity = findEntity(model, set.getString(2), "index " + set.getString(3));
            // Indexes start without columns; loadIndexColumns fills them once all indexes exist.
            entity.addIndex(new EntityIndexSpec(UUID.fromString(set.getString(1)), entity, set.getString(3)));
        }
        set.close();
    }

    /**
     * Rows are read in ordinal order, so each index gets its columns in their stored order. A
     * column id names an attribute or an association of the index's entity.
     */
    private void loadIndexColumns(SystemSchema names, DomainModel model, QueryRenderer renderer, IContext context, Statement statement) throws SQLException {
        // The ordinal is used only for ordering and is not selected, so the positions are 1 index
        // id, 2 column id and 3 sort order.
        ResultSet set = statement.executeQuery(select(renderer, context, names.indexColumnTableName(), names.indexColumnOrdinalColumnName(),
            names.indexColumnIndexIdColumnName(), names.indexColumnColumnIdColumnName(), names.indexColumnSortOrderColumnName()));
        while (set.next()) {
            UUID indexId = UUID.fromString(set.getString(1));
            UUID columnId = UUID.fromString(set.getString(2));
            // Indexes are looked up model-wide by id, while the column id below is resolved only
            // within that index's own entity.
            EntityIndexSpec index = model.findIndex(indexId);
            if (index == null) {
                throw new ConnectionBusRuntimeException("Could not find index with id " + indexId + " for index column " + columnId);
            }
            // Ascending is stored as false, see ModelSqlWriter.insertIndexColumns.
            SortDirection direction = set.getBoolean(3) ? SortDirection.DESC : SortDirection.ASC;
            // Attributes are tried first, so an id that matched both an attribute and a parent
            // association would resolve to the attribute.
            Attribute attribute = index.getEntity().getAttribute(columnId);
            if (attribute != null) {
                index.addIndexColumn(new EntityIndexColumn(indexId, attribute, direction));
            } else {
                Association association = index.getEntity().getParentAssociation(columnId);
                if (association == null) {
                    throw new ConnectionBusRuntimeException("Could not find attribute or association with id " + columnId + " for index " + index.getName());
                }
                index.addIndexColumn(new EntityIndexColumn(indexId, association, direction));
            }
        }
        set.close();
    }

    /**
     * A null entityId fails in UUID.fromString with NullPointerException before the lookup
     * happens; an unknown id throws with the caller's description, for example "for attribute
     * Name".
     */
    private static Entity findEntity(DomainModel model, String entityId, String what) {
        Entity entity = model.getEntity(UUID.fromString(entityId));
        if (entity == null) {
            throw new ConnectionBusRuntimeException("Could not find entity with id " + entityId + " for " + what);
        }
        return entity;
    }

    /**
     * Renders SELECT of the given columns, in that order, from one system table, sorted by orderColumn
     * when it is not null.
     */
    private static String select(QueryRenderer renderer, IContext context, String table, String orderColumn, String... columns) {
        // For example, select(r, c, "T", "Ord", "A", "B") builds a query of columns A and B from T
        // ordered by Ord. The exact SQL text is left to the renderer.
        QueryExpression query = new QueryExpression();
        ExpressionList list = new ExpressionList();
        for (String column : columns) {
            list.add(new SelectColumn(column));
        }
        query.setColumns(list);
        query.addFromTable(table);
        if (orderColumn != null) {
            OrderBy orderBy = new OrderBy();
            orderBy.addItem(new SelectColumn(orderColumn));
            query.setOrderBy(orderBy);
        }
        // The caller runs the string as is, so the renderer must produce complete SQL for the
        // Statement's database.
        return renderer.renderSelect(context, query).toString();
    }
}

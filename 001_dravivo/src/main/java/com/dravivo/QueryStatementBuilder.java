/*
 * Turns schema metadata (entities, attributes, nested records with their order terms,
 * associations, links and stamp rows) into rendered SQL strings appended to a list the caller
 * owns. Each public method builds an OQL query tree (insert, update or delete) against table and
 * column names from ColumnNames, then renders it through the store's OqlQueryRenderer using one
 * shared system context. The methods only render and append, so the list order is the order
 * callers receive. Composite methods call the helpers in a fixed order: an entity row is inserted
 * before the rows that carry its id, and an entity's link rows are deleted before its attribute
 * rows.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueSequence;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class QueryStatementBuilder {

	/**
	 * Renders each OQL query tree into SQL text; taken from the data store once and reused by
	 * every method.
	 */
	private OqlQueryRenderer executor;
	/**
	 * Supplies every table and column name from the store's version info, so the generated SQL
	 * follows that schema version.
	 */
	private ColumnNames names;
	/**
	 * A single system context, created in the constructor, is passed to every render call.
	 */
	private final IContext context;
	
	/**
	 * Needs a non-null data store whose component exposes core(); the renderer, names and context
	 * are all fixed here for the builder's lifetime.
	 */
	public QueryStatementBuilder(DataStore dataStore) {
		this.executor = dataStore.getSqlGenerator();
		this.names = new ColumnNames(dataStore.getVersionInfo());
		this.context = dataStore.getComponent().core().createSystemContext();
	}
	
	/**
	 * Appends the entity INSERT first, then for each attribute its row (plus a link row when it
	 * has one), then each nested record with its order rows. Example: 2 attributes (one linked)
	 * and 1 nested record with 3 order terms give 1 + 3 + 1 + 3 = 8 statements.
	 */
	public void insertRecord(List<SqlStatement> statements, EntityInfo entity) {
		InsertQuery insertQuery = new InsertQuery();
		insertQuery.setLocation(new FromLocation(names.entityTable()));
		
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.entityId()), new ValueString(entity.getId().toString())));
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.entityName()), new ValueString(entity.getName())));
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.entityTableName()), new ValueString(entity.getTableName())));
		// With no parent the column is left out of the INSERT entirely, whereas updateRecord
		// writes an explicit NULL.
		if (entity.getParentId() != null) {
			insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.entityParent()), new ValueString(entity.getParentId().toString())));
		}
		
		statements.add(new SqlStatement(executor.render(context, insertQuery)));
		
		for (AttributeInfo attributeInfo : entity.getAttributes()) {
			insertChildRecord(statements, attributeInfo);
		}
		
		for (NestedRecord nested : entity.getNestedRecords()) {
			insertNestedRecord(statements, nested);
		}
	}
	
	/**
	 * Rewrites name, table name and parent of the row whose id matches; the id itself, attributes
	 * and nested records are not touched.
	 */
	public void updateRecord(List<SqlStatement> statements, EntityInfo entity) {
		FromLocation location = new FromLocation(names.entityTable());
		UpdateQuery updateQuery = new UpdateQuery(location);
		
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.entityName()), new ValueString(entity.getName())));
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.entityTableName()), new ValueString(entity.getTableName())));
		Value<?> value;
		// The parent column is always written, NULL when absent, so clearing a parent in memory
		// also clears it in the table.
		if (entity.getParentId() != null) {
			value = new ValueString(entity.getParentId().toString());
		} else {
			value = ValueNull.getInstance();
		}
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.entityParent()), value));
		
		WhereClause w= new WhereClause();
		WhereTerm t= new WhereTerm();
		t.setLeftElementField(new SelectorLocation(names.entityId()));
		t.setRightElementField(new ValueString(entity.getId().toString()));
		w.addItem(t);
		updateQuery.setWhereClause(w);
		
		statements.add(new SqlStatement(executor.render(context, updateQuery)));
	}
	
	/**
	 * Emits four deletes in this order: the entity row, its link rows, its attribute rows, then
	 * its nested and order rows.
	 */
	public void deleteRecord(List<SqlStatement> statements, EntityInfo entity) {
		DeleteQuery deleteQuery = new DeleteQuery();
		deleteQuery.setLocation(new FromLocation(names.entityTable()));
		
		WhereClause w= new WhereClause();
		WhereTerm t= new WhereTerm();
		t.setLeftElementField(new SelectorLocation(names.entityId()));
		t.setRightElementField(new ValueString(entity.getId().toString()));
		w.addItem(t);
		deleteQuery.setWhereClause(w);
		
		statements.add(new SqlStatement(executor.render(context, deleteQuery)));
		// Must precede deleteChildRecords: the link delete finds its rows through a subquery over
		// attribute rows with this entity id, and once those rows are gone it would match nothing.
		deleteRelatedLinks(statements, entity);
		deleteChildRecords(statements, entity);
		deleteNestedRecords(statements, entity);
	}
	
	/**
	 * Deletes nested rows by entity id, then the order rows of those nested records.
	 */
	private void deleteNestedRecords(List<SqlStatement> statements, EntityInfo entity) {
		// With no nested records in memory, neither delete is emitted.
		if (entity.getNestedRecords().size() < 1) {
			return;
		}
		DeleteQuery deleteQuery = new DeleteQuery();
		deleteQuery.setLocation(new FromLocation(names.nestedTable()));
		WhereClause w= new WhereClause();
		WhereTerm t= new WhereTerm();
		t.setLeftElementField(new SelectorLocation(names.nestedEntity()));
		t.setRightElementField(new ValueString(entity.getId().toString()));
		w.addItem(t);
		deleteQuery.setWhereClause(w);

		statements.add(new SqlStatement(executor.render(context, deleteQuery)));
		// The order rows are picked by the nested ids held in memory, not by reading the nested
		// table.
		deleteNestedRecordsIn(statements, entity);
	}

	/**
	 * Writes every attribute column, including the link flag; the same hasLink() result also
	 * decides whether a link row is inserted after the attribute row.
	 */
	public void insertChildRecord(List<SqlStatement> statements, AttributeInfo attributeInfo) {
		InsertQuery insertQueryAttr = new InsertQuery();
		insertQueryAttr.setLocation(new FromLocation(names.attributeTable()));
		insertQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.attributeId()), new ValueString(attributeInfo.getId().toString())));
		insertQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.attributeEntity()), new ValueString(attributeInfo.getEntityId().toString())));
		insertQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.attributeName()), new ValueString(attributeInfo.getName())));
		insertQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.attributeColumnName()), new ValueString(attributeInfo.getColumnName())));
		insertQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.attributeType()), new ValueInt(attributeInfo.getType())));
		insertQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.attributeLength()), new ValueInt(attributeInfo.getLength())));
		insertQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.attributeDefaultValue()), new ValueString(attributeInfo.getDefaultValue())));
		insertQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.attributeHasLink()), ValueBoolean.getInstance(attributeInfo.hasLink())));
		
		statements.add(new SqlStatement(executor.render(context, insertQueryAttr)));
		if (attributeInfo.hasLink()) {
			insertLink(statements, attributeInfo.getLink());
		}
	}
	
	/**
	 * Rewrites every column except the id, matched by attribute id; the link row is left alone and
	 * is changed through the updateLink methods.
	 */
	public void updateChildRecord(List<SqlStatement> statements, AttributeInfo attributeInfo) {
		UpdateQuery updateQueryAttr = new UpdateQuery(new FromLocation(names.attributeTable()));
		updateQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.attributeEntity()), new ValueString(attributeInfo.getEntityId().toString())));
		updateQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.attributeName()), new ValueString(attributeInfo.getName())));
		updateQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.attributeColumnName()), new ValueString(attributeInfo.getColumnName())));
		updateQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.attributeType()), new ValueInt(attributeInfo.getType())));
		updateQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.attributeLength()), new ValueInt(attributeInfo.getLength())));
		updateQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.attributeDefaultValue()), new ValueString(attributeInfo.getDefaultValue())));
		updateQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.attributeHasLink()), ValueBoolean.getInstance(attributeInfo.hasLink())));
		
		WhereClause w= new WhereClause();
		WhereTerm t= new WhereTerm();
		t.setLeftElementField(new SelectorLocation(names.attributeId()));
		t.setRightElementField(new ValueString(attributeInfo.getId().toString()));		
		w.addItem(t);
		updateQueryAttr.setWhereClause(w);			
		statements.add(new SqlStatement(executor.render(context, updateQueryAttr)));
	}
	
	/**
	 * Emits up to three deletes: link rows for this attribute id, the attribute row, and then, if
	 * hasLink() is true, link rows for the link's own attribute id.
	 */
	public void deleteChildRecord(List<SqlStatement> statements, AttributeInfo attributeInfo) {
		deleteChildReferences(statements, attributeInfo);
		
		DeleteQuery deleteQueryAttr = new DeleteQuery();
		deleteQueryAttr.setLocation(new FromLocation(names.attributeTable()));
		
		WhereClause w= new WhereClause();
		WhereTerm t= new WhereTerm();
		t.setLeftElementField(new SelectorLocation(names.attributeId()));
		t.setRightElementField(new ValueString(attributeInfo.getId().toString()));		
		w.addItem(t);
		deleteQueryAttr.setWhereClause(w);
		
		statements.add(new SqlStatement(executor.render(context, deleteQueryAttr)));
		if (attributeInfo.hasLink()) {
			deleteLink(statements, attributeInfo.getLink());
		}
		
	}

	/**
	 * Does nothing when getLink() returns null; otherwise removes every link row whose attribute
	 * column equals this attribute's id.
	 */
	private void deleteChildReferences(List<SqlStatement> statements, AttributeInfo attributeInfo) {
		if (attributeInfo.getLink() == null) {
			return;
		}
		DeleteQuery deleteQuery = new DeleteQuery();
		deleteQuery.setLocation(new FromLocation(names.linkTable()));
		WhereClause w= new WhereClause();
		WhereTerm t= new WhereTerm();
		t.setLeftElementField(new SelectorLocation(names.linkAttribute()));
		t.setRightElementField(new ValueString(attributeInfo.getId().toString()));
		w.addItem(t);
		deleteQuery.setWhereClause(w);
		
		statements.add(new SqlStatement(executor.render(context, deleteQuery)));
	}
	
	/**
	 * Removes every attribute row whose entity column equals the entity id, in one statement.
	 */
	private void deleteChildRecords(List<SqlStatement> statements, EntityInfo entity) {
		DeleteQuery deleteQueryAttr = new DeleteQuery();
		deleteQueryAttr.setLocation(new FromLocation(names.attributeTable()));
		
		WhereClause w= new WhereClause();
		WhereTerm t= new WhereTerm();
		t.setLeftElementField(new SelectorLocation(names.attributeEntity()));
		t.setRightElementField(new ValueString(entity.getId().toString()));		
		w.addItem(t);
		deleteQueryAttr.setWhereClause(w);
		
		statements.add(new SqlStatement(executor.render(context, deleteQueryAttr)));
	}
	
	
	// Deletes the links of all attributes belonging to the entity, selected through a subquery
	private void deleteRelatedLinks(List<SqlStatement> statements, EntityInfo entity) {
		DeleteQuery deleteQuery = new DeleteQuery();
		deleteQuery.setLocation(new FromLocation(names.linkTable()));
		
		// The subquery selects attribute ids from the attribute table where the entity column
		// equals this entity's id; for an entity with attributes A and B the delete removes link
		// rows whose attribute is A or B.
		SelectQuery subQuery = new SelectQuery();
		subQuery.setSelectColumns(new SelectColumns(new SelectorLocation(names.attributeId())));
		subQuery.setFrom(new FromClause(new FromLocation(names.attributeTable())));
		WhereClause w= new WhereClause();
		WhereTerm t= new WhereTerm();
		t.setLeftElementField(new SelectorLocation(names.attributeEntity()));
		t.setRightElementField(new ValueString(entity.getId().toString()));		
		w.addItem(t);
		subQuery.setWhere(w);
		
		WhereClause w2 = new WhereClause();
		WhereTerm t2 = new WhereTerm();
		// IN is needed because the subquery may return any number of attribute ids, not one.
		t2.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.IN);
		t2.setLeftElementField(new SelectorLocation(names.linkAttribute()));
		t2.setRightElementField(new SubQuery(subQuery));
		w2.addItem(t2);
		deleteQuery.setWhereClause(w2);
		
		statements.add(new SqlStatement(executor.render(context, deleteQuery)));
	}
	
	/**
	 * Collects the ids of all nested records in memory and deletes order rows whose nested column
	 * is in that list. Example: nested ids A and B give one delete matching nested IN (A, B).
	 */
	private void deleteNestedRecordsIn(List<SqlStatement> statements, EntityInfo entity) {
		Collection<NestedRecord> records = entity.getNestedRecords();
		// The size check keeps an empty IN list from being rendered when the entity has no nested
		// records.
		if (records.size() > 0) {
			ValueSequence list = new ValueSequence<>();
			for (NestedRecord record : records) {
				list.addValue(new ValueString(record.getId().toString()));
			}
			
			DeleteQuery deleteQueryAttr = new DeleteQuery();
			deleteQueryAttr.setLocation(new FromLocation(names.orderTable()));
			
			WhereClause w= new WhereClause();
			WhereTerm t= new WhereTerm();
			t.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.IN);
			t.setLeftElementField(new SelectorLocation(names.orderNested()));
			t.setRightElementField(list);
			w.addItem(t);
			deleteQueryAttr.setWhereClause(w);
			
			statements.add(new SqlStatement(executor.render(context, deleteQueryAttr)));
		}
	}
	
	/**
	 * The nested row is inserted before its order rows, which carry its id.
	 */
	public void insertNestedRecord(List<SqlStatement> statements, NestedRecord info) {
		InsertQuery insertQueryAttr = new InsertQuery();
		insertQueryAttr.setLocation(new FromLocation(names.nestedTable()));
		insertQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.nestedId()), new ValueString(info.getId().toString())));
		insertQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.nestedEntity()), new ValueString(info.getEntityId().toString())));
		insertQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.nestedName()), new ValueString(info.getName())));
		
		statements.add(new SqlStatement(executor.render(context, insertQueryAttr)));
		insertNestedItems(statements, info);
	}
	
	/**
	 * Removes the nested row by its id, then every order row that carries the same id.
	 */
	public void deleteNestedRecord(List<SqlStatement> statements, NestedRecord info) {
		DeleteQuery deleteQueryAttr = new DeleteQuery();
		deleteQueryAttr.setLocation(new FromLocation(names.nestedTable()));
		
		WhereClause w= new WhereClause();
		WhereTerm t= new WhereTerm();
		t.setLeftElementField(new SelectorLocation(names.nestedId()));
		t.setRightElementField(new ValueString(info.getId().toString()));		
		w.addItem(t);
		deleteQueryAttr.setWhereClause(w);
		
		statements.add(new SqlStatement(executor.render(context, deleteQueryAttr)));
		deleteNestedItems(statements, info);
	}
	
	/**
	 * Inserts one order row per term, numbering positions from 0 in the iteration order of
	 * getOrderTerms(). Example: terms [name ASC, date DESC] give (position 0, descending false)
	 * and (position 1, descending true).
	 */
	private void insertNestedItems(List<SqlStatement> statements, NestedRecord info) {
		int counter = 0;
		for (OrderTerm term : info.getOrderTerms()) {
			InsertQuery insertQueryAttr = new InsertQuery();
			insertQueryAttr.setLocation(new FromLocation(names.orderTable()));
			
			insertQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.orderNested()), new ValueString(info.getId().toString())));
			insertQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.orderAttribute()), new ValueString(term.getAttributeId().toString())));
			// Only ASC is stored as false; any other direction value is stored as descending true.
			insertQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.orderDescending()), term.getDirection() == SortDirection.ASC ? ValueBoolean.getInstanceFalse() : ValueBoolean.getInstanceTrue()));
			insertQueryAttr.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.orderPosition()), new ValueInt(counter)));
			
			statements.add(new SqlStatement(executor.render(context, insertQueryAttr)));
			counter++;
		}
	}
	
	/**
	 * Removes all order rows for this nested record with one delete keyed on its id.
	 */
	private void deleteNestedItems(List<SqlStatement> statements, NestedRecord info) {
		ValueString recordKey = new ValueString(info.getId().toString());
		DeleteQuery deleteQueryAttr = new DeleteQuery();
		deleteQueryAttr.setLocation(new FromLocation(names.orderTable()));
		
		WhereClause w= new WhereClause();
		WhereTerm t= new WhereTerm();
		t.setLeftElementField(new SelectorLocation(names.orderNested()));
		t.setRightElementField(recordKey);
		w.addItem(t);
		deleteQueryAttr.setWhereClause(w);
		
		statements.add(new SqlStatement(executor.render(context, deleteQueryAttr)));
	}
	
	/**
	 * getParent() and getChild() must be non-null, since their ids are read unconditionally; the
	 * index name column is omitted when there is none.
	 */
	public void insertDetail(List<SqlStatement> statements, AssociationInfo association) {
		InsertQuery insertQuery = new InsertQuery();
		insertQuery.setLocation(new FromLocation(names.associationTable()));
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.associationId()), new ValueString(association.getId().toString())));
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.associationName()), new ValueString(association.getName())));
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.associationTableName()), new ValueString(association.getTableName())));
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.associationParent()), new ValueString(association.getParent().getId().toString())));
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.associationChild()), new ValueString(association.getChild().getId().toString())));
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.associationParentColumn()), new ValueString(association.getParentColumn())));
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.associationChildColumn()), new ValueString(association.getChildColumn())));
		if (association.getIndexName() != null) {
			insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.associationIndexName()), new ValueString(association.getIndexName())));
		}
		
		statements.add(new SqlStatement(executor.render(context, insertQuery)));
	}
	
	/**
	 * Rewrites every column but the id, matched by association id; the index name is written as
	 * NULL when absent, so a removed index name is cleared.
	 */
	public void updateDetail(List<SqlStatement> statements, AssociationInfo association) {
		FromLocation location = new FromLocation(names.associationTable());
		UpdateQuery updateQuery = new UpdateQuery(location);
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.associationName()), new ValueString(association.getName())));
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.associationTableName()), new ValueString(association.getTableName())));
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.associationParent()), new ValueString(association.getParent().getId().toString())));
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.associationChild()), new ValueString(association.getChild().getId().toString())));
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.associationParentColumn()), new ValueString(association.getParentColumn())));
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.associationChildColumn()), new ValueString(association.getChildColumn())));
		Value<?> value;
		if (association.getIndexName() != null) {
			value = new ValueString(association.getIndexName());
		} else {
			value = ValueNull.getInstance();
		}
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.associationIndexName()), value));
		
		WhereClause w= new WhereClause();
		WhereTerm t= new WhereTerm();
		t.setLeftElementField(new SelectorLocation(names.associationId()));		
		t.setRightElementField(new ValueString(association.getId().toString()));
		w.addItem(t);
		updateQuery.setWhereClause(w);
		statements.add(new SqlStatement(executor.render(context, updateQuery)));
	}
	
	/**
	 * Deletes only the association row, matched by its id.
	 */
	public void deleteDetail(List<SqlStatement> statements, AssociationInfo association) {
		DeleteQuery deleteQuery = new DeleteQuery();
		deleteQuery.setLocation(new FromLocation(names.associationTable()));
		
		WhereClause w= new WhereClause();
		WhereTerm t= new WhereTerm();
		t.setLeftElementField(new SelectorLocation(names.associationId()));
		t.setRightElementField(new ValueString(association.getId().toString()));
		w.addItem(t);
		deleteQuery.setWhereClause(w);
		
		statements.add(new SqlStatement(executor.render(context, deleteQuery)));
	}
	
	/**
	 * Link rows are keyed by the linked attribute's id; a null count is stored as 0.
	 */
	public void insertLink(List<SqlStatement> statements, LinkRecord link) {
		InsertQuery insertQuery = new InsertQuery();
		insertQuery.setLocation(new FromLocation(names.linkTable()));
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.linkAttribute()), new ValueString(link.getAttribute().getId().toString())));
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.linkName()), new ValueString(link.getName())));
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.linkStart()), new ValueInt(link.getStart())));
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.linkCount()), link.getCount() == null ? new ValueInt(0L) : new ValueInt(link.getCount().longValue())));
		
		statements.add(new SqlStatement(executor.render(context, insertQuery)));
	}
	
	/**
	 * Changes only name and start for the attribute's link rows; the count is changed separately
	 * by updateLinkCount.
	 */
	public void updateLinkValues(List<SqlStatement> statements, LinkRecord link) {
		FromLocation location = new FromLocation(names.linkTable());
		UpdateQuery updateQuery = new UpdateQuery(location);
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.linkName()), new ValueString(link.getName())));
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.linkStart()), new ValueInt(link.getStart())));
		
		WhereClause w= new WhereClause();
		WhereTerm t= new WhereTerm();
		t.setLeftElementField(new SelectorLocation(names.linkAttribute()));		
		t.setRightElementField(new ValueString(link.getAttribute().getId().toString()));
		w.addItem(t);
		updateQuery.setWhereClause(w);
		statements.add(new SqlStatement(executor.render(context, updateQuery)));
	}
	
	/**
	 * Writes only the count, with null mapped to 0, for every link row of the attribute.
	 */
	public void updateLinkCount(List<SqlStatement> statements, LinkRecord link) {
		FromLocation location = new FromLocation(names.linkTable());
		UpdateQuery updateQuery = new UpdateQuery(location);
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.linkCount()), link.getCount() == null ? new ValueInt(0L) : new ValueInt(link.getCount().longValue())));
		
		WhereClause w= new WhereClause();
		WhereTerm t= new WhereTerm();
		t.setLeftElementField(new SelectorLocation(names.linkAttribute()));		
		t.setRightElementField(new ValueString(link.getAttribute().getId().toString()));
		w.addItem(t);
		updateQuery.setWhereClause(w);
		statements.add(new SqlStatement(executor.render(context, updateQuery)));
	}
	
	/**
	 * Writes only the name for every link row of the attribute.
	 */
	public void updateLinkName(List<SqlStatement> statements, LinkRecord link) {
		FromLocation location = new FromLocation(names.linkTable());
		UpdateQuery updateQuery = new UpdateQuery(location);
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.linkName()), new ValueString(link.getName())));
		
		WhereClause w= new WhereClause();
		WhereTerm t= new WhereTerm();
		t.setLeftElementField(new SelectorLocation(names.linkAttribute()));		
		t.setRightElementField(new ValueString(link.getAttribute().getId().toString()));
		w.addItem(t);
		updateQuery.setWhereClause(w);
		statements.add(new SqlStatement(executor.render(context, updateQuery)));
	}

	/**
	 * Removes every link row whose attribute column equals the link's attribute id.
	 */
	public void deleteLink(List<SqlStatement> statements, LinkRecord link) {
		DeleteQuery deleteQuery = new DeleteQuery();
		deleteQuery.setLocation(new FromLocation(names.linkTable()));
		
		WhereClause w= new WhereClause();
		WhereTerm t= new WhereTerm();
		t.setLeftElementField(new SelectorLocation(names.linkAttribute()));		
		t.setRightElementField(new ValueString(link.getAttribute().getId().toString()));
		w.addItem(t);
		deleteQuery.setWhereClause(w);
		
		statements.add(new SqlStatement(executor.render(context, deleteQuery)));
	}

	/**
	 * The Date is turned into a java.sql.Timestamp with the same millisecond time and wrapped in
	 * ValueUnknown rather than a string or int value.
	 */
	public void insertStamp(List<SqlStatement> statements, RecordKey primaryKey, Date sequenceNo, RecordKey secondaryKey) {
		InsertQuery insertQuery = new InsertQuery();
		insertQuery.setLocation(new FromLocation(names.stampTable()));
		
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.stampPrimaryKey()), new ValueString(primaryKey.toString())));
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.stampDate()), ValueUnknown.getInstanceWithValue(new Timestamp(sequenceNo.getTime()))));
		insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.stampSecondaryKey()), new ValueString(secondaryKey.toString())));
		
		statements.add(new SqlStatement(executor.render(context, insertQuery)));
	}
	
	/**
	 * No where clause is set, so the rendered update applies to every row of the stamp table.
	 */
	public void updateStamp(List<SqlStatement> statements, RecordKey primaryKey, Date sequenceNo) {
		UpdateQuery updateQuery = new UpdateQuery(new FromLocation(names.stampTable()));
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.stampPrimaryKey()), new ValueString(primaryKey.toString())));
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.stampDate()), ValueUnknown.getInstanceWithValue(new Timestamp(sequenceNo.getTime()))));
		
		statements.add(new SqlStatement(executor.render(context, updateQuery)));		
	}
	
	/**
	 * Also has no where clause: every stamp row gets this secondary key.
	 */
	public void updateSecondaryKey(List<SqlStatement> statements, RecordKey secondaryKey) {
		UpdateQuery updateQuery = new UpdateQuery(new FromLocation(names.stampTable()));
		updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.stampSecondaryKey()), new ValueString(secondaryKey.toString())));
		statements.add(new SqlStatement(executor.render(context, updateQuery)));
	}
}

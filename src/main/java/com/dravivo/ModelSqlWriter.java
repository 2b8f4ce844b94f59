/*
 * Builds the SQL that keeps the system tables describing entities, attributes, indexes, index
 * columns, associations, sequences and the version row in step with the domain model. Each public
 * method assembles a statement tree (an insert, an update or a delete, mostly matched by one
 * comparison on a guid written as a string literal), renders it with the data store's query
 * renderer under the one system context, and appends the result to the caller's command list;
 * nothing here runs SQL. Entity insert and delete fan out to attributes, sequences, indexes and
 * index columns, so the order of the appended commands matters to whoever runs them.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Component knowing the SQL statements to update the system tables,
 * for instance when entities or attributes are added or changed.
 * 
 *
 */
public class ModelSqlWriter {

	/** Compiler for the system tables */
	private QueryRenderer sqlCompiler;
	
	/** Names of the system tables */
	private SystemSchema schemaNames; 
	
	/** Context used to render system tables */
	private final IContext systemContext;
	
	/**
	 * Takes the renderer, a SystemSchema over the data store's name mapper, and a new system
	 * context once; every statement rendered later reuses them, so all table and column names come
	 * from the same mapper for the writer's lifetime.
	 */
	public ModelSqlWriter(final JdbcDataStore dataStore) {
		/* Create the SQL compiler and context for the system tables */
		this.sqlCompiler = dataStore.getQueryRenderer();
		this.schemaNames = new SystemSchema(dataStore.getNameMapper());
		this.systemContext = dataStore.getComponent().core().createSystemContext();
	}
	
	/**
	 * Appends the entity row insert first, then what insertAttribute produces for each attribute
	 * (with a sequence row for auto-number attributes), then what insertIndex produces for each
	 * index (with one row per index column). For an entity with two attributes and one two-column
	 * index that is 1 + 2 + 1 + 2 = 6 commands when neither attribute is auto-number.
	 */
	public void insertEntity(List<SqlCommand> commands, Entity entity) {
		
		InsertStatement insert = new InsertStatement();
		insert.setTable(new TableName(this.schemaNames.entityTableName()));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.entityIdColumnName()), new StringLiteral((entity.getGuid().toString()))));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.entityNameColumnName()), new StringLiteral(entity.getName())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.entityTableNameColumnName()), new StringLiteral(entity.getTableName())));
		// With no super entity, the super-entity column is left out of the insert rather than set
		// to a literal.
		if (entity.getSuperEntityGuid() != null) {
			insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.entitySuperEntityIdColumnName()), new StringLiteral((entity.getSuperEntityGuid().toString()))));
		}
		commands.add(new SqlCommand(sqlCompiler.renderInsert(this.systemContext, insert)));
		
		for (Attribute attribute: entity.getAttributes()) {
			insertAttribute(commands, attribute);
		}
		for (EntityIndexSpec index: entity.getIndexes()) {
			insertIndex(commands, index);
		}
	}
	
	/**
	 * Rewrites name, table name and super-entity id of the row whose id equals the entity guid;
	 * attributes and indexes are left to their own methods.
	 */
	public void updateEntity(List<SqlCommand> commands, Entity entity) {
		UpdateQuery update = new UpdateQuery(new TableName(this.schemaNames.entityTableName()));
		
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.entityNameColumnName()), new StringLiteral(entity.getName())));
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.entityTableNameColumnName()), new StringLiteral(entity.getTableName())));

		Literal superEntityId;
		if (entity.getSuperEntityGuid() != null) {
			superEntityId = new StringLiteral(entity.getSuperEntityGuid().toString());
		} else {
			// Unlike insertEntity, a missing super entity is written as an explicit NULL, so a
			// super entity stored earlier is cleared.
			superEntityId = NullLiteral.getInstance();
		}
		
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.entitySuperEntityIdColumnName()), superEntityId));
		
		CompoundCondition where = new CompoundCondition();
		ComparisonCondition comparison = new ComparisonCondition();
		comparison.setLeft(new SelectColumn(this.schemaNames.entityIdColumnName()));
		comparison.setRight(new StringLiteral(entity.getGuid().toString()));
		where.add(comparison);
		update.setWhere(where);
		
		commands.add(new SqlCommand(this.sqlCompiler.renderUpdate(this.systemContext, update)));
	}
	
	/**
	 * Deletes the entity row by guid, then appends the deletes for its sequences, attributes,
	 * indexes and index columns.
	 */
	public void deleteEntity(List<SqlCommand> commands, Entity entity) {
		DeleteStatement delete = new DeleteStatement();
		
		delete.setTable(new TableName(schemaNames.entityTableName()));
		CompoundCondition where = new CompoundCondition();
		ComparisonCondition comparison = new ComparisonCondition();
		comparison.setLeft(new SelectColumn(this.schemaNames.entityIdColumnName()));
		comparison.setRight(new StringLiteral(entity.getGuid().toString()));
		where.add(comparison);
		delete.setWhere(where);
		commands.add(new SqlCommand(this.sqlCompiler.renderDelete(this.systemContext, delete)));
		
		// Sequences come before attributes: deleteEntitySequences finds sequence rows through a
		// subquery on the attribute table, so if the commands run in list order after
		// deleteEntityAttributes that subquery would select no ids and the sequence rows would
		// remain.
		deleteEntitySequences(commands, entity);
		deleteEntityAttributes(commands, entity);
		deleteEntityIndexes(commands, entity);
	}
	
	/**
	 * Deletes index rows whose table id column holds the entity guid, which is what insertIndex
	 * writes there, then the column rows of those indexes. Whether anything is emitted depends on
	 * the in-memory entity: with zero indexes it returns with no command appended.
	 */
	private void deleteEntityIndexes(List<SqlCommand> commands, Entity entity) {
		if (entity.getIndexes().size() < 1) {
			/* Entity has no indexes */
			return;
		}
		
		DeleteStatement delete = new DeleteStatement();
		
		delete.setTable(new TableName(schemaNames.indexTableName()));
		CompoundCondition where = new CompoundCondition();
		ComparisonCondition comparison = new ComparisonCondition();
		comparison.setLeft(new SelectColumn(this.schemaNames.indexTableIdColumnName()));
		comparison.setRight(new StringLiteral(entity.getGuid().toString()));
		where.add(comparison);
		delete.setWhere(where);
		commands.add(new SqlCommand(this.sqlCompiler.renderDelete(this.systemContext, delete)));
		
		deleteIndexColumnsOfEntity(commands, entity);
	}

	/**
	 * Writes every attribute column from the model object, with type code and length as numbers
	 * and the auto-number flag as a boolean literal, then a sequence row only when the attribute
	 * is auto-number.
	 */
	public void insertAttribute(List<SqlCommand> commands, Attribute attribute) {
		InsertStatement insert = new InsertStatement();
		insert.setTable(new TableName(this.schemaNames.attributeTableName()));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.attributeIdColumnName()), new StringLiteral(attribute.getGuid().toString())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.attributeEntityIdColumnName()), new StringLiteral(attribute.getEntityGuid().toString())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.attributeNameColumnName()), new StringLiteral(attribute.getAttributeName())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.attributeColumnNameColumnName()), new StringLiteral(attribute.getColumnName())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.attributeTypeColumnName()), new LongValue(attribute.getTypeCode())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.attributeLengthColumnName()), new LongValue(attribute.getLength())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.attributeDefaultValueColumnName()), new StringLiteral(attribute.getDefaultValue())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.attributeIsAutoNumberColumnName()), BooleanLiteral.of(attribute.isAutoNumber())));
		
		commands.add(new SqlCommand(this.sqlCompiler.renderInsert(this.systemContext, insert)));
		
		/* When an auto-number attribute then store the sequence */
		if (attribute.isAutoNumber()) {
			// insertSequence dereferences the sequence and its getAttribute(), so an auto-number
			// attribute must carry a sequence linked back to an attribute.
			insertSequence(commands, attribute.getSequence());
		}
	}
	
	/**
	 * Rewrites all descriptive columns, including the owning entity id, of the attribute row
	 * matched by the attribute guid. The sequence row is not touched here; adding or removing it
	 * when the auto-number flag changes is left to insertSequence or deleteSequence.
	 */
	public void updateAttribute(List<SqlCommand> commands, Attribute attribute) {
		UpdateQuery update= new UpdateQuery(new TableName(this.schemaNames.attributeTableName()));
		
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.attributeEntityIdColumnName()), new StringLiteral(attribute.getEntityGuid().toString())));
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.attributeNameColumnName()), new StringLiteral(attribute.getAttributeName())));
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.attributeColumnNameColumnName()), new StringLiteral(attribute.getColumnName())));
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.attributeTypeColumnName()), new LongValue(attribute.getTypeCode())));
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.attributeLengthColumnName()), new LongValue(attribute.getLength())));
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.attributeDefaultValueColumnName()), new StringLiteral(attribute.getDefaultValue())));
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.attributeIsAutoNumberColumnName()), BooleanLiteral.of(attribute.isAutoNumber())));
		
		CompoundCondition where = new CompoundCondition();
		ComparisonCondition comparison = new ComparisonCondition();
		comparison.setLeft(new SelectColumn(this.schemaNames.attributeIdColumnName()));
		comparison.setRight(new StringLiteral(attribute.getGuid().toString()));
		where.add(comparison);
		update.setWhere(where);
		
		commands.add(new SqlCommand(this.sqlCompiler.renderUpdate(this.systemContext, update)));
		
	}
	
	/**
	 * Appends a sequence delete keyed by the attribute guid when the attribute has a sequence,
	 * then the attribute row delete, then, for auto-number attributes, deleteSequence, which
	 * matches the same attribute id column through the sequence's attribute.
	 */
	public void deleteAttribute(List<SqlCommand> commands, Attribute attribute) {
		deleteAttributeSequence(commands, attribute);
		
		DeleteStatement delete = new DeleteStatement();
		
		delete.setTable(new TableName(schemaNames.attributeTableName()));
		CompoundCondition where = new CompoundCondition();
		ComparisonCondition comparison = new ComparisonCondition();
		comparison.setLeft(new SelectColumn(this.schemaNames.attributeIdColumnName()));
		comparison.setRight(new StringLiteral(attribute.getGuid().toString()));
		where.add(comparison);
		delete.setWhere(where);		
		commands.add(new SqlCommand(this.sqlCompiler.renderDelete(this.systemContext, delete)));
		
		/* Delete the sequence of an auto-number */
		if (attribute.isAutoNumber()) {
			deleteSequence(commands, attribute.getSequence());
		}
	}
	
	/**
	 * A null sequence emits nothing; otherwise the match is on the sequence table's attribute id
	 * column against this attribute's guid.
	 */
	private void deleteAttributeSequence(List<SqlCommand> commands, Attribute attribute) {
		
		/* No need to delete when attribute has no sequence defined */
		if (attribute.getSequence() == null) return;
		
		DeleteStatement delete = new DeleteStatement();
		
		delete.setTable(new TableName(schemaNames.sequenceTableName()));
		CompoundCondition where = new CompoundCondition();
		ComparisonCondition comparison = new ComparisonCondition();
		comparison.setLeft(new SelectColumn(this.schemaNames.sequenceAttributeIdColumnName()));
		comparison.setRight(new StringLiteral(attribute.getGuid().toString()));
		where.add(comparison);
		delete.setWhere(where);
		commands.add(new SqlCommand(this.sqlCompiler.renderDelete(this.systemContext, delete)));
	}
	
	/**
	 * One delete that removes every attribute row whose entity id equals the entity guid, whatever
	 * attributes the in-memory entity still lists.
	 */
	private void deleteEntityAttributes(List<SqlCommand> commands, Entity entity) {
		DeleteStatement delete = new DeleteStatement();
		
		delete.setTable(new TableName(schemaNames.attributeTableName()));
		CompoundCondition where = new CompoundCondition();
		ComparisonCondition comparison = new ComparisonCondition();
		comparison.setLeft(new SelectColumn(this.schemaNames.attributeEntityIdColumnName()));
		comparison.setRight(new StringLiteral(entity.getGuid().toString()));
		where.add(comparison);
		delete.setWhere(where);
		
		commands.add(new SqlCommand(this.sqlCompiler.renderDelete(this.systemContext, delete)));
	}
	
	/**
	 * Builds a delete on the sequence table whose condition is attribute id IN a subquery that
	 * selects the id column of the attribute table where its entity id equals the entity guid. The
	 * match happens in the database, so it reaches sequences of attributes that are no longer in
	 * the model object, but only while their attribute rows still exist.
	 */
	private void deleteEntitySequences(List<SqlCommand> commands, Entity entity) {
		
		DeleteStatement delete = new DeleteStatement();
		
		delete.setTable(new TableName(schemaNames.sequenceTableName()));
		
		QueryExpression queryAttributeIds = new QueryExpression();
		queryAttributeIds.setColumns(new ExpressionList(new SelectColumn((this.schemaNames.attributeIdColumnName()))));
		queryAttributeIds.setFrom(new SelectItemList(new TableName(this.schemaNames.attributeTableName())));
		CompoundCondition where = new CompoundCondition();
		ComparisonCondition comparison = new ComparisonCondition();
		comparison.setLeft(new SelectColumn(this.schemaNames.attributeEntityIdColumnName()));
		comparison.setRight(new StringLiteral(entity.getGuid().toString()));
		where.add(comparison);
		queryAttributeIds.setWhere(where);
		
		CompoundCondition deleteWhere = new CompoundCondition();
		ComparisonCondition deleteComparison = new ComparisonCondition();
		deleteComparison.setOperator(ComparisonCondition.ComparisonOperator.IN);
		deleteComparison.setLeft(new SelectColumn(this.schemaNames.sequenceAttributeIdColumnName()));
		deleteComparison.setRight(new SubQuery(queryAttributeIds));
		deleteWhere.add(deleteComparison);
		
		delete.setWhere(deleteWhere);
		
		commands.add(new SqlCommand(this.sqlCompiler.renderDelete(this.systemContext, delete)));
	}
	
	/**
	 * Inserts the index row with its own id, the owning entity guid in the table id column and its
	 * name, then one row per index column.
	 */
	public void insertIndex(List<SqlCommand> commands, EntityIndexSpec index) {
		InsertStatement insert = new InsertStatement();
		insert.setTable(new TableName(schemaNames.indexTableName()));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.indexIdColumnName()), new StringLiteral(index.getId().toString())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.indexTableIdColumnName()), new StringLiteral((index.getEntityId().toString()))));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.indexNameColumnName()), new StringLiteral(index.getName())));
		commands.add(new SqlCommand(this.sqlCompiler.renderInsert(this.systemContext, insert)));
		
		insertIndexColumns(commands, index);
	}
	
	/**
	 * Deletes one index row by its own id and then only that index's column rows; other indexes of
	 * the entity stay.
	 */
	public void deleteIndex(List<SqlCommand> commands, EntityIndexSpec index) {
		DeleteStatement delete = new DeleteStatement();
		
		delete.setTable(new TableName(schemaNames.indexTableName()));
		CompoundCondition where = new CompoundCondition();
		ComparisonCondition comparison = new ComparisonCondition();
		comparison.setLeft(new SelectColumn(this.schemaNames.indexIdColumnName()));
		comparison.setRight(new StringLiteral(index.getId().toString()));
		where.add(comparison);
		delete.setWhere(where);
		commands.add(new SqlCommand(this.sqlCompiler.renderDelete(this.systemContext, delete)));
		

		deleteIndexColumns(commands, index);
	}

	
	/**
	 * Ordinals start at 0 and follow the linked-map order of getIndexColumns(): columns added as
	 * A, B, C are stored with ordinals 0, 1, 2.
	 */
	private void insertIndexColumns(List<SqlCommand> commands, EntityIndexSpec index) {
		int ordinal = 0;
		for (EntityIndexColumn indexColumn: index.getIndexColumns()) {
			InsertStatement insert = new InsertStatement();
			insert.setTable(new TableName(schemaNames.indexColumnTableName()));
			insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.indexColumnIndexIdColumnName()), new StringLiteral(index.getId().toString())));
			insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.indexColumnColumnIdColumnName()), new StringLiteral((indexColumn.getColumnId().toString()))));			
			// Sort order is a boolean: ascending is stored as false, and any other direction, such
			// as descending, as true.
			insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.indexColumnSortOrderColumnName()), (indexColumn.getSortDirection() == SortDirection.ASC) ? BooleanLiteral.getFalse() : BooleanLiteral.getTrue()));
			insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.indexColumnOrdinalColumnName()), new LongValue(ordinal)));
			commands.add(new SqlCommand(this.sqlCompiler.renderInsert(this.systemContext, insert)));
			ordinal++;
		}
	}
	
	/**
	 * Gathers the ids of the entity's in-memory indexes into one list and removes all their column
	 * rows with a single IN comparison; with no indexes no statement is built, so no IN with an
	 * empty list is rendered.
	 */
	private void deleteIndexColumnsOfEntity(List<SqlCommand> commands, Entity entity) {
	
		Collection<EntityIndexSpec> indexes = entity.getIndexes();
		if (indexes.size() > 0) {
			ListValue indexIdList = new ListValue();
			for (EntityIndexSpec index: indexes)
				indexIdList.add(new StringLiteral(index.getId().toString()));
					
			DeleteStatement delete = new DeleteStatement();
			delete.setTable(new TableName(schemaNames.indexColumnTableName()));
			CompoundCondition where = new CompoundCondition();
			ComparisonCondition comparison = new ComparisonCondition();
			comparison.setOperator(ComparisonCondition.ComparisonOperator.IN);
			comparison.setLeft(new SelectColumn(this.schemaNames.indexColumnIndexIdColumnName()));
			comparison.setRight(indexIdList);
			where.add(comparison);
			
			delete.setWhere(where);
			commands.add(new SqlCommand(this.sqlCompiler.renderDelete(this.systemContext, delete)));
		}
	}
	
	
	/**
	 * Single-index form of deleteIndexColumnsOfEntity: an equality match of the index id column
	 * against this index's id.
	 */
	private void deleteIndexColumns(List<SqlCommand> commands, EntityIndexSpec index) {
		StringLiteral indexIdLiteral = new StringLiteral(index.getId().toString()); 
		
		DeleteStatement delete = new DeleteStatement();
		delete.setTable(new TableName(schemaNames.indexColumnTableName()));
		CompoundCondition where = new CompoundCondition();
		ComparisonCondition comparison = new ComparisonCondition();
		comparison.setLeft(new SelectColumn(this.schemaNames.indexColumnIndexIdColumnName()));
		comparison.setRight(indexIdLiteral);
		where.add(comparison);
		delete.setWhere(where);
		
		commands.add(new SqlCommand(this.sqlCompiler.renderDelete(this.systemContext, delete)));
	}

	/**
	 * Parent and child entity ids come from getParent() and getChild(), so both must be set; the
	 * two column names are copied as given.
	 */
	public void insertAssociation(List<SqlCommand> commands, Association association) {
		InsertStatement insert = new InsertStatement();
		insert.setTable(new TableName(this.schemaNames.associationTableName()));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.associationIdColumnName()), new StringLiteral(association.getGuid().toString())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.associationNameColumnName()), new StringLiteral(association.getName())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.associationTableNameColumnName()), new StringLiteral(association.getTableName())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.associationParentEntityIdColumnName()), new StringLiteral(association.getParent().getGuid().toString())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.associationChildEntityIdColumnName()), new StringLiteral(association.getChild().getGuid().toString())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.associationParentColumnNameColumnName()), new StringLiteral(association.getParentColumnName())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.associationChildColumnNameColumnName()), new StringLiteral(association.getChildColumnName())));
		
		/* When no index necessary then index name is null */
		if (association.getIndexName() != null) {
			// A null index name means the column is left out of the insert, whereas
			// updateAssociation writes an explicit NULL.
			insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.associationIndexNameColumnName()), new StringLiteral(association.getIndexName())));
		}
		
		commands.add(new SqlCommand(this.sqlCompiler.renderInsert(this.systemContext, insert)));
	}
	
	/**
	 * Rewrites every association column of the row matched by the association guid, including the
	 * parent and child entity ids.
	 */
	public void updateAssociation(List<SqlCommand> commands, Association association) {
		UpdateQuery update = new UpdateQuery(new TableName(this.schemaNames.associationTableName()));
		
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.associationNameColumnName()), new StringLiteral(association.getName())));
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.associationTableNameColumnName()), new StringLiteral(association.getTableName())));
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.associationParentEntityIdColumnName()), new StringLiteral(association.getParent().getGuid().toString())));
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.associationChildEntityIdColumnName()), new StringLiteral(association.getChild().getGuid().toString())));
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.associationParentColumnNameColumnName()), new StringLiteral(association.getParentColumnName())));
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.associationChildColumnNameColumnName()), new StringLiteral(association.getChildColumnName())));
	
		/* When no index necessary then index name is null */
		Literal indexName;
		if (association.getIndexName() != null) {
			indexName = new StringLiteral(association.getIndexName());
		} else {
			// Writing NULL clears an index name stored earlier once the association no longer has
			// one.
			indexName = NullLiteral.getInstance();
		}
		
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.associationIndexNameColumnName()), indexName));

		CompoundCondition where = new CompoundCondition();
		ComparisonCondition comparison = new ComparisonCondition();
		comparison.setLeft(new SelectColumn(this.schemaNames.associationIdColumnName()));
		comparison.setRight(new StringLiteral(association.getGuid().toString()));
		where.add(comparison);
		update.setWhere(where);
		
		commands.add(new SqlCommand(this.sqlCompiler.renderUpdate(this.systemContext, update)));
		
	}
	
	/**
	 * Removes only the association row; no index or index-column rows are deleted here.
	 */
	public void deleteAssociation(List<SqlCommand> commands, Association association) {
		DeleteStatement delete = new DeleteStatement();
		
		delete.setTable(new TableName(schemaNames.associationTableName()));
		CompoundCondition where = new CompoundCondition();
		ComparisonCondition comparison = new ComparisonCondition();
		comparison.setLeft(new SelectColumn(this.schemaNames.associationIdColumnName()));
		comparison.setRight(new StringLiteral(association.getGuid().toString()));
		where.add(comparison);
		delete.setWhere(where);		
		commands.add(new SqlCommand(this.sqlCompiler.renderDelete(this.systemContext, delete)));
	}
	
	/**
	 * The sequence row is keyed by the guid of the sequence's attribute. A null current value is
	 * stored as 0, so a new sequence with start value 1 and no current value is written as start
	 * 1, current 0.
	 */
	public void insertSequence(List<SqlCommand> commands, AttributeSequence sequence) {
		InsertStatement insert = new InsertStatement();
		insert.setTable(new TableName(this.schemaNames.sequenceTableName()));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.sequenceAttributeIdColumnName()), new StringLiteral(sequence.getAttribute().getGuid().toString())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.sequenceNameColumnName()), new StringLiteral(sequence.getName())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.sequenceStartValueColumnName()), new LongValue(sequence.getStartValue())));
		
		/* Current value can be null */
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.sequenceCurrentValueColumnName()), (sequence.getCurrentValue() == null) ? new LongValue(0L) : new LongValue(sequence.getCurrentValue().longValue())));
		
		commands.add(new SqlCommand(this.sqlCompiler.renderInsert(this.systemContext, insert)));
	}
	
	/**
	 * Changes name and start value only; the current value stays as stored, so a running sequence
	 * keeps its position.
	 */
	public void updateSequence(List<SqlCommand> commands, AttributeSequence sequence) {
		TableName table = new TableName(this.schemaNames.sequenceTableName());
		UpdateQuery update= new UpdateQuery(table);

		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.sequenceNameColumnName()), new StringLiteral(sequence.getName())));
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.sequenceStartValueColumnName()), new LongValue(sequence.getStartValue())));
		
		CompoundCondition where = new CompoundCondition();
		ComparisonCondition comparison = new ComparisonCondition();
		comparison.setLeft(new SelectColumn(this.schemaNames.sequenceAttributeIdColumnName()));
		comparison.setRight(new StringLiteral(sequence.getAttribute().getGuid().toString()));
		where.add(comparison);
		update.setWhere(where);
		
		commands.add(new SqlCommand(this.sqlCompiler.renderUpdate(this.systemContext, update)));
	}

	/**
	 * Writes only the current value, turning null into 0 as insertSequence does, so null and zero
	 * look the same in the table afterwards.
	 */
	public void updateSequenceCurrentValue(List<SqlCommand> commands, AttributeSequence sequence) {
		TableName table = new TableName(this.schemaNames.sequenceTableName());
		UpdateQuery update= new UpdateQuery(table);

		/* Current value can be null */
		LongValue currentValue = (sequence.getCurrentValue() == null) ? new LongValue(0L) : new LongValue(sequence.getCurrentValue().longValue());
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.sequenceCurrentValueColumnName()), currentValue));

		CompoundCondition where = new CompoundCondition();
		ComparisonCondition comparison = new ComparisonCondition();
		comparison.setLeft(new SelectColumn(this.schemaNames.sequenceAttributeIdColumnName()));
		comparison.setRight(new StringLiteral(sequence.getAttribute().getGuid().toString()));
		where.add(comparison);
		update.setWhere(where);
		
		commands.add(new SqlCommand(this.sqlCompiler.renderUpdate(this.systemContext, update)));		
	}
	
	/**
	 * Changes only the name of the sequence row matched by the attribute guid; start and current
	 * value stay.
	 */
	public void updateSequenceName(List<SqlCommand> commands, AttributeSequence sequence) {
		TableName table = new TableName(this.schemaNames.sequenceTableName());
		UpdateQuery update= new UpdateQuery(table);

		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.sequenceNameColumnName()), new StringLiteral(sequence.getName())));
		
		CompoundCondition where = new CompoundCondition();
		ComparisonCondition comparison = new ComparisonCondition();
		comparison.setLeft(new SelectColumn(this.schemaNames.sequenceAttributeIdColumnName()));
		comparison.setRight(new StringLiteral(sequence.getAttribute().getGuid().toString()));
		where.add(comparison);
		update.setWhere(where);
		
		commands.add(new SqlCommand(this.sqlCompiler.renderUpdate(this.systemContext, update)));		
	}

	
	/**
	 * Uses the same key as deleteAttributeSequence, the guid of the sequence's attribute in the
	 * attribute id column.
	 */
	public void deleteSequence(List<SqlCommand> commands, AttributeSequence sequence) {
		DeleteStatement delete = new DeleteStatement();
		
		delete.setTable(new TableName(schemaNames.sequenceTableName()));
		CompoundCondition where = new CompoundCondition();
		ComparisonCondition comparison = new ComparisonCondition();
		comparison.setLeft(new SelectColumn(this.schemaNames.sequenceAttributeIdColumnName()));
		comparison.setRight(new StringLiteral(sequence.getAttribute().getGuid().toString()));
		where.add(comparison);
		delete.setWhere(where);		
		commands.add(new SqlCommand(this.sqlCompiler.renderDelete(this.systemContext, delete)));
	}
	
	/**
	 * Both version values are stored as QualifiedName.toString() text, and the sync date becomes a
	 * Timestamp built from getTime(), keeping millisecond precision; all three arguments must be
	 * non-null.
	 */
	public void insertVersion(List<SqlCommand> commands, QualifiedName tablesVersion, Date lastSyncDate, QualifiedName preAnalysisVersion) {
		InsertStatement insert = new InsertStatement();
		insert.setTable(new TableName(this.schemaNames.versionTableName()));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.versionNumberColumnName()), new StringLiteral(tablesVersion.toString())));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.versionLastSyncDateColumnName()), ObjectValue.ofValue(new Timestamp(lastSyncDate.getTime()))));
		insert.addAssignment(new Assignment(new SelectColumn(this.schemaNames.versionPreAnalysisMigrationVersionColumnName()), new StringLiteral(preAnalysisVersion.toString())));

		commands.add(new SqlCommand(this.sqlCompiler.renderInsert(this.systemContext, insert)));
	}
	
	/**
	 * No WHERE condition is set on this update, so it is not narrowed to one row of the version
	 * table; the pre-analysis version column is left as stored.
	 */
	public void updateVersionAndSyncDate(List<SqlCommand> commands, QualifiedName tablesVersion, Date lastSyncDate) {
		UpdateQuery update= new UpdateQuery(new TableName(this.schemaNames.versionTableName()));
		
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.versionNumberColumnName()), new StringLiteral(tablesVersion.toString())));
		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.versionLastSyncDateColumnName()), ObjectValue.ofValue(new Timestamp(lastSyncDate.getTime()))));

		commands.add(new SqlCommand(this.sqlCompiler.renderUpdate(this.systemContext, update)));
	}

	/**
	 * Like updateVersionAndSyncDate this sets no WHERE condition; only the pre-analysis version
	 * column is written.
	 */
	public void updateVersionPreAnalysis(List<SqlCommand> commands, QualifiedName preAnalysisVersion) {
		UpdateQuery update= new UpdateQuery(new TableName(this.schemaNames.versionTableName()));

		update.addAssignment(new Assignment(new SelectColumn(this.schemaNames.versionPreAnalysisMigrationVersionColumnName()), new StringLiteral(preAnalysisVersion.toString())));

		commands.add(new SqlCommand(this.sqlCompiler.renderUpdate(this.systemContext, update)));
	}

}

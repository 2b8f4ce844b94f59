package com.dravivo;

/**
 * The <code>SystemSchema</code> provides an access to names of system tables and 
 * their columns.
 * 
 *
 */
public class SystemSchema {

	/* Name mapper providing the physical naming */
	private final SqlNameMapper schema;
	
	/**
	 * Every getter passes a logical name through this mapper, so the physical names depend on it.
	 */
	public SystemSchema(final SqlNameMapper schema) {
		this.schema = schema;
	}
	
	/*
	 * DravivoSystem$Component
	 */
	private static final String componentTable = "mendixsystem$component"; // ID  PREFIX
	public String componentTableName() {
		return schema.mapTableName(componentTable);
	}
	
	/**
	 * Several tables share the logical column name "id", so a column is always mapped together
	 * with its table.
	 */
	private static final String componentIdColumn = "id";   
	public String componentIdColumnName() {
		return schema.mapColumnName(componentTable, componentIdColumn);
	}
	
	private static final String componentPrefixColumn = "prefix";
	public String componentPrefixColumnName() {
		return schema.mapColumnName(componentTable, componentPrefixColumn);
	}
	

	/*
	 * DravivoSystem$Entity
	 */
	private static final String entityTable = "mendixsystem$entity";
	public String entityTableName() {
		return schema.mapTableName(entityTable);
	}
	
	private static final String entityIdColumn = "id";
	public String entityIdColumnName() {
		return schema.mapColumnName(entityTable, entityIdColumn);
	}
	
	private static final String entityNameColumn = "entity_name";
	public String entityNameColumnName() {
		return schema.mapColumnName(entityTable, entityNameColumn);
	}

	/**
	 * Not the same column as entityNameColumn: this one holds the entity's physical table name.
	 */
	private static final String entityTableNameColumn = "table_name";
	public String entityTableNameColumnName() {
		return schema.mapColumnName(entityTable, entityTableNameColumn);
	}
	
	private static final String entitySuperEntityIdColumn = "superentity_id";
	public String entitySuperEntityIdColumnName() {
		return schema.mapColumnName(entityTable, entitySuperEntityIdColumn);
	}
	
	/**
	 * Returns an index name, not a column name. The array lists the indexed columns in index
	 * order.
	 */
	public String entityNameColumnNames() {
		return schema.getIndexName(entityTable, new String[]{entityNameColumn});
	}
	
	/*
	 *  DravivoSystem$Attribute
	 */
	private static final String attributeTable = "mendixsystem$attribute";
	public String attributeTableName() {
		return schema.mapTableName(attributeTable);
	}
	
	private static final String attributeIdColumn = "id";
	public String attributeIdColumnName() {
		return schema.mapColumnName(attributeTable, attributeIdColumn);
	}
	
	private static final String attributeEntityIdColumn = "entity_id";
	public String attributeEntityIdColumnName() {
		return schema.mapColumnName(attributeTable, attributeEntityIdColumn);
	}

	private static final String attributeNameColumn = "attribute_name";
	public String attributeNameColumnName() {
		return schema.mapColumnName(attributeTable, attributeNameColumn);
	}

	private static final String attributeColumnNameColumn = "column_name";
	public String attributeColumnNameColumnName() {
		return schema.mapColumnName(attributeTable, attributeColumnNameColumn);
	}
	
	private static final String attributeTypeColumn = "type";
	public String attributeTypeColumnName() {
		return schema.mapColumnName(attributeTable, attributeTypeColumn);
	}
	
	private static final String attributeLengthColumn = "length";
	public String attributeLengthColumnName() {
		return schema.mapColumnName(attributeTable, attributeLengthColumn);
	}
	
	private static final String attributeDefaultValueColumn = "default_value";
	public String attributeDefaultValueColumnName() {
		return schema.mapColumnName(attributeTable, attributeDefaultValueColumn);
	}
	
	private static final String attributeIsAutoNumberColumn = "is_auto_number";
	public String attributeIsAutoNumberColumnName() {
		return schema.mapColumnName(attributeTable, attributeIsAutoNumberColumn);
	}
	
	/*
	 * DravivoSystem$Index
	 */
	private static final String indexTable = "mendixsystem$index";
	public String indexTableName() {
		return schema.mapTableName(indexTable);
	}
	
	private static final String indexIdColumn = "id";
	public String indexIdColumnName() {
		return schema.mapColumnName(indexTable, indexIdColumn);
	}
	
	/**
	 * Holds the id of the entity the index belongs to; ModelSqlWriter writes the entity guid here.
	 */
	private static final String indexTableIdColumn = "table_id";
	public String indexTableIdColumnName() {
		return schema.mapColumnName(indexTable, indexTableIdColumn);
	}
	
	private static final String indexNameColumn = "index_name";
	public String indexNameColumnName() {
		return schema.mapColumnName(indexTable, indexNameColumn);
	}
	
	/*
	 * DravivoSystem$Index_Column
	 */
	private static final String indexColumnTable = "mendixsystem$index_column";
	public String indexColumnTableName() {
		return schema.mapTableName(indexColumnTable);
	}
	
	private static final String indexColumnIndexIdColumn = "index_id";
	public String indexColumnIndexIdColumnName() {
		return schema.mapColumnName(indexColumnTable, indexColumnIndexIdColumn);
	}
	
	private static final String indexColumnColumnIdColumn = "column_id";
	public String indexColumnColumnIdColumnName() {
		return schema.mapColumnName(indexColumnTable, indexColumnColumnIdColumn);
	}

	/**
	 * Stores a boolean: false for ascending, true for any other direction, as written by
	 * ModelSqlWriter.
	 */
	private static final String indexColumnSortOrderColumn = "sort_order";
	public String indexColumnSortOrderColumnName() {
		return schema.mapColumnName(indexColumnTable, indexColumnSortOrderColumn);
	}
	
	/**
	 * The zero-based position of the column within its index, for example 0, 1, 2 for three
	 * columns.
	 */
	private static final String indexColumnOrdinalColumn = "ordinal";
	public String indexColumnOrdinalColumnName() {
		return schema.mapColumnName(indexColumnTable, indexColumnOrdinalColumn);
	}
	
	/*
	 *  DravivoSystem$Association 
	 */
	private static final String associationTable = "mendixsystem$association";
	public String associationTableName() {
		return schema.mapTableName(associationTable);
	}
	
	private static final String associationIdColumn = "id";
	public String associationIdColumnName() {
		return schema.mapColumnName(associationTable, associationIdColumn);
	}
	
	private static final String associationNameColumn = "association_name";
	public String associationNameColumnName() {
		return schema.mapColumnName(associationTable, associationNameColumn);
	}
	
	private static final String associationTableNameColumn = "table_name";
	public String associationTableNameColumnName() {
	    return schema.mapColumnName(associationTable, associationTableNameColumn);
	}
	    
	private static final String associationParentEntityIdColumn = "parent_entity_id";
	public String associationParentEntityIdColumnName() {
		return schema.mapColumnName(associationTable, associationParentEntityIdColumn);
	}

	private static final String associationChildEntityIdColumn = "child_entity_id";
	public String associationChildEntityIdColumnName() {
		return schema.mapColumnName(associationTable, associationChildEntityIdColumn);
	}

	private static final String associationParentColumnNameColumn = "parent_column_name";
	public String associationParentColumnNameColumnName() {
		return schema.mapColumnName(associationTable, associationParentColumnNameColumn);
	}

	private static final String associationChildColumnNameColumn = "child_column_name";
	public String associationChildColumnNameColumnName() {
		return schema.mapColumnName(associationTable, associationChildColumnNameColumn);
	}
	
	/**
	 * Left unset on insert and set to NULL on update when the association has no index name.
	 */
	private static final String associationIndexNameColumn = "index_name";
	public String associationIndexNameColumnName() {
		return schema.mapColumnName(associationTable, associationIndexNameColumn);
	}

	/*
	 * DravivoSystem$Version
	 */
	private static final String versionTable = "mendixsystem$version";
	public String versionTableName() {
		return schema.mapTableName(versionTable);
	}

	/**
	 * The version columns hold the string form of a version number.
	 */
	private static final String versionNumberColumn = "versionnumber";
	public String versionNumberColumnName() {
		return schema.mapColumnName(versionTable, versionNumberColumn);
	}

	private static final String versionLastSyncDateColumn = "lastsyncdate";
	public String versionLastSyncDateColumnName() {
		return schema.mapColumnName(versionTable, versionLastSyncDateColumn);
	}

	private static final String versionPreAnalysisMigrationVersionColumn = "preanalysismigrationversionnumber";
	public String versionPreAnalysisMigrationVersionColumnName() {
	    return schema.mapColumnName(versionTable, versionPreAnalysisMigrationVersionColumn);
	}
	    
	private static final String versionModelVersionColumn = "modelversionnumber";
	public String versionModelVersionColumnName() {
		return schema.mapColumnName(versionTable, versionModelVersionColumn);
	}

	private static final String versionSprintrProjectNameColumn = "sprintrprojectname";
	public String versionSprintrProjectNameColumnName() {
		return schema.mapColumnName(versionTable, versionSprintrProjectNameColumn);
	}

	/*
	 * DravivoSystem$Sequence
	 */
	private static final String sequenceTable = "mendixsystem$sequence";
	public String sequenceTableName() {
		return schema.mapTableName(sequenceTable);
	}
	
	private static final String sequenceNameColumn = "name";
	public String sequenceNameColumnName() {
		return schema.mapColumnName(sequenceTable, sequenceNameColumn);
	}
	
	/**
	 * Sequence rows are keyed by attribute id; every update and delete in ModelSqlWriter matches
	 * on this column.
	 */
	private static final String sequenceAttributeIdColumn = "attribute_id";
	public String sequenceAttributeIdColumnName() {
		return schema.mapColumnName(sequenceTable, sequenceAttributeIdColumn);
	}
	
	private static final String sequenceStartValueColumn = "start_value";
	public String sequenceStartValueColumnName() {
		return schema.mapColumnName(sequenceTable, sequenceStartValueColumn);
	}
	
	/**
	 * Written as 0 when the sequence has no current value.
	 */
	private static final String sequenceCurrentValueColumn = "current_value";
	public String sequenceCurrentValueColumnName() {
		return schema.mapColumnName(sequenceTable, sequenceCurrentValueColumn);
	}
	
	/**
	 * The index name over the sequence name column, built the same way as the entity name index.
	 */
	public String sequenceNameColumnNames() {
		return schema.getIndexName(sequenceTable, new String[]{sequenceNameColumn});
	}
	
	/*
	 * DravivoSystem$EntityIdentifier
	 */
	private static final String entityIdentifierTable = "mendixsystem$entityidentifier";
	public String entityIdentifierTableName() {
		return schema.mapTableName(entityIdentifierTable);
	}

	private static final String entityIdentifierIdColumn = "id";
	public String entityIdentifierIdColumnName() {
		return schema.mapColumnName(entityIdentifierTable, entityIdentifierIdColumn);
	}

	private static final String entityIdentifierShortIdColumn = "short_id";
	public String entityIdentifierShortIdColumnName() {
		return schema.mapColumnName(entityIdentifierTable, entityIdentifierShortIdColumn);
	}

	private static final String entityIdentifierObjectSequenceColumn = "object_sequence";
	public String entityIdentifierObjectSequenceColumnName() {
		return schema.mapColumnName(entityIdentifierTable, entityIdentifierObjectSequenceColumn);
	}

	/**
	 * The index name over the short id column, built the same way as the entity name index.
	 */
	public String entityIdentifierShortIdColumnNames() {
		return schema.getIndexName(entityIdentifierTable, new String[]{entityIdentifierShortIdColumn});
	}
}

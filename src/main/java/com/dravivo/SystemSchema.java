/*
 * Turns fixed logical names of the system tables and their columns into physical names through one
 * SqlNameMapper. Each logical name is a private constant grouped by table, and each public getter
 * passes it to mapTableName, to mapColumnName together with its table's logical name, or to
 * getIndexName with a one-column array, and returns the result. Nothing is cached: each call asks
 * the mapper again. Because column lookups always pass the owning table, the same logical column
 * name, such as id, can map to different physical names on different tables.
 */
package com.dravivo;

/**
 * The <code>SystemSchema</code> provides an access to names of system tables and 
 * their columns.
 * 
 *
 */
public class SystemSchema {

	/* Name mapper providing the physical naming */
	private final SqlNameMapper nameMapper;
	
	/**
	 * The mapper is the only state; any change of spelling, such as casing or shortening, comes
	 * from it, since constants are returned only through it.
	 */
	public SystemSchema(final SqlNameMapper nameMapper) {
		this.nameMapper = nameMapper;
	}
	
	/*
	 * DravivoSystem$Component
	 */
	private static final String componentTable = "mendixsystem$component"; // ID  PREFIX
	/**
	 * Component table name; its id and prefix columns are mapped against this same table's logical
	 * name.
	 */
	public String componentTableName() {
		return nameMapper.mapTableName(componentTable);
	}
	
	private static final String componentIdColumn = "id";   
	public String componentIdColumnName() {
		return nameMapper.mapColumnName(componentTable, componentIdColumn);
	}
	
	private static final String componentPrefixColumn = "prefix";
	public String componentPrefixColumnName() {
		return nameMapper.mapColumnName(componentTable, componentPrefixColumn);
	}
	

	/*
	 * DravivoSystem$Entity
	 */
	private static final String entityTable = "mendixsystem$entity";
	/**
	 * ModelSqlWriter writes the id, name, table name and super-entity id columns here and matches
	 * entity rows by the id column holding the entity guid as a string.
	 */
	public String entityTableName() {
		return nameMapper.mapTableName(entityTable);
	}
	
	private static final String entityIdColumn = "id";
	public String entityIdColumnName() {
		return nameMapper.mapColumnName(entityTable, entityIdColumn);
	}
	
	private static final String entityNameColumn = "entity_name";
	public String entityNameColumnName() {
		return nameMapper.mapColumnName(entityTable, entityNameColumn);
	}

	private static final String entityTableNameColumn = "table_name";
	public String entityTableNameColumnName() {
		return nameMapper.mapColumnName(entityTable, entityTableNameColumn);
	}
	
	private static final String entitySuperEntityIdColumn = "superentity_id";
	/**
	 * Holds the super entity's guid as a string, or NULL after updateEntity when there is no super
	 * entity.
	 */
	public String entitySuperEntityIdColumnName() {
		return nameMapper.mapColumnName(entityTable, entitySuperEntityIdColumn);
	}
	
	/**
	 * The mapper derives the index name from the entity table and an array holding only the name
	 * column, so it is tied to that single column.
	 */
	public String entityNameIndexName() {
		return nameMapper.getIndexName(entityTable, new String[]{entityNameColumn});
	}
	
	/*
	 *  DravivoSystem$Attribute
	 */
	private static final String attributeTable = "mendixsystem$attribute";
	/**
	 * One row per attribute; the entity id column links it to its entity and is what entity-wide
	 * attribute deletes and the sequence subquery match on.
	 */
	public String attributeTableName() {
		return nameMapper.mapTableName(attributeTable);
	}
	
	private static final String attributeIdColumn = "id";
	public String attributeIdColumnName() {
		return nameMapper.mapColumnName(attributeTable, attributeIdColumn);
	}
	
	private static final String attributeEntityIdColumn = "entity_id";
	public String attributeEntityIdColumnName() {
		return nameMapper.mapColumnName(attributeTable, attributeEntityIdColumn);
	}

	private static final String attributeNameColumn = "attribute_name";
	public String attributeNameColumnName() {
		return nameMapper.mapColumnName(attributeTable, attributeNameColumn);
	}

	private static final String attributeColumnNameColumn = "column_name";
	public String attributeColumnNameColumnName() {
		return nameMapper.mapColumnName(attributeTable, attributeColumnNameColumn);
	}
	
	/**
	 * Type holds the attribute's numeric type code and length its numeric length, both written as
	 * long values.
	 */
	private static final String attributeTypeColumn = "type";
	public String attributeTypeColumnName() {
		return nameMapper.mapColumnName(attributeTable, attributeTypeColumn);
	}
	
	private static final String attributeLengthColumn = "length";
	public String attributeLengthColumnName() {
		return nameMapper.mapColumnName(attributeTable, attributeLengthColumn);
	}
	
	private static final String attributeDefaultValueColumn = "default_value";
	public String attributeDefaultValueColumnName() {
		return nameMapper.mapColumnName(attributeTable, attributeDefaultValueColumn);
	}
	
	/**
	 * Stored as a boolean literal; a true value is what makes ModelSqlWriter also write a sequence
	 * row.
	 */
	private static final String attributeIsAutoNumberColumn = "is_auto_number";
	public String attributeIsAutoNumberColumnName() {
		return nameMapper.mapColumnName(attributeTable, attributeIsAutoNumberColumn);
	}
	
	/*
	 * DravivoSystem$Index
	 */
	private static final String indexTable = "mendixsystem$index";
	/**
	 * One row per index; rows are matched either by the index id or, for entity-wide deletes, by
	 * the table id column.
	 */
	public String indexTableName() {
		return nameMapper.mapTableName(indexTable);
	}
	
	private static final String indexIdColumn = "id";
	public String indexIdColumnName() {
		return nameMapper.mapColumnName(indexTable, indexIdColumn);
	}
	
	/**
	 * ModelSqlWriter stores the owning entity's guid in this column.
	 */
	private static final String indexTableIdColumn = "table_id";
	public String indexTableIdColumnName() {
		return nameMapper.mapColumnName(indexTable, indexTableIdColumn);
	}
	
	private static final String indexNameColumn = "index_name";
	public String indexNameColumnName() {
		return nameMapper.mapColumnName(indexTable, indexNameColumn);
	}
	
	/*
	 * DravivoSystem$Index_Column
	 */
	private static final String indexColumnTable = "mendixsystem$index_column";
	/**
	 * One row per column of an index, linked by index id to the index table.
	 */
	public String indexColumnTableName() {
		return nameMapper.mapTableName(indexColumnTable);
	}
	
	private static final String indexColumnIndexIdColumn = "index_id";
	public String indexColumnIndexIdColumnName() {
		return nameMapper.mapColumnName(indexColumnTable, indexColumnIndexIdColumn);
	}
	
	/**
	 * Holds the guid of the attribute or association the index column refers to.
	 */
	private static final String indexColumnColumnIdColumn = "column_id";
	public String indexColumnColumnIdColumnName() {
		return nameMapper.mapColumnName(indexColumnTable, indexColumnColumnIdColumn);
	}

	/**
	 * Boolean: false for ascending and true for any other direction, as ModelSqlWriter writes it.
	 */
	private static final String indexColumnSortOrderColumn = "sort_order";
	public String indexColumnSortOrderColumnName() {
		return nameMapper.mapColumnName(indexColumnTable, indexColumnSortOrderColumn);
	}
	
	/**
	 * Zero-based position of the column within its index, following the index's column order.
	 */
	private static final String indexColumnOrdinalColumn = "ordinal";
	public String indexColumnOrdinalColumnName() {
		return nameMapper.mapColumnName(indexColumnTable, indexColumnOrdinalColumn);
	}
	
	/*
	 *  DravivoSystem$Association 
	 */
	private static final String associationTable = "mendixsystem$association";
	/**
	 * One row per association, matched by its id column holding the association guid.
	 */
	public String associationTableName() {
		return nameMapper.mapTableName(associationTable);
	}
	
	private static final String associationIdColumn = "id";
	public String associationIdColumnName() {
		return nameMapper.mapColumnName(associationTable, associationIdColumn);
	}
	
	private static final String associationNameColumn = "association_name";
	public String associationNameColumnName() {
		return nameMapper.mapColumnName(associationTable, associationNameColumn);
	}
	
	private static final String associationTableNameColumn = "table_name";
	public String associationTableNameColumnName() {
	    return nameMapper.mapColumnName(associationTable, associationTableNameColumn);
	}
	    
	/**
	 * Parent and child entity id columns hold entity guids as strings, taken from the
	 * association's parent and child.
	 */
	private static final String associationParentEntityIdColumn = "parent_entity_id";
	public String associationParentEntityIdColumnName() {
		return nameMapper.mapColumnName(associationTable, associationParentEntityIdColumn);
	}

	private static final String associationChildEntityIdColumn = "child_entity_id";
	public String associationChildEntityIdColumnName() {
		return nameMapper.mapColumnName(associationTable, associationChildEntityIdColumn);
	}

	private static final String associationParentColumnNameColumn = "parent_column_name";
	public String associationParentColumnNameColumnName() {
		return nameMapper.mapColumnName(associationTable, associationParentColumnNameColumn);
	}

	private static final String associationChildColumnNameColumn = "child_column_name";
	public String associationChildColumnNameColumnName() {
		return nameMapper.mapColumnName(associationTable, associationChildColumnNameColumn);
	}
	
	/**
	 * Shares the logical name index_name with the index table's name column, but is mapped against
	 * the association table, so the two may get different physical names.
	 */
	private static final String associationIndexNameColumn = "index_name";
	public String associationIndexNameColumnName() {
		return nameMapper.mapColumnName(associationTable, associationIndexNameColumn);
	}

	/*
	 * DravivoSystem$Version
	 */
	private static final String versionTable = "mendixsystem$version";
	/**
	 * ModelSqlWriter writes the version number, last sync date and pre-analysis version columns;
	 * the model version and project name column getters work the same way.
	 */
	public String versionTableName() {
		return nameMapper.mapTableName(versionTable);
	}

	private static final String versionNumberColumn = "versionnumber";
	public String versionNumberColumnName() {
		return nameMapper.mapColumnName(versionTable, versionNumberColumn);
	}

	/**
	 * Filled with a Timestamp built from the caller's Date.
	 */
	private static final String versionLastSyncDateColumn = "lastsyncdate";
	public String versionLastSyncDateColumnName() {
		return nameMapper.mapColumnName(versionTable, versionLastSyncDateColumn);
	}

	private static final String versionPreAnalysisMigrationVersionColumn = "preanalysismigrationversionnumber";
	public String versionPreAnalysisMigrationVersionColumnName() {
	    return nameMapper.mapColumnName(versionTable, versionPreAnalysisMigrationVersionColumn);
	}
	    
	private static final String versionModelVersionColumn = "modelversionnumber";
	public String versionModelVersionColumnName() {
		return nameMapper.mapColumnName(versionTable, versionModelVersionColumn);
	}

	private static final String versionSprintrProjectNameColumn = "sprintrprojectname";
	public String versionSprintrProjectNameColumnName() {
		return nameMapper.mapColumnName(versionTable, versionSprintrProjectNameColumn);
	}

	/*
	 * DravivoSystem$Sequence
	 */
	private static final String sequenceTable = "mendixsystem$sequence";
	/**
	 * Sequence rows are keyed by the attribute id column, not by name; inserts, updates and
	 * deletes all match on it.
	 */
	public String sequenceTableName() {
		return nameMapper.mapTableName(sequenceTable);
	}
	
	private static final String sequenceNameColumn = "name";
	public String sequenceNameColumnName() {
		return nameMapper.mapColumnName(sequenceTable, sequenceNameColumn);
	}
	
	private static final String sequenceAttributeIdColumn = "attribute_id";
	public String sequenceAttributeIdColumnName() {
		return nameMapper.mapColumnName(sequenceTable, sequenceAttributeIdColumn);
	}
	
	private static final String sequenceStartValueColumn = "start_value";
	public String sequenceStartValueColumnName() {
		return nameMapper.mapColumnName(sequenceTable, sequenceStartValueColumn);
	}
	
	/**
	 * Written as 0 when the model's current value is null.
	 */
	private static final String sequenceCurrentValueColumn = "current_value";
	public String sequenceCurrentValueColumnName() {
		return nameMapper.mapColumnName(sequenceTable, sequenceCurrentValueColumn);
	}
	
	/**
	 * Index name the mapper derives from the sequence table and its name column alone.
	 */
	public String sequenceNameIndexName() {
		return nameMapper.getIndexName(sequenceTable, new String[]{sequenceNameColumn});
	}
	
	/*
	 * DravivoSystem$EntityIdentifier
	 */
	private static final String entityIdentifierTable = "mendixsystem$entityidentifier";
	/**
	 * Entity identifier table with id, short id and object sequence columns, each mapped against
	 * this table's logical name.
	 */
	public String entityIdentifierTableName() {
		return nameMapper.mapTableName(entityIdentifierTable);
	}

	private static final String entityIdentifierIdColumn = "id";
	public String entityIdentifierIdColumnName() {
		return nameMapper.mapColumnName(entityIdentifierTable, entityIdentifierIdColumn);
	}

	private static final String entityIdentifierShortIdColumn = "short_id";
	public String entityIdentifierShortIdColumnName() {
		return nameMapper.mapColumnName(entityIdentifierTable, entityIdentifierShortIdColumn);
	}

	private static final String entityIdentifierObjectSequenceColumn = "object_sequence";
	public String entityIdentifierObjectSequenceColumnName() {
		return nameMapper.mapColumnName(entityIdentifierTable, entityIdentifierObjectSequenceColumn);
	}

	/**
	 * Index name the mapper derives from the entity identifier table and its short id column
	 * alone.
	 */
	public String entityIdentifierShortIdIndexName() {
		return nameMapper.getIndexName(entityIdentifierTable, new String[]{entityIdentifierShortIdColumn});
	}
}

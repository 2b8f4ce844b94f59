/*
 * Reads schema metadata tables through generated SELECT queries and builds an in-memory model in a
 * MetadataRegistry. loadMetadata runs six loaders in a fixed order over one shared Statement. The
 * first loader registers entities, and each later loader resolves ids against objects attached by
 * earlier ones: attributes need entities, sequences need attributes, and index columns need
 * indexes plus attributes or associations. Any id that cannot be resolved aborts loading with a
 * ConnectionBusRuntimeException.
 */
package com.dravivo

import java.sql.Statement
import java.util.UUID

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.core.component.LocalComponent
import org.apache.commons.lang3.StringUtils

class MetadataLoader(component: LocalComponent) {

  /**
   * Each loader reads its ResultSet to the end before the next query runs. This matters because
   * JDBC closes a Statement's open ResultSet when the Statement executes again. Reordering these
   * calls would make the lookups in later loaders fail.
   */
  def loadMetadata(columns: MetadataColumns, registry: MetadataRegistry, generator: SqlGenerator, statement: Statement): Unit = {
    loadEntities(columns, generator, statement).foreach(entity => registry.addEntity(entity))
    loadAttributes(columns, registry, generator, statement)
    loadSequences(columns, registry, generator, statement)
    loadAssociations(columns, registry, generator, statement)
    loadIndexes(columns, registry, generator, statement)
    loadIndexColumns(columns, registry, generator, statement)
  }

  /**
   * Values are read by position, and positions 1 to 4 follow the order of list. The rows come back
   * ordered by entity name. A malformed UUID string makes UUID.fromString throw an
   * IllegalArgumentException.
   */
  def loadEntities(columns: MetadataColumns, generator: SqlGenerator, statement: Statement): List[EntityInfo] = {
    val list = List(columns.entityIdColumn, columns.entityNameColumn, columns.entityModuleColumn, columns.entityGeneralizationColumn)
    val set: java.sql.ResultSet = executeQuery(buildSelectWithOrder(columns.entityTable, list, List(columns.entityNameColumn)), generator, statement)
    var entities: List[EntityInfo] = List()
    while (set.next()) {
      val string: String = set.getString(4)
      // A NULL generalization column gives a null UUID, which the code treats as an entity with no
      // parent.
      val uuid: UUID = if (string == null) null else UUID.fromString(string)
      entities = new EntityInfo(UUID.fromString(set.getString(1)), set.getString(2), set.getString(3), uuid) :: entities
    }
    set.close()
    // Rows are prepended as they are read, so the list is reversed to restore the query's name
    // order.
    entities.reverse
  }

  def loadAttributes(columns: MetadataColumns, registry: MetadataRegistry, generator: SqlGenerator, statement: Statement): Unit = {
    val list = List(columns.attributeIdColumn, columns.attributeEntityIdColumn, columns.attributeNameColumn, columns.attributeTypeColumn, columns.attributeLengthColumn, columns.attributeDecimalsColumn, columns.attributeDefaultColumn)
    val set: java.sql.ResultSet = executeQuery(buildSelect(columns.attributeTable, list), generator, statement)
    while (set.next()) {
      val entity: EntityInfo = registry.findEntity(UUID.fromString(set.getString(2)))
      if (entity == null) {
        throw new ConnectionBusRuntimeException("Could not find entity with id " + set.getString(2) + " for attribute " + set.getString(3))
      }
      // JDBC getInt returns 0 for SQL NULL. A NULL length or decimals column therefore reaches
      // AttributeInfo as 0, while a NULL default arrives as a null string.
      entity.addAttribute(new AttributeInfo(UUID.fromString(set.getString(1)), entity, set.getString(3), set.getString(4), set.getInt(5), set.getInt(6), set.getString(7)))
    }
    set.close()
  }

  def loadSequences(columns: MetadataColumns, registry: MetadataRegistry, generator: SqlGenerator, statement: Statement): Unit = {
    val list = List(columns.sequenceAttributeIdColumn, columns.sequenceNameColumn, columns.sequenceValueColumn, columns.sequenceIncrementColumn)
    val set: java.sql.ResultSet = executeQuery(buildSelect(columns.sequenceTable, list), generator, statement)
    while (set.next()) {
      val attribute: AttributeInfo = registry.findAttribute(UUID.fromString(set.getString(1)))
      if (attribute == null) {
        throw new ConnectionBusRuntimeException("Could not find attribute with id " + set.getString(1) + " for sequence " + set.getString(2))
      }
      // The value and increment are read with getLong, so NULL values in those columns become 0.
      attribute.setSequence(new SequenceInfo(attribute, set.getString(2), set.getLong(3), set.getLong(4)))
    }
    set.close()
  }

  def loadAssociations(columns: MetadataColumns, registry: MetadataRegistry, generator: SqlGenerator, statement: Statement): Unit = {
    val list = List(columns.associationIdColumn, columns.associationNameColumn, columns.associationTypeColumn, columns.parentEntityIdColumn, columns.childEntityIdColumn, columns.associationOwnerColumn, columns.associationDeleteBehaviorColumn, columns.associationDescriptionColumn)
    val set: java.sql.ResultSet = executeQuery(buildSelect(columns.associationTable, list), generator, statement)
    while (set.next()) {
      val parentEntity: EntityInfo = registry.findEntity(UUID.fromString(set.getString(4)))
      if (parentEntity == null) {
        throw new ConnectionBusRuntimeException("Could not find parent entity with id " + set.getString(4) + " for association " + set.getString(2))
      }
      val childEntity: EntityInfo = registry.findEntity(UUID.fromString(set.getString(5)))
      if (childEntity == null) {
        throw new ConnectionBusRuntimeException("Could not find child entity with id " + set.getString(5) + " for association " + set.getString(2))
      }
      val association = new AssociationInfo(UUID.fromString(set.getString(1)), set.getString(2), set.getString(3), parentEntity, childEntity, set.getString(6), set.getString(7))
      // Each association is linked from both ends: the parent entity holds it as its own, and the
      // child entity records it as referencing.
      parentEntity.addAssociation(association)
      childEntity.addReferencingAssociation(association)
      val string: String = set.getString(8)
      // StringUtils.isNotEmpty is false for both null and empty strings, so the description is set
      // only when a non-empty one is present.
      if (StringUtils.isNotEmpty(string)) {
        association.setDescription(string)
      }
    }
    set.close()
  }

  def loadIndexes(columns: MetadataColumns, registry: MetadataRegistry, generator: SqlGenerator, statement: Statement): Unit = {
    val list = List(columns.indexIdColumn, columns.indexEntityIdColumn, columns.indexNameColumn)
    val set: java.sql.ResultSet = executeQuery(buildSelect(columns.indexTable, list), generator, statement)
    while (set.next()) {
      val entity: EntityInfo = registry.findEntity(UUID.fromString(set.getString(2)))
      if (entity == null) {
        throw new ConnectionBusRuntimeException("Could not find entity with id " + set.getString(2) + " for index " + set.getString(3))
      }
      entity.addIndex(new IndexInfo(UUID.fromString(set.getString(1)), entity, set.getString(3)))
    }
    set.close()
  }

  def loadIndexColumns(columns: MetadataColumns, registry: MetadataRegistry, generator: SqlGenerator, statement: Statement): Unit = {
    val list = List(columns.indexColumnIndexIdColumn, columns.indexColumnAttributeIdColumn, columns.indexColumnDescendingColumn)
    // Ordering by the order column makes addColumn receive each index's columns in their stored
    // positional order.
    val set: java.sql.ResultSet = executeQuery(buildSelectWithOrder(columns.indexColumnTable, list, List(columns.indexColumnOrderColumn)), generator, statement)
    while (set.next()) {
      val index: IndexInfo = registry.findIndex(UUID.fromString(set.getString(1)))
      if (index == null) {
        throw new ConnectionBusRuntimeException("Could not find index with id " + set.getString(1) + " for index column/attribute id " + set.getString(2))
      }
      val uuid: UUID = UUID.fromString(set.getString(2))
      // getBoolean returns false for SQL NULL, so a NULL descending flag gives ASC.
      val direction: SortDirection = if (set.getBoolean(3)) {
        SortDirection.DESC
      } else {
        SortDirection.ASC
      }
      // the column id refers either to an attribute or to an association of the indexed entity
      val attribute: AttributeInfo = index.getEntity.findAttribute(uuid)
      // The attribute lookup runs first. For example, a row with descending true whose id belongs
      // to an association falls through to findAssociation and yields IndexColumnInfo(index id,
      // association, DESC).
      val indexColumn: IndexColumnInfo = if (attribute != null) {
        new IndexColumnInfo(index.getId, attribute, direction)
      } else {
        val association: AssociationInfo = index.getEntity.findAssociation(uuid)
        if (association == null) {
          throw new ConnectionBusRuntimeException("Could not find attribute or association with id " + uuid)
        }
        new IndexColumnInfo(index.getId, association, direction)
      }
      index.addColumn(indexColumn)
    }
    set.close()
  }

  /**
   * Every call creates a new system context, renders the query with the generator and executes the
   * rendered SQL text on the shared statement.
   */
  def executeQuery(query: connectionbus.retrieve.query.oql.SelectQuery, generator: SqlGenerator, statement: Statement): java.sql.ResultSet = {
    statement.executeQuery(generator.render(component.core.createSystemContext, query).toString)
  }

  /**
   * A null order list means the query gets no ORDER BY terms.
   */
  def buildSelect(table: String, list: List[String]): SelectQuery = buildSelectWithOrder(table, list, null)

  /**
   * Columns are added in list order, and that order fixes the positions the loaders read. For
   * example, table t with List("a","b") and order List("a") selects a as column 1 and b as column
   * 2, sorted by a.
   */
  def buildSelectWithOrder(table: String, list: List[String], orderColumns: List[String]): SelectQuery = {
    val query = new SelectQuery
    val columns = new SelectColumns
    for (name <- list) {
      columns.addColumns(new SelectorLocation(name))
    }
    query.setSelectColumns(columns)
    query.setFrom(new FromClause(new FromLocation(table)))
    if (orderColumns != null) {
      val terms = new OrderByTerms
      for (name <- orderColumns) {
        terms.addTerm(new OrderByTerm(new SelectorLocation(name)))
      }
      query.setOrderByTerms(terms)
    }
    query
  }

}

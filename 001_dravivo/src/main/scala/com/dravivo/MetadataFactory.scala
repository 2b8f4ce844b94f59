/*
 * Loads a MetadataRegistry for a data store, from either a given connection or the store alone.
 */
package com.dravivo

import java.sql.{Connection => JDBCConnection}

object MetadataFactory {
  def createMetadata(store: DataStore, connection: JDBCConnection): MetadataRegistry = ConnectionBusFactory.loadSchemaFrom(store, connection)
  def createMetadata(store: DataStore): MetadataRegistry = ConnectionBusFactory.loadSchema(store)
}

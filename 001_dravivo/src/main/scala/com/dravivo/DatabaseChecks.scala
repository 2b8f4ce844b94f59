/*
 * Forwards metadata-source lookup and the database-availability check to DatabaseHelper.
 */
package com.dravivo

import java.sql.{Connection => JDBCConnection}

object DatabaseChecks {
  def getMetadataSource(columns: MetadataColumns) = DatabaseHelper.getMetadataSource(columns)
  def isDatabaseAvailable(connection: JDBCConnection): Boolean = DatabaseHelper.isDatabaseAvailable(connection)
}

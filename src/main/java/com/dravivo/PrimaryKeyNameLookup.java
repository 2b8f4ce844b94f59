/*
 * Reads one table's primary key constraint name from JDBC metadata, using no catalog and the data
 * store's schema name. It returns PK_NAME from the first row the driver returns, or null when
 * there are no rows. The result set is closed in a finally block.
 */
package com.dravivo;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PrimaryKeyNameLookup
  implements MetaDataLookup<String>
{
  private final Table table;

  public PrimaryKeyNameLookup(Table table)
  {
    this.table = table;
  }

  public String queryPrimaryKeyName(DatabaseMetaData dbmd, JdbcDataStore dataStore) throws SQLException
  {
    ResultSet result = dbmd.getPrimaryKeys(null, dataStore.getDatabase().getSchemaName(), this.table.getName());
    try
    {
      if (!result.next()) {
        return null;
      }
      return result.getString("PK_NAME");
    }
    finally
    {
      result.close();
    }
  }

  @Override
  public String lookup(DatabaseMetaData dbmd, JdbcDataStore dataStore) throws SQLException {
    return queryPrimaryKeyName(dbmd, dataStore);
  }
}

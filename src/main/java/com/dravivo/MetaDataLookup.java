package com.dravivo;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * A lookup against JDBC metadata, run with the database metadata and data store it is given.
 */
public abstract interface MetaDataLookup<T> {
  public abstract T lookup(DatabaseMetaData dbmd, JdbcDataStore dataStore) throws SQLException;
}

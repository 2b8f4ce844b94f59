/*
 * Supplies PostgreSQL data sources built from the connection settings and creates the configured
 * database. The main data source points at the configured database, while the alternate one points
 * at the built-in postgres database, which configureDatabase connects through because the target
 * is what it creates. configureDatabase refuses to create a database whose name is already listed
 * in pg_database.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.ds.PGSimpleDataSource;

public class PostgresDatabaseHelper extends Database {

  public PostgresDatabaseHelper(ConnectionSettings aSettings, ILogNode aLogNode) {
    super(aSettings, aLogNode);
  }

  private PGSimpleDataSource createSimpleDataSource() {

    // A blank database name is rejected here.
    if (StringUtils.isBlank(settings.getDatabaseName())) {
      throw new ConnectionBusRuntimeException("Database name is not set.");
    }

    String serverName = settings.getHost();
    int portNumber = settings.getPort();
    String userName = settings.getUserName();
    String password = settings.getPassword();

    PGSimpleDataSource ds = new PGSimpleDataSource();
    ds.setServerName(serverName);
    // A port of 0 or less leaves the driver's default port in place.
    if (portNumber > 0) {
      ds.setPortNumber(portNumber);
    }
    ds.setUser(userName);
    ds.setPassword(password);
    if (settings.isSsl()) {
      ds.setSsl(true);
    }
    // The driver switches a prepared statement to a server-side one from its second execution
    // onward.
    ds.setPrepareThreshold(2);

    return ds;
  }

  @Override
  protected DataSource createDataSource() {
    PGSimpleDataSource dataSource = createSimpleDataSource();
    dataSource.setDatabaseName(settings.getDatabaseName());
    return dataSource;
  }

  @Override
  protected DataSource createAlternateDataSource() {
    PGSimpleDataSource dataSource = createSimpleDataSource();
    dataSource.setDatabaseName("postgres");
    return dataSource;
  }

  @Override
  public void configureDatabase() {
    final String databaseName = getSettings().getDatabaseName();
    String databaseTableName = "pg_database";

    StringBuilder query = new StringBuilder();
    query.append("SELECT datname FROM ").append(databaseTableName).append(" ORDER BY datname");
    Connection connection = null;
    try {
      connection = getAlternateDataSource().getConnection();
      Statement statement = connection.createStatement();
      ResultSet results = statement.executeQuery(query.toString());

      while (results.next()) {
        String name = results.getString(1);
        if (databaseName.equals(name)) {
          // This checked exception is caught below and rethrown wrapped in
          // ConnectionBusRuntimeException, like any other failure in the block.
          throw new ConnectionBusException("Error occurred. Database '" + databaseName + "' must be created, but it exists already.");
        }
      }

      Statement createDatabaseStatement = connection.createStatement();
      // double quotes inside a quoted identifier are escaped by doubling them
      createDatabaseStatement.execute("CREATE DATABASE \"" + databaseName.replace("\"", "\"\"") + "\" ENCODING 'UTF8'");
      createDatabaseStatement.close();
    }
    catch (Exception e) {
      throw new ConnectionBusRuntimeException(e);
    } finally {
      // Close failures are swallowed so that they cannot replace an exception already thrown from
      // the try block.
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Throwable t) {
      }
    }
  }

  @Override
  public String getSchemaName() {
    return null;
  }
}

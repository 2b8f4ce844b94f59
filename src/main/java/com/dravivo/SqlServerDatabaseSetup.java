/*
 * Connects to SQL Server and works out the DDL needed to prepare a database. Both data sources
 * come from createPooledDataSource; the main one is bound to the configured database, and the
 * alternate one has no database name so it can connect before the target database exists.
 * configureDatabase uses the alternate source to create the database after checking that it is
 * absent. getDatabaseObjects probes the main source. If that connects, it compares the read
 * committed snapshot setting and the CLR state; if the database is missing, it plans commands for
 * a fresh database. A flag on the configuration makes the CLR commands come back only on the first
 * call.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class SqlServerDatabaseSetup extends Database {
  public SqlServerDatabaseSetup(ConnectionSettings settings, ILogNode logger) {
    super(settings, logger);
  }

  @Override
  protected DataSource createDataSource() {
    SQLServerDataSource dataSource = createPooledDataSource();
    dataSource.setDatabaseName(settings.getDatabaseName());
    return dataSource;
  }

  @Override
  protected DataSource createAlternateDataSource() {
    // No database name is set here, so connections open in the login's default database.
    return createPooledDataSource();
  }

  @Override
  public void configureDatabase() {
    final String dbName = getSettings().getDatabaseName();

    // Lists every database name so that an existing database with the configured name is rejected
    // before CREATE DATABASE runs.
    final String schemaSelect = "SELECT [name] FROM sys.databases ORDER BY [name]";
    Connection con = null;
    try {
      con = getAlternateDataSource().getConnection();
      ResultSet rs = con.createStatement().executeQuery(schemaSelect);
      while (rs.next()) {
        String name = rs.getString(1);
        // The Java comparison is exact and case sensitive, whatever the server's collation.
        if (dbName.equals(name)) {
          throw new ConnectionBusException("Error occurred. Database '" + dbName + "' must be created, but it exists already.");
        }
      }
      Statement stmt = con.createStatement();
      stmt.execute("CREATE DATABASE [" + dbName + "]");
      stmt.close();
    } catch (Exception e) {
      // Every failure, including the existing-database error above, is rethrown wrapped as a
      // runtime exception; the connection is still closed in finally.
      throw new ConnectionBusRuntimeException(e);
    } finally {
      try {
        if (con != null) {
          con.close();
        }
      } catch (Throwable ignored) {
      }

    }

  }

  private SQLServerDataSource createPooledDataSource() {
    // Rejects one specific Java runtime version before any connection is attempted.
    if ("1.6.0_29".equals(System.getProperty("java.version"))) {
      throw new ConnectionBusRuntimeException("Cannot connect to SQL Server due to a known issue in JDK version 1.6.0_29. Please check https://docs.example/display/refguide3/System+Requirements");
    }
    String databaseName = settings.getDatabaseName();
    if (StringUtils.isBlank(databaseName)) {
      throw new ConnectionBusRuntimeException("Database name is not set.");
    }
    String host = settings.getHost();
    int port = settings.getPort();
    String user = settings.getUserName();
    String password = settings.getPassword();

    SQLServerDataSource ds = new SQLServerDataSource();
    // the host may be given as "server\instance"
    String[] hostParts = host.split("[\\\\]");
    ds.setServerName(hostParts[0]);
    if (hostParts.length == 2) {
      ds.setInstanceName(hostParts[1]);
    } else if (hostParts.length > 2) {
      throw new ConnectionBusRuntimeException("Invalid SQL Server host name \'" + host + "\'.");
    }

    // A port of zero or less leaves the port unset, so the driver resolves it.
    if (port > 0) {
      ds.setPortNumber(port);
    }

    // An absent property, or any value other than "true" ignoring case, falls back to user name
    // and password.
    if (Boolean.parseBoolean((String)settings.getProperty("integratedSecurity"))) {
      ds.setIntegratedSecurity(true);
    } else {
      ds.setUser(user);
      ds.setPassword(password);
    }

    ds.setApplicationName("Acme");
    ds.setLastUpdateCount(true);
    ds.setResponseBuffering("adaptive");
    return ds;
  }

  @Override
  public List<SqlCommand> getDatabaseObjects(Configuration config) {
    List<SqlCommand> objs = Lists.newArrayList();
    // Read committed snapshot defaults to on; only an explicit false in the configuration turns it
    // off.
    boolean readCommittedSnapshot = true;
    Boolean configSnapMode = config.getReadCommittedSnapshot();
    if (configSnapMode != null) {
      boolean required = configSnapMode.booleanValue();
      if (!required) {
        readCommittedSnapshot = false;
        getLogger().debug("ReadCommittedSnapshot set in configuration: " + readCommittedSnapshot);
      }
    }

    SqlNameMapper mapper = SqlNameMapper.create(DatabaseType.SQLSERVER);
    Connection con = null;
    try {
      con = getPooledDataSource().getConnection();
    } catch (SQLException e) {
      // Failing to connect is expected only when the database does not exist yet; only the error
      // matching the database-not-found code or state is swallowed, leaving con null, and every
      // other error is rethrown.
      if (mapper.getDatabaseNotFoundError().errorCode != e.getErrorCode()
              && !ObjectUtils.equals(mapper.getDatabaseNotFoundError().sqlState, e.getSQLState())) {
        throw new ConnectionBusRuntimeException(e);
      }
    }
    ClrSetupState clrState;
    // database existing at this point
    if (con != null) {
      try {
        // check if we need to fix ReadCommittedSnapshot
        boolean isSnapshotOn = ReadCommittedSnapshotHelper.isReadCommittedSnapshotOn(con);
        // The ALTER is emitted only when the current setting differs from the wanted one.
        if (isSnapshotOn != readCommittedSnapshot) {
          objs.add(ReadCommittedSnapshotHelper.alterReadCommittedSnapshot(getSettings().getDatabaseName(), readCommittedSnapshot));
        }
        Boolean onlyNecessary = config.mustReturnOnlyNecessaryDDLCommands();
        // A null or false flag means the CLR check has not run yet for this configuration; setting
        // it to true first makes later calls skip the check.
        if (onlyNecessary == null || !onlyNecessary) {
          //force only necessary SQL commands on subsequent calls to this method
          config.setReturnOnlyNecessaryDDLCommands(true);
          clrState = ClrSetupState.load(con);
          // When the database is ready, no commands are added and the renderer's time zone
          // conversion is switched on; otherwise the pending commands are returned and the
          // conversion setting is left unchanged.
          if (!clrState.isReady())
            objs.addAll(clrState.getPendingCommands(config));
          else
            MsSqlQueryRenderer.setTimeZoneConversion(true);
        }
      } catch (SQLException e) {
        throw new ConnectionBusRuntimeException(e);
      } finally {
        try {
          con.close();
        } catch (Throwable ignored) {
        }
      }
    }
    // database does not exist at this point
    else {
      // With no existing database to inspect, a snapshot command is added only when the setting
      // should be on.
      if (readCommittedSnapshot) {
        objs.add(ReadCommittedSnapshotHelper.alterReadCommittedSnapshot(getSettings().getDatabaseName(), readCommittedSnapshot));
      }
      Boolean onlyNecessary = config.mustReturnOnlyNecessaryDDLCommands();
      if (onlyNecessary == null || !onlyNecessary) {
        //force only necessary SQL commands on subsequent calls to this method
        config.setReturnOnlyNecessaryDDLCommands(true);
        try {
          // Uses the alternate source because the target database cannot be connected to yet.
          objs.addAll(ClrSetupState.getInitCommands(config, getAlternateDataSource().getConnection()));
        } catch (SQLException e) {
          throw new ConnectionBusRuntimeException("Exception while executing CLR enabled query", e);
        }
      }
    }

    return objs;
  }

  @Override
  public String getSchemaName() {
    return null;
  }
}

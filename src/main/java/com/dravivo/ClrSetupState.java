/*
 * Reads and plans the SQL Server CLR setup that the mx_toLocalDateTime function depends on. The
 * setup has three parts: whether CLR integration is enabled, whether the extensions assembly is
 * registered and at which version, and whether the function exists. load runs the three catalog
 * queries once and caches the answers in the instance fields. isReady and getPendingCommands then
 * work only from those cached flags, so they reflect the database as it was at load time.
 * getPendingCommands and the static getInitCommands return ordered SqlCommand lists that enable
 * CLR first, then drop and recreate the assembly and function as needed; nothing is executed here.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ClrSetupState {

  /**
   * Returns the registered assembly's CLR name, which queryState parses for its version; no row
   * means the assembly is absent.
   */
  private static final String DATA_ASSEMBLY_QUERY = "SELECT [clr_name] FROM sys.assemblies WHERE [name] = 'Dravivo.SqlServerExtensions'";
  /**
   * Counts matching rows, so the result is 1 when CLR is enabled and 0 otherwise.
   */
  private static final String CLR_ENABLED_QUERY = "SELECT COUNT(configuration_id) FROM sys.configurations WHERE [name] = 'clr enabled' and [value] = 1";
  /**
   * Always returns exactly one row: 1 if an object with that name exists and 0 if not.
   */
  private static final String DATETIME_FUNCTION_QUERY = "SELECT CASE WHEN OBJECT_ID('[mx_toLocalDateTime]') IS NULL THEN 0 ELSE 1 END";
  private boolean assemblyInstalled;
  private boolean clrEnabled;
  private boolean datetimeFunctionInstalled;
  private String assemblyVersion;

  /**
   * The only way to get an instance, since the constructor is private; the connection is left open
   * for the caller.
   */
  public static ClrSetupState load(Connection con) throws SQLException {
    ClrSetupState state = new ClrSetupState();
    state.queryState(con);
    return state;
  }

  private ClrSetupState() {
  }

  /**
   * Runs the three queries in sequence on one Statement, closing each ResultSet before the
   * statement is reused for the next query.
   */
  private void queryState(Connection con) throws SQLException {
    Statement stmt = con.createStatement();

    String name = null;
    ResultSet rs = stmt.executeQuery(DATA_ASSEMBLY_QUERY);
    if (rs.next()) {
      assemblyInstalled = true;
      name = rs.getString(1);
    }
    rs.close();

    // the CLR name is a comma separated list that contains a "version=..." part
    if (name != null) {
      String[] parts = name.split(",");
      for (String part : parts) {
        if (part.trim().startsWith("version"))
          assemblyVersion = StringUtils.substringAfter(part, "version=").trim();
      }
    }

    rs = stmt.executeQuery(CLR_ENABLED_QUERY);
    if (rs.next()) {
      clrEnabled = rs.getInt(1) == 1;
    }
    rs.close();

    rs = stmt.executeQuery(DATETIME_FUNCTION_QUERY);
    rs.next();
    datetimeFunctionInstalled = rs.getInt(1) == 1;
    rs.close();

    stmt.close();
  }

  /**
   * Static check used where no state has been loaded; returns false when the query yields no row.
   */
  static boolean isClrEnabled(Connection con) throws SQLException {
    Statement stmt = con.createStatement();
    boolean clrEnabled = false;
    ResultSet rs = stmt.executeQuery(CLR_ENABLED_QUERY);
    if (rs.next()) {
      clrEnabled = rs.getInt(1) == 1;
    }
    rs.close();
    stmt.close();
    return clrEnabled;
  }

  public boolean isReady() {
    // Requires all three checks plus the exact version, so an assembly installed at any other
    // version is not ready.
    return assemblyInstalled && clrEnabled && datetimeFunctionInstalled && "2.0.0.0".equals(assemblyVersion);
  }

  public List<SqlCommand> getPendingCommands(Configuration config) {
    List<SqlCommand> cmds = Lists.newArrayList();

    if (!clrEnabled) {
      cmds.addAll(createEnableClrCommands());
    }

    if (!assemblyInstalled) {
      cmds.add(createAssemblyCommand(config));
      cmds.add(createFunctionCommand());
    } else if (!"2.0.0.0".equals(assemblyVersion)) {
      // The function is dropped only when it exists, because DROP FUNCTION on a missing object
      // fails.
      if (datetimeFunctionInstalled)
        cmds.add(createDropFunctionCommand());
      cmds.add(createDropAssemblyCommand());
      cmds.add(createAssemblyCommand(config));
      cmds.add(createFunctionCommand());
    } else if (!datetimeFunctionInstalled) {
      cmds.add(createFunctionCommand());
    }

    return cmds;
  }

  /**
   * Assumes neither the assembly nor the function exists, and checks only the server-wide CLR
   * setting through the given connection.
   */
  public static List<SqlCommand> getInitCommands(Configuration config, Connection con) throws SQLException {
    List<SqlCommand> cmds = Lists.newArrayList();

    if (!isClrEnabled(con)) {
      cmds.addAll(createEnableClrCommands());
    }

    cmds.add(createAssemblyCommand(config));
    cmds.add(createFunctionCommand());
    return cmds;
  }

  private static SqlCommand createAssemblyCommand(Configuration config) {
    // Resolves the library relative to the configured runtime path and passes its bytes as the
    // statement parameter; throws when the file is missing or cannot be opened. The opened stream
    // is handed to the command and not closed here.
    File library = new File(config.getRuntimePath(), "lib/Dravivo.SqlServerExtensions.dll");
    if (library.exists()) {
      SqlCommand cmd = new SqlCommand("CREATE ASSEMBLY [Dravivo.SqlServerExtensions] FROM ? WITH PERMISSION_SET = SAFE;");
      cmd.setRunSeparately(true);
      try {
        cmd.addParameter(new FileInputStream(library));
      } catch (FileNotFoundException e) {
        throw new ConnectionBusRuntimeException("Cannot open stream for Acme date and time localization library for SQL Server at: " + library.getAbsolutePath(), e);
      }
      return cmd;
    } else {
      throw new ConnectionBusRuntimeException("Cannot find Acme date and time localization library for SQL Server at: " + library.getAbsolutePath());
    }
  }

  private static SqlCommand createDropAssemblyCommand() {
    SqlCommand cmd = new SqlCommand("DROP ASSEMBLY [Dravivo.SqlServerExtensions];");
    cmd.setRunSeparately(true);
    return cmd;
  }

  static List<SqlCommand> createEnableClrCommands() {
    List<SqlCommand> commands = Lists.newArrayList();
    SqlCommand cmd;
    // Both commands ask for a new connection and separate execution; RECONFIGURE must follow
    // sp_configure for the setting to take effect.
    cmd = new SqlCommand("sp_configure 'clr enabled', 1");
    cmd.setUsesNewConnection(true);
    cmd.setRunSeparately(true);
    commands.add(cmd);
    cmd = new SqlCommand("RECONFIGURE");
    cmd.setUsesNewConnection(true);
    cmd.setRunSeparately(true);
    commands.add(cmd);
    return commands;
  }

  private static SqlCommand createFunctionCommand() {
    // Uses datetime for both the UTC input and the result, and binds the function to the
    // ConvertToLocalDateTime method of the assembly's DateTimeLocalizer class.
    String datatype = "datetime";

    StringBuilder sql = new StringBuilder();
    sql.append("CREATE FUNCTION [dbo].[").append("mx_toLocalDateTime").append("] ");
    sql.append("(@utcDateTime ").append(datatype).append(", @dstTimeZone nvarchar(50)) ");
    sql.append("RETURNS ").append(datatype);
    sql.append(
            " AS EXTERNAL NAME [Dravivo.SqlServerExtensions].[Dravivo.SqlServerExtensions.DateTimeLocalizer].[ConvertToLocalDateTime];");
    SqlCommand cmd = new SqlCommand(sql.toString());
    cmd.setRunSeparately(true);
    return cmd;
  }

  private static SqlCommand createDropFunctionCommand() {
    SqlCommand cmd = new SqlCommand("DROP FUNCTION [dbo].[mx_toLocalDateTime];");
    cmd.setRunSeparately(true);
    return cmd;
  }
}

/*
 * Configures the DDL dialect for SQL Server. It sets square-bracket identifier quoting and
 * registers the statement generators in the constructor, several of them no-op variants, plus
 * sp_rename with single-quoted names for table renames. addClrCommands checks the server's CLR
 * setting on a connection it opens itself and appends the enable commands only when CLR is off. It
 * closes that connection afterwards, ignoring close errors.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class SqlServerDialect extends DdlDialect {
  public SqlServerDialect(JdbcDataStore dataStore) {
    super(dataStore);
    setOpenQuote("[");
    setCloseQuote("]");
    register(new RenameColumnStatement(this));
    register(new AlterColumnStatement(this));
    register(new AlterColumnNullabilityStatement(this));
    register(new FormattedTableGenerator(this, "EXEC sp_rename %s, %s", "'", "'"));
    register(new NoOpCreateStatement(this));
    register(new NoOpSequenceRestartBuilder(this));
    register(new NoOpDropSequenceGenerator(this));
    register(new DropIndexStatement(this));
    register(new NoOpRenameStatement(this));
    register(new ColumnTypeChangeStatement(this, dataStore.getComponent()));
    register(new SqlServerSequenceSync(dataStore, this));
  }

  @Override
  public void addClrCommands(List<SqlCommand> commands) {
    Connection connection = null;
    try {
      connection = this.getConnection();
      if(!ClrSetupState.isClrEnabled(connection)) {
        commands.addAll(ClrSetupState.createEnableClrCommands());
      }
    } catch (SQLException e) {
      throw new ConnectionBusRuntimeException(e);
    } finally {
      if(connection != null) {
        try {
          connection.close();
        } catch (SQLException ignored) {
        }
      }

    }

  }
}

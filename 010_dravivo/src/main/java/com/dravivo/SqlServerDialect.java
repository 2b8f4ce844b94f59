package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class SqlServerDialect extends ConnectionBus2 {
  public SqlServerDialect(JdbcDataStore s) {
    super(s);
    setOpenQuote("[");
    setCloseQuote("]");
    addGenerator(new RenameColumnStatement(this));
    addGenerator(new AlterColumnStatement(this));
    addGenerator(new AlterColumnNullabilityStatement(this));
    addGenerator(new FormattedTableGenerator(this, "EXEC sp_rename %s, %s", "'", "'"));
    addGenerator(new NoOpCreateStatement(this));
    addGenerator(new NoOpDropStatement(this));
    addGenerator(new NoOpAddStatement(this));
    addGenerator(new DropIndexStatement(this));
    addGenerator(new NoOpRenameStatement(this));
    addGenerator(new ColumnTypeChangeStatement(this, s.getComponent()));
    addGenerator(new SqlServerSequenceSync(s, this));
  }

  @Override
  public void addClrCommands(List<SqlCommand> commands) {
    SystemSchema schema;
    Connection cerr = null;
    try {
      cerr = this.getConnection();
      // Adds the enabling command only when the server reports CLR as off; the connection is
      // always closed, and a failing close is ignored.
      if(!ClrEnabledChecker.isClrEnabled(cerr)) {
        schema = new SystemSchema(this.getNameMapper());
        commands.add(ClrEnabledChecker.createCommand(schema));
      }
    } catch (SQLException e) {
      throw new ConnectionBusRuntimeException(e);
    } finally {
      if(cerr != null) {
        try {
          cerr.close();
        } catch (SQLException ignored) {
        }
      }

    }

  }
}

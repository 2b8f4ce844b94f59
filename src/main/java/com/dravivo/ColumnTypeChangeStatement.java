/*
 * Changes a column's type by rebuilding it rather than altering it. All of the table's indexes are
 * dropped first. The primary key is renamed and renderDropForeignKey is emitted. The column is
 * renamed to "tmp$$" plus its name, and a fresh column with the original name is added. Values are
 * copied across with an UPDATE, the required rule is applied, and the temporary column is dropped.
 * Then renderForeignKey and the index recreations are emitted. For a column price, the copy runs
 * between tmp$$price and price.
 */
package com.dravivo;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.List;

public class ColumnTypeChangeStatement extends ColumnDropGeneratedGenerator {

  private final IContext systemContext;

  public ColumnTypeChangeStatement( DdlDialect dialect, LocalComponent localComponent ) {
    super( dialect );
    // The system context is created once and used only to render the copy UPDATE.
    systemContext = localComponent.createSystemContext();
  }

  @Override
  public void render(List<SqlCommand> commands, Column newColumn ) {

    // drop all indexes of the table of the column to be changed
    for ( Index index : newColumn.getTable().getIndexes() ) {
      dialect.renderDropIndex( commands, index );
    }

    final String columnName = newColumn.getName();

    // rename the column, create a new one and copy the values from the old column
    final String tmpName = "tmp$$" + columnName;
    Column tmpColumn = newColumn.copy();
    tmpColumn.setName( tmpName );

    Column identityColumn = newColumn.copy();

    renameToTemporary( commands, newColumn );
    dialect.renderRenameColumn( commands, newColumn, tmpName );

    // The added column is created without autonumbering, because the UPDATE must write into it and
    // SQL Server does not allow updating identity columns.
    identityColumn.setAutonumber( false );
    dialect.renderAddColumn( commands, identityColumn );
    renderCopyColumn( commands, newColumn.getTable().getName(), tmpName, newColumn.getName() );
    // A fresh copy restores the column's real settings, so the required rule is applied only after
    // the copied values are in place.
    identityColumn = newColumn.copy();
    dialect.renderAlterColumnRequired( commands, identityColumn );

    dialect.renderDropColumn( commands, tmpColumn );
    dialect.renderForeignKey( commands, newColumn.getTable() );

    // restore deleted indexes with new column definition
    for ( Index index : newColumn.getTable().getIndexes() ) {
      dialect.renderCreateIndex( commands, index );
    }
  }

  private void renameToTemporary( List<SqlCommand> commands, Column column ) {
    Table table = column.getTable();
    final String tmpName = dialect.createTemporaryPrimaryKeyName( table );
    table.getPrimaryKey().setName( tmpName );

    dialect.renderDropForeignKey( commands, table );
  }

  private void renderCopyColumn( List<SqlCommand> commands, String tableName, String oldColumnName, String newColumnName ) {
    // UPDATE table SET table.newColumn = table.oldColumn
    UpdateQuery statement = new UpdateQuery( tableName ).addAssignment( newColumnName, new SelectColumn( oldColumnName ) );
    SqlBuilder sql = dialect.getQueryRenderer().renderUpdate( systemContext, statement );

    commands.add( new SqlCommand( sql ) );
  }
}

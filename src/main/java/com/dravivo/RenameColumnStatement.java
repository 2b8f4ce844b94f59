/*
 * Renames a column with SQL Server's sp_rename, passing the quoted 'table.column', the new name
 * and the 'COLUMN' object type.
 */
package com.dravivo;

import java.util.List;

public class RenameColumnStatement extends StringChangeBuilder {

  public RenameColumnStatement( DdlDialect dialect ) {
    super( dialect );
  }

  @Override
  public void addStringChange(List<SqlCommand> commands, Column column, String newName ) {
    StringBuilder sql = new StringBuilder();
    sql.append( "EXEC sp_rename '" );
    sql.append( dialect.getOpenQuote() );
    sql.append( column.getTable().getName() );
    sql.append( dialect.getCloseQuote() );
    sql.append( "." );
    sql.append( dialect.getOpenQuote() );
    sql.append( column.getName() );
    sql.append( dialect.getCloseQuote() );
    sql.append( "', '" );
    // The new name is passed without quote characters, because sp_rename takes it literally;
    // brackets would become part of the name.
    sql.append( newName );
    sql.append( "', 'COLUMN'" );

    commands.add( new SqlCommand( sql.toString() ) );
  }

}

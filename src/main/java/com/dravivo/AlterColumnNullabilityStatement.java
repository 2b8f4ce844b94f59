/*
 * Builds one ALTER TABLE … ALTER COLUMN statement that restates the column's type from the
 * dialect's name mapper. It then sets the column's nullability to match its required flag.
 */
package com.dravivo;

import java.util.List;

public class AlterColumnNullabilityStatement extends ColumnChangeBuilder {

  public AlterColumnNullabilityStatement( DdlDialect dialect) {
    super( dialect );
  }

  @Override
  public void addColumnChange(List<SqlCommand> commands, Column column ) {
    StringBuilder sql = new StringBuilder();

    sql.append( "ALTER TABLE " );
    sql.append( dialect.getOpenQuote() );
    sql.append( column.getTable().getName() );
    sql.append( dialect.getCloseQuote() );
    sql.append( " ALTER COLUMN " );
    sql.append( dialect.getOpenQuote() );
    sql.append( column.getName() );
    sql.append( dialect.getCloseQuote() );
    sql.append( " " );
    sql.append( dialect.getNameMapper().getPrimitiveTypeName( column ) );

    // A required column ends in "NOT NULL" and any other column in "NULL", so the statement always
    // states nullability explicitly.
    if ( column.isRequired() )
      sql.append( " NOT" );

    sql.append( " NULL" );

    commands.add( new SqlCommand( sql.toString() ) );
  }

}

package com.dravivo;

import java.util.List;

public class AlterColumnNullabilityStatement extends ColumnChangeBuilder {

  public AlterColumnNullabilityStatement( DdlDialect bus) {
    super( bus );
  }

  @Override
  public void addColumnChange(List<SqlCommand> commands, Column column ) {
    StringBuilder sql = new StringBuilder();

    sql.append( "ALTER TABLE " );
    sql.append( bus.getOpenQuote() );
    sql.append( column.getTable().getName() );
    sql.append( bus.getCloseQuote() );
    sql.append( " ALTER COLUMN " );
    sql.append( bus.getOpenQuote() );
    sql.append( column.getName() );
    sql.append( bus.getCloseQuote() );
    sql.append( " " );
    sql.append( bus.getNameMapper().getPrimitiveTypeName( column ) );

    // NULL or NOT NULL is always written, so this statement can make a column nullable as well as
    // required.
    if ( column.isRequired() )
      sql.append( " NOT" );

    sql.append( " NULL" );

    commands.add( new SqlCommand( sql.toString() ) );
  }

}

/*
 * Changes a column's type and required flag in place. The column's own indexes are dropped first
 * and recreated afterwards, so they are rebuilt against the new definition. If the table's primary
 * key lists the column, the key is renamed to a dialect-made temporary name and
 * renderDropForeignKey is emitted for the table. After the ALTER COLUMN, renderForeignKey is
 * emitted for the same table. Commands are appended in that fixed order, and later ones assume the
 * earlier ones ran.
 */
package com.dravivo;

import java.util.List;

public class AlterColumnStatement extends ColumnPairChangeBuilder {

  public AlterColumnStatement( DdlDialect dialect) {
    super( dialect );
  }

  @Override
  public void addColumnPairChange(List<SqlCommand> commands,Column newColumn, Column oldColumn ) {

    // drop all indexes of the column to be changed
    for ( Index index : oldColumn.getIndexes() ) {
      // Indexes are taken from the old column, because those are the indexes that exist in the
      // database before the change.
      dialect.renderDropIndex( commands, index );
    }
    
    boolean needRestore = hasDependentConstraint( newColumn );
    if ( needRestore ) {
      // the primary key covers this column: give it a temporary name and remove it before the change
      renameConstraint( commands, newColumn );
    }

    StringBuilder sql = new StringBuilder();

    sql.append( "ALTER TABLE " );
    sql.append( dialect.getOpenQuote() );
    sql.append( newColumn.getTable().getName() );
    sql.append( dialect.getCloseQuote() );
    sql.append( " ALTER COLUMN " );
    sql.append( dialect.getOpenQuote() );
    sql.append( newColumn.getName() );
    sql.append( dialect.getCloseQuote() );
    sql.append( " " );
    sql.append( dialect.getNameMapper().getPrimitiveTypeName( newColumn ) );

    // Unlike the nullability statement, a column that is not required gets no NULL clause here.
    if ( newColumn.isRequired() )
      sql.append( " NOT NULL" );

    commands.add( new SqlCommand( sql.toString() ) );

    if ( needRestore ) {
      // recreate the primary key removed before
      dialect.renderForeignKey( commands, newColumn.getTable() );
    }

    // restore deleted indexes with new column definition
    for ( Index index : oldColumn.getIndexes() ) {
      dialect.renderCreateIndex( commands, index );
    }
  }

  /**
   * Matches primary key columns to the changed column by name only. A table with no primary key
   * yields false.
   */
  private boolean hasDependentConstraint( Column newColumn ) {
    boolean dependentColumn = false;

    final PrimaryKey pk = newColumn.getTable().getPrimaryKey();
    if ( pk != null ) {
      for ( Column column : pk.getColumns() ) {
        if ( newColumn.getName().equals( column.getName() ) ) {
          dependentColumn = true;
          break;
        }
      }
    }

    return dependentColumn;
  }

  private void renameConstraint( List<SqlCommand> commands, Column newColumn ) {
    Table table = newColumn.getTable();
    // The new name is set on the in-memory primary key, so the drop and later recreate calls
    // render with it.
    final String tmpName = dialect.createTemporaryPrimaryKeyName( table );
    table.getPrimaryKey().setName( tmpName );

    dialect.renderDropForeignKey( commands, table );
  }
}

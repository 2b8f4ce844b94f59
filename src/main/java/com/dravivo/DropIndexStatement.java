/*
 * Renders SQL Server's table-scoped "DROP INDEX [index] ON [table]", quoting both names with the
 * dialect's quote characters.
 */
package com.dravivo;

import java.util.List;

public class DropIndexStatement extends DropIndexGenerator {

   public DropIndexStatement( DdlDialect dialect ) {
        super( dialect );
    }

    @Override
    public void generateDropIndex( List<SqlCommand> commands, Index index ) {
        StringBuilder sql = new StringBuilder();
        sql.append( "DROP INDEX " ).append( dialect.getOpenQuote() );
        sql.append( index.getName() ).append( dialect.getCloseQuote() );
        sql.append( " ON " ).append( dialect.getOpenQuote() );
        sql.append( index.getTable().getName() ).append( dialect.getCloseQuote() );

        commands.add( new SqlCommand( sql.toString() ) );
    }

}

package com.dravivo;

import java.util.List;

public class DropIndexStatement extends DropIndexGenerator {

   public DropIndexStatement( DdlDialect bus ) {
        super( bus );
    }

    @Override
    public void generateDropIndex( List<SqlCommand> commands, Index index ) {
        StringBuilder sql = new StringBuilder();
        sql.append( "DROP INDEX " ).append( bus.getOpenQuote() );
        sql.append( index.getName() ).append( bus.getCloseQuote() );
        sql.append( " ON " ).append( bus.getOpenQuote() );
        sql.append( index.getTable().getName() ).append( bus.getCloseQuote() );

        // This is SQL Server's "DROP INDEX name ON table" form, which needs the table name.
        commands.add( new SqlCommand( sql.toString() ) );
    }

}

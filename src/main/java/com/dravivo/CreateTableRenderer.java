/*
 * Builds one CREATE TABLE statement and adds it to the target list as a single command. The
 * statement holds the quoted table name, then each column definition on its own indented line as
 * the dialect renders it, then the dialect's primary key clause.
 */
package com.dravivo;

import java.util.Iterator;
import java.util.List;

public class CreateTableRenderer extends SqlBuilderBase {

    public CreateTableRenderer(DdlDialect dialect) {
        super(dialect);
    }

    public void render(List<SqlCommand> target, Table table) {

        StringBuilder sql = new StringBuilder();
        renderHead(sql, table);
        sql.append(" (");
        renderColumns(sql, table);
        // This comma separates the last column definition from the primary key clause, which is
        // always appended next.
        sql.append(",");
        SqlWhitespace.appendNewlineAndTab(sql);
        dialect.renderPrimaryKey(sql, table);
        sql.append(')');
        target.add(new SqlCommand(sql.toString()));
    }

    //Head creating Table
    private void renderHead(StringBuilder sql, Table table) {
        sql.append("CREATE TABLE ");
        sql.append(dialect.getOpenQuote());
        sql.append(table.getName());
        sql.append(dialect.getCloseQuote());
    }

    //creating Columns in Table
    private void renderColumns(StringBuilder sql, Table table) {
        // An explicit iterator is used so that hasNext can tell whether the column just written
        // was the last one.
        for (Iterator<Column> columns = table.getColumns().iterator(); columns.hasNext(); ) {
            Column column = columns.next();
            SqlWhitespace.appendNewlineAndTab(sql);
            dialect.renderColumnDefinition(sql, column);
            // Separators go only between columns, and the one after the last column is written by render.
            if (columns.hasNext()) sql.append(",");
        }
    }
}

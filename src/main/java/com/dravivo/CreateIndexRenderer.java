/*
 * Renders one CREATE INDEX statement for an index and adds it to the target list as a single
 * command. The index name, the table name and each column name are wrapped in the dialect's open
 * and close quotes.
 */
package com.dravivo;

import java.util.List;

public class CreateIndexRenderer extends SqlBuilderBase {
    public CreateIndexRenderer(DdlDialect dialect) {
        super(dialect);

    }

    public void render(List<SqlCommand> target, Index index) {
        StringBuilder sql = new StringBuilder();
        //creating index with CREATE INDEX statement
        sql.append("CREATE INDEX ");
        //append openquote to indexname
        sql.append(dialect.getOpenQuote());
        sql.append(index.getName());
        //append closequote to indexname
        sql.append(dialect.getCloseQuote());
        sql.append(" ON ");
        //append openquote to tablename
        sql.append(dialect.getOpenQuote());
        sql.append(index.getTable().getName());
        //append closequote to tablename
        sql.append(dialect.getCloseQuote());
        SqlWhitespace.appendNewlineAndTab(sql);
        sql.append('(');
        for (IndexColumn column : index.getColumns()) {
            sql.append(dialect.getOpenQuote());
            sql.append(column.getColumn().getName());
            sql.append(dialect.getCloseQuote());
            sql.append(',');
        }
        // Each column is followed by a comma, so the last comma in the text is the one after the
        // final column. Deleting it turns "a","b", into "a","b".
        if (sql.indexOf(",") != -1) {
            sql.deleteCharAt(sql.lastIndexOf(","));
        }
        sql.append(")");
        target.add(new SqlCommand(sql.toString()));
    }
}

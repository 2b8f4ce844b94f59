/*
 * Builds the ALTER TABLE ... ADD statement for a new column and hands auto-number columns to the
 * AutoIncrementBuilder base. When the dialect yields a default value, the column is added with
 * that DEFAULT, and a second queued statement then drops the default again, so the two commands
 * must run in the order they are added.
 */
package com.dravivo;

import java.util.List;

/**
 * Table alterer.
 */
public class AddColumnOperation extends AutoIncrementBuilder {
    public AddColumnOperation(DdlDialect dialect) {
        super(dialect);
    }

    @Override
    public void addColumnSequence(List<SqlCommand> queries, Column c) {
        // Auto-number columns go wholly to the base class, and none of the statements below are
        // produced for them.
        if (c.isAutonumber()) {
            super.addColumnSequence(queries, c);
        } else {
            Object defaultValue = dialect.parseDefaultValue(c);
            Table t = c.getTable();

            StringBuilder q = new StringBuilder();
            q.append("ALTER TABLE ")
                    .append(dialect.getOpenQuote())
                    .append(t.getName())
                    .append(dialect.getCloseQuote());
            SqlWhitespace.appendNewlineAndTab(q);
            q.append("ADD ");
            dialect.renderColumnDefinition(q, c);
            if (defaultValue != null) {
                q.append(" DEFAULT ");
                q.append(dialect.getQueryRenderer().renderValue(defaultValue));
            }

            queries.add(new SqlCommand(q.toString()));

            // Adding with DEFAULT fills the new column in rows that already exist, and dropping
            // the default afterwards leaves later inserts without it.
            if (defaultValue != null) {
                StringBuilder sb = new StringBuilder();
                // This statement quotes with literal double quotes rather than the dialect quote
                // characters.
                sb.append("ALTER TABLE \"")
                        .append(c.getTable().getName())
                        .append('"')
                        .append(" ALTER \"")
                        .append(c.getName())
                        .append("\" DROP DEFAULT");
                queries.add(new SqlCommand(sb.toString()));
            }
        }
    }
}

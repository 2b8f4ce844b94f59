package com.dravivo;

import java.util.List;

public class PostgresAddColumn extends BaseAddColumn {

    public PostgresAddColumn(AlterStatementRegistry r) {
        super(r);
    }

    @Override
    public void generateAddColumn(List<SqlStatement> aList, Column aColumn) {
        // Deferred columns use the base behaviour; otherwise a single ADD statement carries the
        // default so that existing rows get filled.
        if (aColumn.isDeferred()) {
            super.generateAddColumn(aList, aColumn);
        } else {
            Object defaultValue = registry.getDefaultValue(aColumn);
            Table t = aColumn.getTable();
            StringBuilder b = new StringBuilder();
            b.append("ALTER TABLE ");
            b.append(registry.getQuoteStart());
            b.append(t.getName());
            b.append(registry.getQuoteEnd());
            StatementUtil.appendSpace(b);
            b.append("ADD ");
            registry.appendColumnDefinition(b, aColumn);

            // the default part will be added if there is a default value.
            if (defaultValue != null) {
                b.append(" DEFAULT ");
                b.append(registry.getValueFormatter().formatValue(defaultValue));
            }
        
            aList.add(new SqlStatement(b.toString()));
            
            // while we add the default explicitly within this statement, we want to
            // make sure the default is not kept around for Postgres.
            if (defaultValue != null) {                
                // drop the default
                StringBuilder b2 = new StringBuilder();
                // Here quotes are hard-coded, unlike the registry quote characters above.
                b2.append("ALTER TABLE \"");
                b2.append(aColumn.getTable().getName());
                b2.append('"');
                b2.append(" ALTER \"");
                b2.append(aColumn.getName());
                b2.append("\" DROP DEFAULT");
                aList.add(new SqlStatement(b2.toString()));
            }
        }
    }
}

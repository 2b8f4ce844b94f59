package com.dravivo;

import java.util.List;

/**
 * Emits Oracle MODIFY statements. Required and optional columns each go through their own
 * generator, whose template ends the column definition with NOT NULL or NULL.
 */
public class ModifyColumnOperation extends ColumnChangeBuilder {
  private ColumnPairChangeBuilder m_nullableModifier;
  private ColumnPairChangeBuilder m_notNullModifier;

  public ModifyColumnOperation(DdlDialect dialect) {
    super(dialect);

    m_nullableModifier = new ColumnDefinitionGenerator(dialect, "ALTER TABLE %s MODIFY (%s NULL)"
        , dialect.getOpenQuote()
        , dialect.getCloseQuote()
    );
    m_notNullModifier = new ColumnDefinitionGenerator(dialect, "ALTER TABLE %s MODIFY (%s NOT NULL)"
        , dialect.getOpenQuote()
        , dialect.getCloseQuote()
    );
  }

  @Override
  public void addColumnChange(List<SqlCommand> queries, Column c) {
    // The column is passed as both old and new, so the statement restates the column's current
    // definition.
    if (c.isRequired()) {
      m_notNullModifier.addColumnPairChange(queries, c, c);
    } else {
      m_nullableModifier.addColumnPairChange(queries, c, c);
    }
  }
}

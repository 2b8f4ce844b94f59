/*
 * Extends the association SQL builder so that autonumber columns get values in rows that lack
 * them. While insert defaults are gathered, addDefaultValues records every autonumber column it
 * meets. processReferences later emits two commands for each recorded column: an UPDATE that
 * numbers the rows where it is null, and an update that sets the system sequence table to the
 * column's maximum. addDefaultValues must therefore run before processReferences for any sequence
 * commands to appear, and recorded columns stay in the map across calls.
 */
package com.dravivo;

import com.google.common.collect.Maps;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SqlServerSequenceSync extends AssociationSqlBuilder {

  /**
   * Insertion-ordered and keyed by "table.column", so a column seen more than once is recorded
   * once and commands follow first-seen order.
   */
  private final Map<String, Column> autoIncrementColumns = Maps.newLinkedHashMap();
  private final IContext context;

  public SqlServerSequenceSync(JdbcDataStore dataStore, DdlDialect dialect) {
    super(dataStore, dialect);
    // The system context is created once and reused to render every sequence update.
    this.context = dataStore.getComponent().createSystemContext();
  }

  @Override
  protected void processReferences(List<SqlCommand> cmds, Collection<TableDiff> tableChanges) {
    super.processReferences(cmds, tableChanges);

    SystemSchema sysSchema = new SystemSchema(getNameMapper());
    for (Column autoIncrement : autoIncrementColumns.values()) {
      String id = getNameMapper().toDbName("id", 1);
      // Numbers the rows where the column is null using ROW_NUMBER, ordered by the sub-meta-object
      // column and then id, and adds the sequence start value. Example: a start value of 5 and
      // three null rows give 6, 7 and 8.
      String update = String.format(
              "UPDATE target$$ SET target$$.[%s] = (source$$.sequenceNumber$$ + %s) FROM [%s] AS target$$ INNER JOIN (SELECT %s, ROW_NUMBER() OVER (ORDER BY [%s], %s) AS sequenceNumber$$ FROM [%s] WHERE [%s] IS NULL) AS source$$ on source$$.%s = target$$.%s;",
              autoIncrement.getName(),
              Long.valueOf(autoIncrement.getSequence().getStartValue()),
              autoIncrement.getTable().getName(),
              id,
              getNameMapper().getSubMetaObjectColumnName(),
              id,
              autoIncrement.getTable().getName(),
              autoIncrement.getName(), id, id
      );
      cmds.add(new SqlCommand(update));

      QueryExpression qe = new QueryExpression();
      AggregateExpression maxExpr = new AggregateExpression(AggregateExpression.AggregateType.MAX, new SelectColumn(autoIncrement.getName()));
      qe.addFromTable(autoIncrement.getTable().getName());
      qe.setColumns(new ExpressionList(maxExpr));
      SubQuery subQuery = new SubQuery(qe);

      // Runs after the numbering, so the sequence's current value becomes the column's new
      // maximum; the row is matched by sequence name.
      UpdateQuery uq = new UpdateQuery(sysSchema.sequenceTableName());
      uq.addAssignment(sysSchema.sequenceCurrentValueColumnName(), subQuery);
      CompoundCondition where = new CompoundCondition();
      where.add(new ComparisonCondition(ComparisonCondition.ComparisonOperator.EQUAL, new SelectColumn(sysSchema.sequenceNameColumnName()), new StringLiteral(autoIncrement.getSequence().getName())));
      uq.setWhere(where);
      cmds.add(new SqlCommand(getQueryRenderer().renderUpdate(context, uq)));
    }
  }

  @Override
  protected void addDefaultValues(Table table, ExpressionList vals, InsertAssignmentList cols) {
    for (Column col : table.getColumns()) {
      // The sub-meta-object column, columns with an empty default and columns the insert already
      // assigns are skipped.
      if (!col.isAutonumber() && !col.getName().equals(getNameMapper().getSubMetaObjectColumnName()) && StringUtils.isNotEmpty(col.getDefaultValue()) && !isAssigned(cols, col)) {
        cols.addAssignment(new Assignment(new SelectColumn(col.getName())));
        vals.add(ObjectValue.ofValue(parseDefaultValue(col.getType(), col.getDefaultValue())));
      } else if (col.isAutonumber()) {
        autoIncrementColumns.put(table.getName() + "." + col.getName(), col);
      }
    }
  }
}

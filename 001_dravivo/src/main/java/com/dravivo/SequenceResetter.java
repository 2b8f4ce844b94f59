/*
 * Fills autonumber columns and their sequence counters as part of the statements generated for
 * planned entity changes. collectInsertTerms runs per table, copying non-autonumber defaults into
 * the insert and recording each autonumber column. addSequenceUpdates later reads those records
 * and, after its parent's statements, adds two statements per recorded column. The column map is
 * the only state passed between the two methods, so addSequenceUpdates adds nothing of its own
 * unless collectInsertTerms has already run for the tables involved.
 */
package com.dravivo;

import com.google.common.collect.Maps;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.InsertTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SequenceResetter extends ListTarget
{
    /**
     * Keyed by "table.column", so a column seen twice is stored once; the linked map keeps the
     * order in which keys were first added, and statements are emitted in that order.
     */
    private final Map<String, Column> sequenceColumns = Maps.newLinkedHashMap();

    /**
     * Created once from the data store's component in the constructor and used only to render the
     * sequence update query.
     */
    private final IContext systemContext;

    public SequenceResetter(DataStore dataStore, AlterStatementRegistry registry)
    {
        super(dataStore, registry);
        systemContext = dataStore.getComponent().createSystemContext();
    }

    @Override
    protected void addSequenceUpdates(List<SqlStatement> statementList, Collection<EntityChange> plannedChanges)
    {
        // The parent's statements come first, so the numbering statements for each column are
        // appended after them in statementList.
        super.addSequenceUpdates(statementList, plannedChanges);
        ColumnNames columnNames = new ColumnNames(getNaming());
        for (Column column : sequenceColumns.values()) {
            String idColumn = getNaming().formatColumnName("id", 1);
            // Number the rows whose column is still empty, then store the
            // column's maximum as the value of its sequence.
            String csharpCode =
                    "UPDATE target$$ SET target$$.[%s] = (source$$.sequenceNumber$$ + %s) "
                    + "FROM [%s] AS target$$ INNER JOIN (SELECT %s, ROW_NUMBER() OVER "
                    + "(ORDER BY [%s], %s) AS sequenceNumber$$ FROM [%s] WHERE [%s] IS "
                    + "NULL) AS source$$ on source$$.%s = target$$.%s;";
            // The ten placeholders are filled in order: column, initial value, table, id, order
            // column, id, table, column, id, id. For an initial value of 1 and three rows whose
            // column is empty, ROW_NUMBER yields 1, 2, 3 and the rows receive 2, 3 and 4, ordered
            // by the order column with id breaking ties.
            String sql = String.format(csharpCode, column.getName(), column.getSequence().getInitialValue(),
                    column.getTable().getName(), idColumn, getNaming().getOrderColumnName(), idColumn,
                    column.getTable().getName(), column.getName(), idColumn, idColumn);
            statementList.add(new SqlStatement(sql));

            // Builds SELECT MAX(column) FROM table as a subquery; because it is added after the
            // numbering statement, the maximum includes the numbers just assigned.
            SelectQuery selectQuery = new SelectQuery();
            AggregateExpr colArg = new AggregateExpr(AggregateExpr.AggregateFunction.MAX,
                    new SelectorLocation(column.getName()));
            selectQuery.addFrom(column.getTable().getName());
            selectQuery.setSelectColumns(new SelectColumns(colArg));
            SubQuery columnQuery = new SubQuery(selectQuery);
            // The update targets the table named by ColumnNames and sets its value column on the
            // row whose name column equals the sequence name; if no such row exists, nothing is
            // changed.
            UpdateQuery updateQuery = new UpdateQuery(columnNames.getTableName());
            updateQuery.addTerm(columnNames.getValueColumnName(), columnQuery);
            WhereClause whereClause = new WhereClause();
            whereClause.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, new
                    SelectorLocation(columnNames.getNameColumnName()), new
                    ValueString(column.getSequence().getName())));
            updateQuery.setWhereClause(whereClause);
            statementList.add(new SqlStatement(getRenderer().render(systemContext,
                    updateQuery)));
        }
    }

    @Override
    protected void collectInsertTerms(Table table, SelectColumns selColumns,
            InsertTerms insertTerms)
    {
        // Each column ends up in one of three cases: copied with its default, recorded as a
        // sequence column, or left out of the insert.
        for (Column column : table.getColumns()) {
            // A column is copied only if it is not autonumber, is not the order column, and has a
            // non-empty default; a non-autonumber column without a default gets no insert term.
            if ((!column.isAutonumber() && !column.getName().equals(getNaming()
                    .getOrderColumnName())) && StringUtils.isNotEmpty(column.getDefaultValue())) {
                // The insert term and its selected value are added together, so their positions in
                // insertTerms and selColumns stay paired.
                insertTerms.addTerm(new UpdateTerm(new SelectorLocation(column
                        .getName())));
                ValueUnknown value = ValueUnknown.getInstanceWithValue(toDefaultValue(
                        column.getType(), column.getDefaultValue()));
                selColumns.addColumns(value);
            } else if (column.isAutonumber()) {
                // Autonumber columns are recorded whatever their default, for addSequenceUpdates
                // to number later.
                String key = table.getName() + "." + column.getName();
                sequenceColumns.put(key, column);
            }
        }
    }
}

/*
 * Adds a column through the dialect and then fills it for existing rows with one UPDATE.
 * Autonumber columns are numbered from each row's primary key, other columns receive their parsed
 * default value, and nothing is written when that value is null. The ADD command is appended first
 * so the UPDATE runs against the new column.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

public class AutoIncrementBuilder extends SqlBuilderBase {

	public AutoIncrementBuilder(DdlDialect dialect) {
		super(dialect);
	}

	public void addColumnSequence(List<SqlCommand> commands, Column column) {
		this.dialect.renderAddColumn(commands, column);

		if (column.isAutonumber())
			addAutoIncrementColumn(commands, column);
		else
			addInitialValueColumn(commands, column);
	}

	/**
	 * Sets the column to the masked primary key plus (default - 1) when the default is a number
	 * above 1, e.g. default "100" and key 5 give 5 + 99 = 104. A fractional default is truncated
	 * by longValue, so "1.9" becomes 1 and no offset is added; a missing or non-numeric default
	 * leaves the masked key alone.
	 */
	private void addAutoIncrementColumn(List<SqlCommand> commands,
			Column column) {
		String tableName = column.getTable().getName();
		String primaryKeyName = getPrimaryKey(column.getTable())
				.getName();

		TableName targetTable = new TableName(tableName);
		UpdateQuery updateQuery = new UpdateQuery(targetTable);
		Expression assignmentValue = maskedValue(new SelectColumn(
				primaryKeyName));

		String initialValue = column.getDefaultValue();
		if ((initialValue != null) && (NumberUtils.isNumber(initialValue))) {
			long longInitialValue = NumberUtils.createNumber(initialValue).longValue();
			if (longInitialValue > 1L) {
				CompositeExpression valueExpression = new CompositeExpression();
				valueExpression.addExpression(assignmentValue);

				LongValue augend = new LongValue(longInitialValue - 1L);
				augend.setOperator(Expression.Operator.ADDITION);
				valueExpression.addExpression(augend);
				assignmentValue = valueExpression;
			}
		}
		SelectColumn target = new SelectColumn(column.getName());

		updateQuery.addAssignment(new Assignment(target, assignmentValue));
		SqlBuilder command = this.dialect.getQueryRenderer().renderUpdate(component.core().createSystemContext(), updateQuery);
		commands.add(new SqlCommand(command));
	}

	// Keeps only the lower 48 bits of the value
	private Expression maskedValue(SelectColumn column) {
		CompositeExpression expression = new CompositeExpression();
		expression.addExpression(column);

		LongValue mask = new LongValue(281474976710655L);
		mask.setOperator(Expression.Operator.BITAND);
		expression.addExpression(mask);

		return expression;
	}

	/**
	 * Relies on the dialect's parsing; a null result appends no command and leaves the new column
	 * as added.
	 */
	private void addInitialValueColumn(List<SqlCommand> commands, Column column)
	{
		Object value = this.dialect.parseDefaultValue(column);
		if (value != null) {
			TableName targetTable = new TableName(column.getTable().getName());
			UpdateQuery updateQuery = new UpdateQuery(targetTable);

			SelectColumn selectColumn = new SelectColumn(column.getName());

			Expression objectValue = ObjectValue.ofValue(value);
			Assignment assignment = new Assignment(selectColumn, objectValue);
			updateQuery.addAssignment(assignment);
			SqlBuilder command = this.dialect.getQueryRenderer().renderUpdate(this.component.core().createSystemContext(), updateQuery);
			commands.add(new SqlCommand(command));
		}
	}

	/**
	 * Throws unless the key has exactly one column, because the numbering reads a single key
	 * column.
	 */
	protected static Column getPrimaryKey(Table table) {
		List primaryKeyColumns = table.getPrimaryKey().getColumns();
		if (primaryKeyColumns.size() != 1) {
			throw new ConnectionBusRuntimeException(
					"Expected only one primary key column for table "
							+ table.getName() + ".");
		}
		return (Column) primaryKeyColumns.get(0);
	}
}

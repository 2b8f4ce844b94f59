/*
 * Emits the SQL commands that change a column's type or length, and updates the old column model
 * to match. convertColumnType picks a strategy from the old and new JDBC types. Widening changes
 * use an in-place ALTER, and shrinking a string first truncates its values with LEFT. Other
 * conversions go through castColumn, which renames the column, adds a replacement and copies the
 * values through CAST. Update statements are rendered with the component's system context.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.component.LocalComponent;

import java.sql.Types;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * This class modifies the data in a column in order to change its type.
 * 
 */
public class ColumnTypeMigrator {
	/**
	 * Supplies the system context used to render the update statements.
	 */
	private final LocalComponent component;

	public ColumnTypeMigrator(LocalComponent component) {
		this.component = component;
	}

	/**
	 * Appends commands to the caller's list in execution order and does not run them. Only
	 * NVARCHAR, INTEGER, BIGINT, BOOLEAN and DOUBLE sources are handled. castColumn receives
	 * newColumn and oldColumn in that order, so its parameter named newColumn is the existing
	 * column being rebuilt.
	 */
	public void convertColumnType(List<SqlCommand> commands, DdlDialect dialect, Column oldColumn, Column newColumn) {

		switch(oldColumn.getType()) {
		case Types.NVARCHAR:
			// A string column can only stay a string; any other target type throws.
			if (newColumn.getType() != Types.NVARCHAR) {
				throw new ConnectionBusRuntimeException("Cannot change column type " + oldColumn.getType() + " to NVARCHAR.");
			} else {
				
				// A length of zero means unlimited. For example, old 0 and new 50 truncates every
				// value to 50 characters and then rebuilds the column, while old 50 and new 0
				// rebuilds it without truncating.
				if (newColumn.getLength() == 0 || oldColumn.getLength() == 0) {
					if (newColumn.getLength() > 0) {

						truncateColumn(commands, dialect, oldColumn, newColumn.getLength());
					}
					// One of the lengths is unlimited.
					castColumn(commands, dialect, newColumn, oldColumn, OqlDataType.STRING);
				} else {
					// Both lengths are limited.
					if (newColumn.getLength() < oldColumn.getLength()) {
						// When shrinking, e.g. from 100 to 50, existing values are cut to the new
						// length first, so no stored value is longer than the altered column.
						truncateColumn(commands, dialect, oldColumn, newColumn.getLength());
					}
					dialect.renderAlterColumnType(commands, newColumn, oldColumn);
					// Keeps the model's length in step with the altered column.
					oldColumn.setLength(newColumn.getLength());
				}
			}
			break;
		case Types.INTEGER:
			// Each listed target other than BIGINT goes through castColumn, with the OQL type the
			// values are cast to.
			switch(newColumn.getType()) {
			case Types.BIGINT:
				// INTEGER to BIGINT widens, so the type is altered in place without copying data.
				dialect.renderAlterColumnType(commands, newColumn, oldColumn);
				break;
			case Types.NVARCHAR:
				castColumn(commands, dialect, newColumn, oldColumn, OqlDataType.STRING);
				break;
			case Types.DOUBLE:
				castColumn(commands, dialect, newColumn, oldColumn, OqlDataType.FLOAT);
				break;
			}
			break;
		case Types.BIGINT:
			switch(newColumn.getType()) {
			case Types.INTEGER:
				castColumn(commands, dialect, newColumn, oldColumn, OqlDataType.INTEGER);
				break;
			case Types.DOUBLE:
				castColumn(commands, dialect, newColumn, oldColumn, OqlDataType.FLOAT);
				break;
			case Types.NVARCHAR:
				castColumn(commands, dialect, newColumn, oldColumn, OqlDataType.STRING);
				break;
			}
			break;
		case Types.BOOLEAN:
			// A BOOLEAN source is cast to STRING whatever the target type is.
			castColumn(commands, dialect, newColumn, oldColumn, OqlDataType.STRING);
			break;
		case Types.DOUBLE:
			switch(newColumn.getType()) {
			case Types.INTEGER:
				castColumn(commands, dialect, newColumn, oldColumn, OqlDataType.INTEGER);
				break;
			case Types.BIGINT:
				castColumn(commands, dialect, newColumn, oldColumn, OqlDataType.LONG);
				break;
			case Types.NVARCHAR:
				castColumn(commands, dialect, newColumn, oldColumn, OqlDataType.STRING);
				break;
			}
			break;
		default:
			// Any other source type, such as a date column, is rejected.
			throw new ConnectionBusRuntimeException("Invalid column type: " + oldColumn.getType());
		}

		// Records the new type on the old column model so later steps see the converted column.
		oldColumn.setType(newColumn.getType());
	}

	/**
	 * Rebuilds a column under its own name. It renames the column to a random name, adds a column
	 * with the original name and the target type and length, fills that column with CAST of the
	 * renamed one, and drops the renamed one. Here newColumn is the existing column and oldColumn
	 * supplies the target type and length.
	 */
	private void castColumn(List<SqlCommand> commands, DdlDialect dialect, Column oldColumn, Column newColumn, OqlDataType type) {
		Column tempColumn = newColumn.copy();
		// A random UUID with its dashes removed, mapped to a database name, gives a temporary name
		// that is unlikely to clash with existing columns.
		String uniqueName = dialect.getNameMapper().toDbName(StringUtils.remove(UUID
				.randomUUID().toString(), '-'), 0);
		// The copy carries the temporary name, so the final drop targets the renamed column and
		// not the newly added one.
		tempColumn.setName(uniqueName);
		dialect.renderRenameColumn(commands, newColumn, uniqueName);

		Column scratchColumn = newColumn.copy();
		// Declare a column of the target type.
		scratchColumn.setType(oldColumn.getType());
		scratchColumn.setLength(oldColumn.getLength());
		dialect.renderAddColumn(commands, scratchColumn);

		UpdateQuery query = new UpdateQuery(new TableName(
				newColumn.getTable().getName()));
		FunctionExpression expression = new FunctionExpression(FunctionExpression.FunctionType.CAST);
		expression.addArgument(new SelectColumn(uniqueName));
		expression.addArgument(type);
		// The update has no condition, so every row is copied.
		query.addAssignment(new Assignment(new SelectColumn(scratchColumn
				.getName()), expression));
		SqlBuilder updateQuery = dialect.getQueryRenderer()
				.renderUpdate(
						this.component.core().createSystemContext(),
						query);
		commands.add(new SqlCommand(updateQuery));
		dialect.renderDropColumn(commands, tempColumn);
		// Copies the target length onto the existing column's model.
		newColumn.setLength(oldColumn.getLength());
	}

	/**
	 * Cuts every value in the column to its first length characters with LEFT, in one
	 * unconditional update appended to commands.
	 */
	private void truncateColumn(List<SqlCommand> commands, DdlDialect dialect,
			Column column, int length) {
		UpdateQuery query = new UpdateQuery(new TableName(
				column.getTable().getName()));
		FunctionExpression expression = new FunctionExpression(FunctionExpression.FunctionType.LEFT);
		expression.addArgument(new SelectColumn(column.getName()));
		expression.addArgument(new LongValue(length));
		query.addAssignment(new Assignment(new SelectColumn(column.getName()),
				expression));
		SqlBuilder updateQuery = dialect.getQueryRenderer().renderUpdate(this.component.core().createSystemContext(), query);
		commands.add(new SqlCommand(updateQuery));
	}

}

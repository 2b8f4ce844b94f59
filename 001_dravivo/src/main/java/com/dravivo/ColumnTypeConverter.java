/*
 * Emits the SQL that changes a column's type or length and keeps the old Column object in step
 * with it. convertColumn picks a strategy from the old and new java.sql.Types: either an in-place
 * alter, or a rebuild through castColumn that casts the data into a fresh column. truncateColumn
 * shortens text before a length shrinks. A target type with no matching case emits nothing, yet
 * the old column still takes the new type.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.core.component.LocalComponent;

import java.sql.Types;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ColumnTypeConverter {

	private final LocalComponent component;

	public ColumnTypeConverter(LocalComponent component) {
		this.component = component;
	}

	/**
	 * Callers pass the new column as castColumn's first column argument, so inside castColumn
	 * fromColumn is the new definition and toColumn is the old column being changed.
	 */
	public void convertColumn(List<SqlStatement> list, AlterStatementRegistry registry,
			Column oldColumn, Column newColumn) {
		switch (oldColumn.getType()) {
		case Types.BIGINT: {
			switch (newColumn.getType()) {
			case Types.INTEGER:
				castColumn(list, registry, newColumn, oldColumn, DataType.INTEGER);
				break;
			case Types.NVARCHAR:
				castColumn(list, registry, newColumn, oldColumn, DataType.STRING);
				break;
			case Types.DOUBLE:
				castColumn(list, registry, newColumn, oldColumn, DataType.FLOAT);
				break;
			}
			break;
		}
		case Types.NVARCHAR: {
			if (newColumn.getType() != Types.NVARCHAR) {
				throw new ConnectionBusRuntimeException("Cannot change column type " + oldColumn.getType() +
						" to NVARCHAR.");
			}
			// A zero length on either side forces a cast rebuild, and only a positive new length
			// truncates first. Example: old 100, new 50 truncates to 50, alters in place and sets
			// length 50; old 0, new 50 truncates then casts; old 50, new 0 only casts.
			if (newColumn.getLength() == 0 || oldColumn.getLength() == 0) {
				if (newColumn.getLength() > 0) {
					truncateColumn(list, registry, oldColumn, newColumn.getLength());
				}
				castColumn(list, registry, newColumn, oldColumn, DataType.STRING);
			} else {
				if (newColumn.getLength() < oldColumn.getLength()) {
					truncateColumn(list, registry, oldColumn, newColumn.getLength());
				}
				registry.alterColumn(list, oldColumn, newColumn);
				oldColumn.setLength(newColumn.getLength());
			}
			break;
		}
		// Any target type is cast as STRING here, because the new type is not checked.
		case Types.BOOLEAN: {
			castColumn(list, registry, newColumn, oldColumn, DataType.STRING);
			break;
		}
		case Types.DOUBLE: {
			switch (newColumn.getType()) {
			case Types.INTEGER:
				castColumn(list, registry, newColumn, oldColumn, DataType.INTEGER);
				break;
			case Types.BIGINT:
				castColumn(list, registry, newColumn, oldColumn, DataType.LONG);
				break;
			case Types.NVARCHAR:
				castColumn(list, registry, newColumn, oldColumn, DataType.STRING);
				break;
			}
			break;
		}
		case Types.INTEGER: {
			switch (newColumn.getType()) {
			case Types.BIGINT:
				registry.alterColumn(list, oldColumn, newColumn);
				break;
			case Types.DOUBLE:
				castColumn(list, registry, newColumn, oldColumn, DataType.FLOAT);
				break;
			case Types.NVARCHAR:
				castColumn(list, registry, newColumn, oldColumn, DataType.STRING);
				break;
			}
			break;
		}
		default:
			throw new ConnectionBusRuntimeException("Invalid column type: " + oldColumn.getType());
		}
		oldColumn.setType(newColumn.getType());
	}

	/**
	 * Rebuilds toColumn in four statements: rename it to a unique temporary name, add a column
	 * with toColumn's in-memory name but fromColumn's type and length, UPDATE that column with
	 * CAST(temp AS asType), then drop the temporary column. The rename must come first to free the
	 * name, and the drop must come last so the cast can still read the data.
	 */
	private void castColumn(List<SqlStatement> list, AlterStatementRegistry registry,
			Column fromColumn, Column toColumn, DataType asType) {
		Column oldColumnCopy = toColumn.copy();
		// The temporary name comes from the registry's name generator applied to a random UUID
		// with its dashes removed.
		String tmp_name = registry.getNameGenerator().generate(
				StringUtils.remove(UUID.randomUUID().toString(), '-'), 0);
		oldColumnCopy.setName(tmp_name);
		registry.renameColumn(list, toColumn, tmp_name);

		Column newColumnCopy = toColumn.copy();
		newColumnCopy.setType(fromColumn.getType());
		newColumnCopy.setLength(fromColumn.getLength());

		registry.addColumn(list, newColumnCopy);

		UpdateQuery query = new UpdateQuery(new FromLocation(toColumn.getTable().getName()));
		ExtendedFunction castFunction = new ExtendedFunction(ExtendedFunction.FunctionType.CAST);
		castFunction.addItem(new SelectorLocation(tmp_name));
		castFunction.addItem(asType);
		query.addUpdateTerm(new UpdateTerm(new SelectorLocation(newColumnCopy.getName()), castFunction));

		ParameterizedSql parameterizedSql = registry.getQueryRenderer().render(component.core().createSystemContext(), query);
		list.add(new SqlStatement(parameterizedSql));

		registry.dropColumnFromTable(list, oldColumnCopy);
		// Only the length is copied here; convertColumn sets the type after its switch.
		toColumn.setLength(fromColumn.getLength());
	}

	/**
	 * Emits UPDATE table SET col = LEFT(col, length), so with length 10 a 15-character value keeps
	 * its first 10 characters.
	 */
	private void truncateColumn(List<SqlStatement> list, AlterStatementRegistry registry,
			Column column, int length) {
		UpdateQuery query = new UpdateQuery(new FromLocation(column.getTable().getName()));
		ExtendedFunction castFunction = new ExtendedFunction(ExtendedFunction.FunctionType.LEFT);
		castFunction.addItem(new SelectorLocation(column.getName()));
		castFunction.addItem(new ValueInt(length));
		query.addUpdateTerm(new UpdateTerm(new SelectorLocation(column.getName()), castFunction));

		ParameterizedSql parameterizedSql = registry.getQueryRenderer().render(component.core().createSystemContext(), query);
		list.add(new SqlStatement(parameterizedSql));
	}
}

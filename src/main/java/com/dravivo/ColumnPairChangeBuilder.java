package com.dravivo;

import java.util.List;

/**
 * Subclasses build the commands for a change involving a column and its reference column: the
 * column with its new definition first, then the column as it stands in the database.
 */
public abstract class ColumnPairChangeBuilder extends SqlBuilderBase
{
	protected ColumnPairChangeBuilder(DdlDialect dialect)
	{
		super(dialect);
	}

	public abstract void addColumnPairChange(List<SqlCommand> commands, Column column, Column columnRef);
}

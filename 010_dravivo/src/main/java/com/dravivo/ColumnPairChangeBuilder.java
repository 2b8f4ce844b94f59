package com.dravivo;

import java.util.List;

/**
 * Subclasses build the commands for a change involving a column and its reference column.
 */
public abstract class ColumnPairChangeBuilder extends SqlBuilderBase
{
	protected ColumnPairChangeBuilder(ConnectionBus2 bus)
	{
		super(bus);
	}

	public abstract void addColumnPairChange(List<SqlCommand> commands, Column column, Column columnRef);
}

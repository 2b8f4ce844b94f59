/*
 * Base for builders that append the commands for one changed column.
 */
package com.dravivo;

import java.util.List;

public abstract class ColumnChangeBuilder extends SqlBuilderBase
{
	protected ColumnChangeBuilder(DdlDialect dialect)
	{
		super(dialect);
	}

	public abstract void addColumnChange(List<SqlCommand> commands, Column column);
}

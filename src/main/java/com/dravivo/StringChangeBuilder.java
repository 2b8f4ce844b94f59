package com.dravivo;

import java.util.List;

/**
 * Subclasses build the commands for a string change on a column, given its new value.
 */
public abstract class StringChangeBuilder extends SqlBuilderBase
{
	protected StringChangeBuilder(DdlDialect dialect)
	{
		super(dialect);
	}

	public abstract void addStringChange(List<SqlCommand> commands, Column column, String newValue);
}

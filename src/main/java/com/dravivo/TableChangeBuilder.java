package com.dravivo;

import java.util.List;

/**
 * Subclasses build the commands for a table change, given the table's new name.
 */
public abstract class TableChangeBuilder extends SqlBuilderBase
{
	public TableChangeBuilder(DdlDialect dialect)
	{
		super(dialect);
	}

	public abstract void addTableChange(List<SqlCommand> commands, Table table, String newName);
}

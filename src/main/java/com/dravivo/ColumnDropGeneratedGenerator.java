package com.dravivo;

import java.util.List;

/**
 * Base class for rendering the removal of a column's database generated key behavior.
 */
public abstract class ColumnDropGeneratedGenerator extends SqlBuilderBase
{

	protected ColumnDropGeneratedGenerator(DdlDialect dialect)
	{
		super(dialect);
	}

	/**
	 * Each dialect must provide this, because DdlDialect.create has no default and throws
	 * without one.
	 */
	public abstract void render(List<SqlCommand> target, Column column);
}

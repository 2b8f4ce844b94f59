/*
 * Base for writers that append one column's SQL text to a buffer.
 */
package com.dravivo;

public abstract class ColumnFragmentWriter extends SqlBuilderBase
{
	public ColumnFragmentWriter(DdlDialect dialect)
	{
		super(dialect);
	}

	public abstract void appendColumnFragment(StringBuilder sb, Column column);
}

/*
 * Writes a column definition: the quoted name, the mapper's type name, then NOT NULL for required
 * columns and NULL otherwise.
 */
package com.dravivo;

public class ColumnDefinitionWriter extends SqlBuilderBase
{

	public ColumnDefinitionWriter(DdlDialect dialect)
	{
		super(dialect);
	}

	public void appendColumnDefinition(StringBuilder sb, Column column)
	{
		sb.append(this.dialect.getOpenQuote());
		sb.append(column.getName());
		sb.append(this.dialect.getCloseQuote());
		sb.append(' ');
		sb.append(dialect.getNameMapper().getPrimitiveTypeName(column));
		if (column.isRequired())
			sb.append(" NOT");
		sb.append(" NULL");
	}
}

package com.dravivo;

public class ColumnDefinitionWriter extends SqlBuilderBase
{

	public ColumnDefinitionWriter(DdlDialect bus)
	{
		super(bus);
	}

	/**
	 * Writes the quoted name, the mapped type, and NULL or NOT NULL.
	 */
	public void appendColumnDefinition(StringBuilder sb, Column column)
	{
		sb.append(this.bus.getOpenQuote());
		sb.append(column.getName());
		sb.append(this.bus.getCloseQuote());
		sb.append(' ');
		sb.append(bus.getNameMapper().getPrimitiveTypeName(column));
		if (column.isRequired())
			sb.append(" NOT");
		sb.append(" NULL");
	}
}

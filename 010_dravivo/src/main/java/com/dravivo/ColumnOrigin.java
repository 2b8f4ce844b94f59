package com.dravivo;

/**
 * Where a mapped column of a query comes from.
 */
public enum ColumnOrigin
{
	/** The column is read directly from a table of the query. */
	DIRECT
}

/*
 * Pairs the SQL expression for a bound column with the join needed to reach it, plus an optional
 * table alias, association and target object. ColumnMapper caches these bindings per table and
 * column and copies them when the same column is bound again, so copy shares the expression and
 * join. A caller that needs its own expression replaces it after copying.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * Represents a binding between a {@link ColumnReference} and the SQL resulting
 * from the query mappings
 */
public class PrimitiveBinding implements Cloneable
{
	private Expression expression;
	/**
	 * Null when the column lives in the table being mapped and no join is needed.
	 */
	private Join join;
	private boolean reversed;
	/**
	 * Only set by the three-argument constructor; copy carries it over.
	 */
	private String tableAlias;
	private boolean absolute;

	private IMetaAssociation association;
	private IMetaObject object;
	private AccessContext accessContext;
	
	public PrimitiveBinding(Expression referenceColumn, Join join)
	{
		this.expression = referenceColumn;
		this.join = join;
	}

	public PrimitiveBinding(Expression referenceColumn, Join join, String tableAlias)
	{
		this.expression = referenceColumn;
		this.join = join;
		this.tableAlias = tableAlias;
	}

	public Expression getExpression()
	{
		return expression;
	}

	public void setExpression(Expression expression)
	{
		this.expression = expression;
	}

	public Join getJoin()
	{
		return join;
	}

	final public boolean isReversed()
	{
		return reversed;
	}

	final public void setReversed(boolean reversed)
	{
		this.reversed = reversed;
	}

	final public IMetaAssociation getAssociation()
	{
		return association;
	}

	final public void setAssociation(IMetaAssociation association)
	{
		this.association = association;
	}

	final public IMetaObject getObject()
	{
		return object;
	}

	final public void setObject(IMetaObject object)
	{
		this.object = object;
	}

	final public String getTableAlias()
	{
		return tableAlias;
	}

	/**
	 * False when the expression is null, is not a SelectColumn, or has no meta primitive.
	 */
	final public boolean isDateTime()
	{
		if (expression != null && expression instanceof SelectColumn)
		{
			if (((SelectColumn) expression).getMetaPrimitive() != null)
			{
				IMetaPrimitive.PrimitiveType type = ((SelectColumn) expression).getMetaPrimitive().getType();
				return IMetaPrimitive.PrimitiveType.DateTime.equals(type);
			}
		}
		return false;
	}

	/**
	 * Shallow copy: the result points to the same expression and join objects.
	 */
	public PrimitiveBinding copy()
	{
		PrimitiveBinding result = new PrimitiveBinding(this.expression, this.join, this.tableAlias);

		result.association = this.association;
		result.object = this.object;
		result.reversed = this.reversed;
		result.accessContext = this.accessContext;
		result.absolute = this.absolute;
		return result;
	}

	public AccessContext getAccessContext()
	{
		return accessContext;
	}

	public void setAccessContext(AccessContext accessContext)
	{
		this.accessContext = accessContext;
	}
	
	/**
	 * Delegates to copy without calling Object.clone, so this never throws
	 * CloneNotSupportedException.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return copy();
	}

	/**
	 * Whether the expression is an id or association column, whose values are object ids.
	 */
	public boolean isAbsolute()
	{
		return absolute;
	}

	public void setAbsolute(boolean absolute)
	{
		this.absolute = absolute;
	}
}

package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * A selected column with an optional path name and label.
 */
public class MappedColumn extends SelectColumn
{
	private boolean required;
	private boolean direct;
	private String pathName;
	private String label;
	private boolean primary;
	private boolean flag;
	private boolean optional;
	private String ownerName;
	private IMetaPrimitive.PrimitiveType primitiveType;

	public MappedColumn(String columnName)
	{
		super(columnName);
	}

	public MappedColumn(String columnName, String alias)
	{
		super(columnName, alias);
	}

	public boolean isDirect()
	{
		return direct;
	}

	public void setDirect(boolean direct)
	{
		this.direct = direct;
	}

	public boolean isRequired()
	{
		return required;
	}

	public void setRequired(boolean required)
	{
		this.required = required;
	}

	public String getPathName()
	{
		// Without an explicit path name, a two-part column such as t.c yields "t.c" and any other
		// form yields only its last part.
		String result = pathName;
		if (result == null)
		{
			if (getColumnCount() == 2)
				result = getColumn(0) + '.' + getColumn(1);
			else
				result = getLastColumn();
		}
		return result;
	}

	public void setPathName(String pathName)
	{
		this.pathName = pathName;
	}

	final public String getLabel()
	{
		return label;
	}

	final public void setLabel(String label)
	{
		this.label = label;
	}

	/**
	 * Returns a copy of this object.
	 */
	@Override
	public MappedColumn copy()
	{
		// All copy and clone variants go through copyColumn of the superclass, whose result must
		// be a MappedColumn for the cast to succeed.
		return (MappedColumn) super.copyColumn();
	}

	/** {@inheritDoc} */
	@Override
	public SelectColumn copyColumn()
	{
		return copy();
	}

	/** {@inheritDoc} */
	@Override
	public Expression copyExpression()
	{
		return copy();
	}

	/** {@inheritDoc} */
	@Override
	public ColumnSource copyReference()
	{
		return copy();
	}

	/** {@inheritDoc} */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return copy();
	}

	/**
	 * Whether this column is the id column of a joined (not the direct) location.
	 */
	public boolean isPrimary()
	{
		return primary;
	}

	public void setPrimary(boolean primary)
	{
		this.primary = primary;
	}

	/**
	 * Whether this column is the identity column of its location.
	 */
	public boolean isFlag()
	{
		return flag;
	}

	public void setFlag(boolean flag)
	{
		this.flag = flag;
	}

	public boolean isOptional()
	{
		return optional;
	}

	public void setOptional(boolean optional)
	{
		this.optional = optional;
	}

	/**
	 * @return the name of the meta object whose member this column is
	 */
	public String getOwnerName()
	{
		return ownerName;
	}

	public void setOwnerName(String ownerName)
	{
		this.ownerName = ownerName;
	}

	/**
	 * An explicit type wins over the type of the meta primitive.
	 */
	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType()
	{
		return primitiveType != null ? primitiveType : super.getPrimitiveType();
	}

	public void setPrimitiveType(IMetaPrimitive.PrimitiveType primitiveType)
	{
		this.primitiveType = primitiveType;
	}

	/**
	 * Marks a column built from a table location as final: it names a database column already and
	 * is not mapped again.
	 */
	public void validate()
	{
		markResolved();
	}
}

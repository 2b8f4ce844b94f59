package com.dravivo;

/**
 * A selected column with an optional path name and label.
 */
public class ObjectRef2 extends SelectColumn
{
	private boolean required;
	private boolean direct;
	private String pathName;
	private String label;

	public ObjectRef2(String columnName)
	{
		super(columnName);
	}

	public ObjectRef2(String columnName, String alias)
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
			if (getPartCount() == 2)
				result = getPart(0) + '.' + getPart(1);
			else
				result = getLastPart();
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
	public ObjectRef2 copyRef()
	{
		// All copy and clone variants go through copyColumn of the superclass, whose result must
		// be an ObjectRef2 for the cast to succeed.
		return (ObjectRef2) super.copyColumn();
	}

	/** {@inheritDoc} */
	@Override
	public SelectColumn copyColumn()
	{
		return copyRef();
	}

	/** {@inheritDoc} */
	@Override
	public Expression copyExpression()
	{
		return copyRef();
	}

	/** {@inheritDoc} */
	@Override
	public ColumnSource copyReference()
	{
		return copyRef();
	}

	/** {@inheritDoc} */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return copyRef();
	}
}

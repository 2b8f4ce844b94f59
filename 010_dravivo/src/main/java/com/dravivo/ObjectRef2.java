package com.dravivo;

<<<<<<< HEAD
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
=======
>>>>>>> h-cb-retr
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * A selected column with an optional path name and label.
 */
public class ObjectRef2 extends SelectColumn
{
	private boolean required;
	private boolean direct;
	private String pathName;
	private String label;
	private boolean primary;
	private boolean flag;
	private boolean optional;
<<<<<<< HEAD
	private boolean singleValued;
	private boolean multiValued;
	private String ownerName;
	private IMetaPrimitive.PrimitiveType primitiveType;
	private String tableRef;
	private String columnRef;
	private String pathRef;
=======
	private String ownerName;
	private IMetaPrimitive.PrimitiveType primitiveType;
>>>>>>> h-cb-retr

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

<<<<<<< HEAD
	/** {@inheritDoc} */
	@Override
	public ObjectRef2 copy()
	{
		return copyRef();
	}

	/**
	 * @return whether this is the id column of the query's main table
=======
	/**
	 * Whether this column is the id column of a joined (not the direct) location.
>>>>>>> h-cb-retr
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
<<<<<<< HEAD
	 * @return whether this column holds object ids
=======
	 * Whether this column is the identity column of its location.
>>>>>>> h-cb-retr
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

<<<<<<< HEAD
	public boolean isSingleValued()
	{
		return singleValued;
	}

	public void setSingleValued(boolean singleValued)
	{
		this.singleValued = singleValued;
	}

	public boolean isMultiValued()
	{
		return multiValued;
	}

	public void setMultiValued(boolean multiValued)
	{
		this.multiValued = multiValued;
	}

	/**
	 * @return the name of the entity that owns the column
=======
	/**
	 * @return the name of the meta object whose member this column is
>>>>>>> h-cb-retr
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
<<<<<<< HEAD
	 * A type set here wins over the type of the column's meta primitive.
	 */
	public void setPrimitiveType(IMetaPrimitive.PrimitiveType primitiveType)
	{
		this.primitiveType = primitiveType;
	}

	/** {@inheritDoc} */
=======
	 * An explicit type wins over the type of the meta primitive.
	 */
>>>>>>> h-cb-retr
	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType()
	{
		return primitiveType != null ? primitiveType : super.getPrimitiveType();
	}

<<<<<<< HEAD
	public String getTableRef()
	{
		return tableRef;
	}

	public void setTableRef(String tableRef)
	{
		this.tableRef = tableRef;
	}

	public String getColumnRef()
	{
		return columnRef;
	}

	public void setColumnRef(String columnRef)
	{
		this.columnRef = columnRef;
	}

	public String getPathRef()
	{
		return pathRef;
	}

	public void setPathRef(String pathRef)
	{
		this.pathRef = pathRef;
	}

	/**
	 * @return the name of the result column: the path name
	 */
	public String getAttributeName()
	{
		return getPathName();
	}

	/**
	 * @return the column as written, qualified by its table, as in "t.c"
	 */
	public String getQualifiedName()
	{
		return getName2();
	}

	/**
	 * @return how the query refers to this column: its label, or else its name as written
	 */
	public String getReference()
	{
		return label != null ? label : getName2();
	}

	/**
	 * Marks the column as the sub meta object name column.
	 */
	public void markAsSubObject()
	{
		markSubMetaObjectName();
	}

	/**
	 * Checks that the column has a name.
	 */
	public void validate()
	{
		if (getName2() == null || getName2().isEmpty())
			throw new ConnectionBusRuntimeException("Column reference without a name: " + label);
=======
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
>>>>>>> h-cb-retr
	}
}

package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTableSchema;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Default implementation for the schema of a data table set.
 * In a consumed data table set, special care is taken care of when columns are called over the columns prefixed by the table name. This is
 * due to the fact that this behavior is needed with linked objects. Data columns (columns that are not members of linked objects) must be called over the column index or non-prefixed 
 * column name
 */
public class DataTableSchema implements IDataTableSchema
{
	private List<ColumnSchema> columns = new ArrayList<ColumnSchema>();
	private Map<String, ColumnSchema> columnsByName = new HashMap<String, ColumnSchema>();

	private String name;
	private String displayName;
	
	private ColumnSchema primaryKeyColumn;

	private boolean locked;
	/** The description of the table */
	private String description;
	
	/** Constructor */
	public DataTableSchema()
	{
	}

	/**
	 * Constructor.
	 * 
	 * @param name the table name that will be set for this schema
	 */
	public DataTableSchema(String name)
	{
		this();
		this.name = name;
	}

	/**
	 * Convenience method to add a new {@linkplain ColumnSchema} object to the {@linkplain DataTableSchema} object.
	 * 
	 * @param name The {@link ColumnSchema#name} to use for the new column.
	 * @param isPrimaryKey The {@link ColumnSchema#isPrimaryKey} flag to use for the new column.
	 * @param isForeignKey The {@link ColumnSchema#isForeignKey} flag to use for the new column.
	 * @return The created {@linkplain ColumnSchema} object.
	 */
	public ColumnSchema addColumn(String name, boolean isPrimaryKey, boolean isForeignKey) throws ConnectionBusException
	{
		ColumnSchema columnSchema = new ColumnSchema(name);
		columnSchema.setPrimaryKey(isPrimaryKey);
		columnSchema.setForeignKey(isForeignKey);

		return addColumnSchema(columnSchema);
	}

	/**
	 * Convenience method to add a new {@linkplain ColumnSchema} object to the {@linkplain DataTableSchema} object.
	 * This method is identical to {@link #addColumn(String, boolean, boolean)} with the difference that \p isForeignKey is not used.
	 * 
	 * @param name The {@link ColumnSchema#name} to use for the new column.
	 * @param isPrimaryKey The {@link ColumnSchema#isPrimaryKey} flag to use for the new column.
	 * @return The created {@linkplain ColumnSchema} object.
	 */
	public ColumnSchema addColumn(String name, boolean isPrimaryKey) throws ConnectionBusException
	{
		ColumnSchema columnSchema = new ColumnSchema(name);
		columnSchema.setPrimaryKey(isPrimaryKey);

		return addColumnSchema(columnSchema);
	}

	/** Adds the column to the schema */
	public ColumnSchema addColumn(String name) throws ConnectionBusException
	{
		ColumnSchema column = new ColumnSchema(name);
		return addColumnSchema(column);
	}
	
	/** Convenience method to add a new {@linkplain ColumnSchema} object to the {@linkplain DataTableSchema} object.
	 * This method uses a {@link IMetaPrimitive} object to fill the {@link ColumnSchema#metaPrimitive} field.
	 *  
	 * @param metaPrimitive The metaPrimitive to use for the new column.
	 * @return The created {@linkplain ColumnSchema} object.
	 */
	public ColumnSchema addColumn(IMetaPrimitive metaPrimitive) throws ConnectionBusException
	{
		ColumnSchema column = new ColumnSchema(metaPrimitive.getName());
		column.setMetaPrimitive(metaPrimitive);

		return addColumnSchema(column);
	}

	/** Adds a new column schema to the schema set, and assigns an index to it.
	 * If a column with the same name is already present and the name cannot be prefixed with the table name, an exception is thrown 
	 * @throws ConnectionBusException */
	public ColumnSchema addColumnSchema(ColumnSchema columnSchema) throws ConnectionBusException
	{
		String columnName = columnSchema.getName();
		
		if (columnName != null)
		{
			// A name that is already present is not remapped. The later column can then only be
			// reached through its table-prefixed name.
			boolean isDuplicate = columnsByName.containsKey(columnName); // Also check if the column is a duplicate
			
			// Only add column to columnsByName if it is not a duplicate
			if (!isDuplicate)
				columnsByName.put(columnName, columnSchema);

			// Unless the name already carries this table's prefix, it is re-registered under
			// "table.column". A duplicate is rejected only when that prefixed form is also
			// unavailable.
			if (name != null && !columnName.startsWith(name + ".") && !columnsByName.containsKey(name + "." + columnName))
			{
				// With table "Order" and column "id", the column also becomes known as "Order.id".
				// It is registered under this name only if the plain name was a duplicate.
				columnName = name + "." + columnName;
				if (isDuplicate)
					columnsByName.put(columnName, columnSchema);
			}
			else if (isDuplicate)
			{
				StringBuilder message = new StringBuilder();
				
				message.append("The column name '");
				message.append(columnName);
				message.append("' is already present in the data table schema");
				
				if (name != null)
					message.append(" '").append(name).append('\'');
				
				message.append('.');
				
				throw new ConnectionBusException(message.toString());
			}

			// A schema without a name takes the part before the last dot of the first dotted
			// column name. For example, "Order.id" gives the name "Order".
			if (name == null)
			{
				int dotIndex = columnName.lastIndexOf('.');
				
				if (dotIndex != -1)
				{
					name = columnName.substring(0, dotIndex);
				}
			}
		}

		// Check if a primary key schema is found
		if (columnSchema.isPrimaryKey())
		{
			// The last primary-key column added wins. Earlier ones stay flagged but are no longer
			// the designated key.
			primaryKeyColumn = columnSchema;
		}
		
		// The column's index is its insertion position, which matches its slot in the columns
		// list.
		columnSchema.setIndex(columns.size());
		columns.add(columnSchema);

		return columnSchema;
	}

	/** Returns if the column is found inside this schema set */
	@Override
	public boolean hasColumn(String name)
	{
		return columnsByName.containsKey(name);
	}

	/** Returns the number of columns inside this schema */
	@Override
	public int getColumnCount()
	{
		return columns.size();
	}

	/** Returns the column schema for the primary key */
	public ColumnSchema getPrimaryKeyColumn()
	{
		return primaryKeyColumn;
	}
	
	/**
	 * Returns the column index to this column name (throws an {@link IllegalArgumentException} if nothing found). 
	 * 
	 * @param name the name of the column
	 */
	@Override
	public int getColumnIndex(String name)
	{
		ColumnSchema column = columnsByName.get(name);
		if (column == null)
			throw new IllegalArgumentException("This data table '" + this.name + "' doesn't have the column '" + name + "'.");
		
		return column.getIndex();
	}

	/**
	 * Resolves the column name to a column index in the following order:
	 * <ol>
	 * <li>If a column is available that exactly matches the name, then this column'sSchemaset index is returned.
	 * <li>A new column name is created with the dataSchemaSetName prepending the column name. This column is searched and if found, the resulting Schemaset index for this is returned
	 * <li>If still nothing is found, an {@link IllegalArgumentException} is thrown
	 * </ol>
	 * 
	 * @param dataSchemaSetName the data schema set name that is used in the first place
	 * @param columnName The column name to be resolved to an SchemaSet
	 * 
	 */
	protected int resolveColumnIndex(String dataSchemaSetName, String columnName)
	{
		ColumnSchema column = columnsByName.get(columnName);
		
		// The table-prefixed form is the fallback, used for columns of linked objects.
		if (column == null)
			column = columnsByName.get(dataSchemaSetName + '.' + columnName);
		
		if (column == null)
			throw new IllegalArgumentException("This data table '" + name + "' doesn't have the column '" + columnName + "'.");
		
		return column.getIndex();
	}
		
	/**
	 * Returns the name of this schema.
	 */
	
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return this.describe(0);
	}

	/**
	 * Hash code is based on the columns, the name and the primary key column.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		
		result = prime * result + ((columns == null) ? 0 : columns.hashCode());
		result = prime * result + ((columnsByName == null) ? 0 : columnsByName.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((primaryKeyColumn == null) ? 0 : primaryKeyColumn.hashCode());
		
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object objParam)
	{
		if (this == objParam)
			return true;
		if (objParam == null)
			return false;
		if (getClass() != objParam.getClass())
			return false;
		DataTableSchema other = (DataTableSchema) objParam;
		if (columns == null)
		{
			if (other.columns != null)
				return false;
		}
		else if (!columns.equals(other.columns))
			return false;
		if (columnsByName == null)
		{
			if (other.columnsByName != null)
				return false;
		}
		else if (!columnsByName.equals(other.columnsByName))
			return false;
		if (name == null)
		{
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		if (primaryKeyColumn == null)
		{
			if (other.primaryKeyColumn != null)
				return false;
		}
		else if (!primaryKeyColumn.equals(other.primaryKeyColumn))
			return false;
		return true;
	}

	public String describe(int indent)
	{
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append(indent(indent));
		strBuilder.append("Data schema ");
		
		if (getName() != null)
			strBuilder.append(getName());
		else
			strBuilder.append("(No table name)");
		
		int counter = 0;
		for(ColumnSchema col : columns)
		{
			strBuilder.append(SystemUtils.LINE_SEPARATOR);
			strBuilder.append(indent(indent));
			strBuilder.append(++counter).append(' ').append(col);
		}
		
		return strBuilder.toString();
	}

	/**
	 * Levels 0 to 3 return constant strings; deeper levels are built tab by tab.
	 */
	protected static String indent(int level)
	{
		// For most used levels, return a fixed string
		String tabs;
		if (0 == level)
			tabs = "";
		else 
		if (1 == level)
			tabs = "\t";
		else
		if (2 == level)
			tabs = "\t\t";
		else
		if (3 == level)
			tabs = "\t\t\t";
		else
		{
			StringBuilder tabBuffer = new StringBuilder();
			
			for (int l = 0; l < level; l ++)
				tabBuffer.append("\t");
			
			tabs = tabBuffer.toString();
		}
		
		return tabs;
	}
	
	public Element toXml(Document document)
	{
		Element schemaset = document.createElement("datatableschema");
		
		if (name != null)
		{
			schemaset.setAttribute("name", name);
		}
		else
			schemaset.setAttribute("name", "");
		
		for(ColumnSchema column : columns)
		{
			schemaset.appendChild(column.toXml(document));
		}
		
		return schemaset;
	}

	public final boolean isLocked() {
		return locked;
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

	public ColumnSchema getColumnSchemaAt(int index) {
		return columns.get(index);
	}

	public ColumnSchema findColumnSchema(String columnName) {
		return columnsByName.get(columnName);
	}

	/**
	 * Implements {@link IDataTableSchema#getColumnSchemas()}.
	 * @return List of {@link ColumnSchema}s that are in this table schema.
	 */
	@Override
	public List<ColumnSchema> getColumnSchemas() {
		// This returns the internal list itself, so callers that change it bypass the index and
		// name bookkeeping.
		return columns;
	}

	/**
	 * Return the display name of the table. If {@link #setDisplayName(String)} has been called, returns the display name. Otherwise returns {@link #name}.
	 * @return Display name of the table.
	 */
	public final String getDisplayName() {
		return displayName != null ? displayName : name;
	}

	/**
	 * Sets the display name of the table.
	 * @param displayName Display name of the table.
	 */
	public final void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String buildKey()
	{
		StringBuilder key = new StringBuilder();
		
		// The key is made of the name and the column names in order, separated by '&'. For
		// example, "Order&id&total". A null name appears as "null".
		key.append(name);
		List<ColumnSchema> cols = this.columns;
		int columnCount = cols.size();
		for (int col = 0; col != columnCount; col ++)
		{
			key.append('&').append(cols.get(col).getName());
		}
		return key.toString();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public IDataColumnSchema getColumnSchema(String columnName) {
		return findColumnSchema(columnName);
	}

	@Override
	public IDataColumnSchema getColumnSchema(int index) {
		return getColumnSchemaAt(index);
	}

	
	public IDataColumnSchema getPrimaryKey() {
		return getPrimaryKeyColumn();
	}

	public List<ColumnSchema> getColumns() {
		return getColumnSchemas();
	}

	/**
	 * Replaces the columns of this schema, giving each its index and name entries anew.
	 */
	public void setColumns(List<ColumnSchema> columnSchemas) throws ConnectionBusException {
		List<ColumnSchema> given = new ArrayList<ColumnSchema>(columnSchemas);
		this.columns = new ArrayList<ColumnSchema>();
		this.columnsByName = new HashMap<String, ColumnSchema>();
		this.primaryKeyColumn = null;
		for (ColumnSchema columnSchema : given)
			addColumnSchema(columnSchema);
	}
}

/*
 * Stores one row's values by column position against a TableDefinition, with optional per-column
 * read and write flags. Reads by name or index refuse a column whose read flag is false unless the
 * context is sudo; setValue consults neither flag. While no flags are set the row stays
 * unrestricted, and copyValue carries restrictions over from another row. The row also keeps a
 * dirty flag, its position in the table, a list of access rules, and an optional table name that
 * overrides the schema name for column lookup. It can render itself as indented text or as a DOM
 * element.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTableSchema;
import com.dravivo.systemwideinterfaces.core.IContext;

import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataRowImpl implements IDataRow
{
  /**
   * Each position matches the schema's column index. If the schema gains columns after
   * construction, the array can be shorter than the column count, and reads past its end return
   * null.
   */
  private Object[] values;
  // Access flags. null if no access control is needed.
  private boolean[] readAccess;
  /**
   * Set together with readAccess and shown by hasWriteAccess and the display string, but never
   * checked when writing.
   */
  private boolean[] writeAccess;
  protected TableDefinition schema;
  protected IDataTable table;
  private boolean dirty;

  /**
   * When null, getSpecificTableName falls back to the schema's name.
   */
  private String specificTableName;

  private int index;

  /**
   * Null until setAccessRules is called.
   */
  private List<MetaObjectAccess> errors;

  /**
   * The value array is sized to the schema's column count at this moment, and index starts at 0.
   */
  protected DataRowImpl(TableDefinition schema, IDataTable dataTable)
  {
    this.schema = schema;
    this.table = dataTable;

    this.values = new Object[schema.getColumnCount()];

    index = 0;
  }

  @Override
  public int getColumnIndex(String columnName)
  {
    // Looks the column up under the specific table name, and turns a -1 result into an
    // IllegalArgumentException.
    int index = schema.findColumnIndex(getSpecificTableName(), columnName);
    if (index == -1)
      throw new IllegalArgumentException("DataTableSchema doesn't have columnName '" + columnName + "'.");
    return index;
  }

  @Override
  public boolean hasReadAccess(int columnIndex)
  {
    // A null array means the row grants access to every column.
    return readAccess == null || readAccess[columnIndex];
  }

  @Override
  public boolean hasWriteAccess(int columnIndex)
  {
    return writeAccess == null || writeAccess[columnIndex];
  }

  public void copyValue(DataRowImpl other, int from, int to)
  {
    setValue(to, other.values[from]);
    // Copies access flags when this row has flags or the source column denies read or write; a
    // row that starts tracking here keeps its other columns readable and writable.
    boolean read = other.hasReadAccess(from);
    boolean write = other.hasWriteAccess(from);
    // Example: a row without flags copies a column that is readable but not writable. Both arrays
    // are created filled with true, and then only the target column becomes read=true,
    // write=false. If the source grants both, no arrays are created.
    if( readAccess == null && (!read || !write))
    {
      readAccess = new boolean[schema.getColumnCount()];
      writeAccess = new boolean[schema.getColumnCount()];
      Arrays.fill(readAccess, true);
      Arrays.fill(writeAccess, true);
    }
    if( readAccess != null)
    {
      setAccess(to, read, write);
    }
  }

  public void setValue(DataColumn column, Object value)
  {
    setValue(column.getIndex(), value);
  }

  /**
   * New arrays start all false, so the first call on an unflagged row marks every other column
   * unreadable and unwritable until they are set. copyValue pre-fills with true to avoid this.
   */
  public void setAccess(int columnIndex, boolean read, boolean write)
  {
    if( readAccess == null)
    {
      readAccess = new boolean[schema.getColumnCount()];
    }
    if( writeAccess == null)
    {
      writeAccess = new boolean[schema.getColumnCount()];
    }
    readAccess[columnIndex] = read;
    writeAccess[columnIndex] = write;
  }

  public void setValue(String columnName, Object value)
  {
    // Resolves the name directly against the schema, without the specific table name that
    // getColumnIndex uses.
    setValue(schema.getColumnIndex(columnName), value);
  }

  public void setValue(int columnIndex, Object value)
  {
    // The check is against the schema's current count, not the array. For example, if a row built
    // with 5 columns now has a 7-column schema, setValue(6, x) grows the array to 7 before
    // storing.
    if (columnIndex >= schema.getColumnCount())
      throw new IndexOutOfBoundsException("Column index out of range [" + columnIndex + "/" + schema.getColumnCount() + "]");

    if (columnIndex >= values.length)
    {
      resizeColumns( columnIndex + 1);
    }

    values[columnIndex] = value;
  }

  /**
   * The access arrays grow with the values, and the new flag slots are false, which denies access
   * to those columns.
   */
  private void resizeColumns(int size)
  {
    values = Arrays.copyOf(values, size);
    if( readAccess != null)
    {
      readAccess = Arrays.copyOf(readAccess, size);
    }
    if( writeAccess != null)
    {
      writeAccess = Arrays.copyOf(writeAccess, size);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getValue(IContext context, IDataColumnSchema columnSchema)
  {
    return (T) getValue(context, columnSchema.getIndex());
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getValue(IContext context, String columnName)
  {
    int index = getColumnIndex(columnName);

    // A null context counts as not sudo. This overload checks the flag before the length check.
    if( readAccess != null && ( ! readAccess[index]) && (context == null || ! context.isSudo()))
      throw new SecurityRuntimeException("Read access denied for DataRow column " + columnName);

    // A column added to the schema after this row was built reads as null.
    if( index >= values.length)
      return null;

    return (T) values[index];
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getValue(IContext context, int columnIndex)
  {
    if (columnIndex >= schema.getColumnCount())
      throw new IndexOutOfBoundsException("Column index out of range [" + columnIndex + "/" + schema.getColumnCount() + "]");
  
    // Unlike the name overload, a column beyond the array returns null before the read flag is
    // checked.
    if( columnIndex >= values.length)
      return null;

    if(readAccess != null && ( ! readAccess[columnIndex]) && (context == null || ! context.isSudo()))
    {
      String columnName = getRowSchema().columnAt(columnIndex).getName();
      // When the schema knows the column's name, the message includes it as "'Name' (3)";
      // otherwise it shows only the index.
      throw new SecurityRuntimeException("Read access denied for DataRow column " + ((columnName == null) ? columnIndex : ('\'' + columnName + "' (" + columnIndex + ')')));
    }

    return (T) values[columnIndex];
  }

  @Override
  public boolean hasColumn(String columnName)
  {
    // Tries the plain name first, then the name prefixed with the specific table name. For a table
    // Sales and column Total, that is "Total" and then "Sales.Total".
    return ( schema.hasColumn(columnName) ? true : schema.hasColumn(getSpecificTableName() + '.' + columnName));
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getPrimaryKeyValue()
  {
    DataColumn pcol = schema.getPrimaryKeyColumn();

    // Null when the schema has no primary key column.
    return (T) (( pcol == null) ? null : values[pcol.getIndex()]);
  }

  public TableDefinition getRowSchema()
  {
    return schema;
  }

  @Override
  public IDataTable getDataTable()
  {
    return table;
  }

  @Override
  public String toString()
  {
    return toDisplayString(0);
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Only the values and the schema take part, matching equals. Flags, dirty state, index and
    // table are ignored.
    result = prime * result + Arrays.hashCode(values);
    result = prime * result + ((schema == null) ? 0 : schema.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    DataRowImpl other = (DataRowImpl) obj;
    if (!Arrays.equals(values, other.values))
      return false;
    if (schema == null)
    {
      if (other.schema != null)
        return false;
    }
    else if (!schema.equals(other.schema))
      return false;
    return true;
  }

  /**
   * Writes one line per schema column: the indent, a 1-based number, the flags, then the value.
   * For example, "2: [r-] NULL" is a readable, non-writable empty column, and "[  ]" means no
   * flags are set. AssociationTable values are written nested one indent level deeper.
   */
  public String toDisplayString(int indentLevel)
  {
    StringBuilder s = new StringBuilder();
    int columnCount = getRowSchema().getColumnCount();

    for (int i = 0; i < columnCount; i++)
    {
      if (i != 0)
        s.append(SystemUtils.LINE_SEPARATOR);

      Object value = ( i >= values.length ) ? null : values[i]	;

      s.append(TableDefinition.indent(indentLevel));
      s.append(i + 1).append(": ");
      appendAccessFlags(s, i);
      s.append(' ');
      if (value == null)
        s.append("NULL");
      else if (value instanceof AssociationTable)
        s.append(((AssociationTable) value).toDisplayString(indentLevel + 1));
      else
        s.append(value.toString());

    }
    return s.toString();
  }

  private void appendAccessFlags(StringBuilder s, int i)
  {
    s.append('[');
    // The bounds check covers flag arrays shorter than the schema, which are printed as blanks.
    if( readAccess != null && i < readAccess.length)
    {
      s.append(readAccess[i] ? 'r' : '-');
    }
    else
    {
      s.append(' ');
    }
    if( writeAccess != null && i < writeAccess.length)
    {
      s.append(writeAccess[i] ? 'w' : '-');
    }
    else
    {
      s.append(' ');
    }
    s.append(']');
  }

  /**
   * Emits one element per stored value, so the count follows the array rather than the schema, and
   * the columnindex attribute is 0-based. A null value leaves its element empty. Nesting happens
   * only when the class is exactly AssociationTable; any other value is written with toString.
   */
  public Element toXml(Document doc)
  {
    Element rowelement = doc.createElement("datarow");

    for (int i = 0; i < values.length; i++)
    {
      Object value = values[i];
      Element columnelement = doc.createElement("datacolumn");
      columnelement.setAttribute("columnindex", String.valueOf(i));

      if (value != null)
        if (value.getClass() == AssociationTable.class)
          columnelement.appendChild(((AssociationTable) value).toXml(doc));
        else
          columnelement.setTextContent(value.toString());

      rowelement.appendChild(columnelement);
    }

    return rowelement;
  }

  @Override
  public final String getSpecificTableName()
  {
    return specificTableName == null ? getRowSchema().getName() : specificTableName;
  }

  @Override
  public final void setSpecificTableName(String specificTableName)
  {
    this.specificTableName = specificTableName;
  }

  /**
   * Set by the owning table to the row's position.
   */
  protected void setIndex(int index)
  {
    this.index = index;
  }

  public int getIndex()
  {
    return index;
  }

  public List<MetaObjectAccess> getAccessRules()
  {
    return errors;
  }

  @Override
  public List<IMetaObjectAccess> getMetaObjectAccessList()
  {
    // The list is copied to widen its element type; a null list stays null.
    return errors == null ? null : new ArrayList<IMetaObjectAccess>(errors);
  }

  public void setAccessRules(List<MetaObjectAccess> errors)
  {
    this.errors = errors;
  }

  public final boolean isDirty()
  {
    return dirty;
  }

  public final void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }

  @Override
  public IDataTableSchema getSchema()
  {
    return getRowSchema();
  }
}

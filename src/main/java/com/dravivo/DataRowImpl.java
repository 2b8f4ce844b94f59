/*
 * A row keeps one value per schema column in an Object array, plus optional per-column read and
 * write flags that reads enforce unless the context is sudo. While the flag arrays are null, every
 * column is allowed; setAccess or copyValue creates them. Columns are found by index or by name
 * through the schema, and name lookup can be qualified by a specific table name. Rows also render
 * as indented text or XML and carry a dirty flag, a row index and access rules.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTableSchema;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Arrays;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataRowImpl
  implements IDataRow
{
  /**
   * Sized to the schema's column count at construction; setValueAt grows it only when the schema's
   * column count has since risen above its length.
   */
  private Object[] values;
  protected DataTableSchema tableSchema;
  protected IDataTable table;
  private String specificTableName;
  private int rowIndex;
  
  /**
   * The row index starts at 0 until setRowIndex changes it.
   */
  protected DataRowImpl(DataTableSchema tableSchema, IDataTable table)
  {
    this.tableSchema = tableSchema;
    this.table = table;
    this.values = new Object[tableSchema.getColumnCount()];
    this.rowIndex = 0;
  }
  
  public int getColumnIndex(String columnName)
  {
    // Resolution uses the specific table name, which falls back to the schema name; a result of -1
    // becomes an IllegalArgumentException.
    int idx = this.tableSchema.resolveColumnIndex(getSpecificTableName(), columnName);
    if (idx == -1) {
      throw new IllegalArgumentException("DataTableSchema doesn't have columnName '" + columnName + "'.");
    }
    return idx;
  }
  
  /**
   * Null means every column is allowed; once the array exists, each column's own flag decides.
   */
  private boolean[] readAccess = null;
  private boolean[] writeAccess = null;
  private boolean dirty;
  private List<MetaObjectAccess> accessRules;
  
  public boolean hasReadAccess(int columnIndex)
  {
    // A null array allows access; an index beyond an existing array throws
    // ArrayIndexOutOfBoundsException.
    return (this.readAccess == null) || (this.readAccess[columnIndex]);
  }
  
  public boolean hasWriteAccess(int columnIndex)
  {
    return (this.writeAccess == null) || (this.writeAccess[columnIndex]);
  }
  
  /**
   * Access flags are copied if this row already tracks access or the source column denies read or
   * write; a row that starts tracking here keeps its other columns readable and writable.
   */
  public void copyValue(DataRowImpl source, int sourceColumnIndex, int targetColumnIndex)
  {
    setValueAt(targetColumnIndex, source.values[sourceColumnIndex]);
    boolean hasRead = source.hasReadAccess(sourceColumnIndex);
    boolean hasWrite = source.hasWriteAccess(sourceColumnIndex);
    // Both arrays are created, all true, only when the copied column denies something.
    if ((this.readAccess == null) && ((!hasRead) || (!hasWrite))) {
      // For example, if the target has no flags and the source column is readable but not
      // writable, all-true arrays are created and the target column is then set to read true,
      // write false.
      this.readAccess = new boolean[this.tableSchema.getColumnCount()];
      this.writeAccess = new boolean[this.tableSchema.getColumnCount()];
      Arrays.fill(this.readAccess, true);
      Arrays.fill(this.writeAccess, true);
    }
    if (this.readAccess != null) {
      setAccess(targetColumnIndex, hasRead, hasWrite);
    }
  }
  
  public void setColumnValue(ColumnSchema column, Object value)
  {
    setValueAt(column.getIndex(), value);
  }
  
  public void setAccess(int columnIndex, boolean hasRead, boolean hasWrite)
  {
    // Arrays created here start all false, unlike in copyValue, so every other column is denied
    // until it is set.
    if (this.readAccess == null) {
      this.readAccess = new boolean[this.tableSchema.getColumnCount()];
    }
    if (this.writeAccess == null) {
      this.writeAccess = new boolean[this.tableSchema.getColumnCount()];
    }
    this.readAccess[columnIndex] = hasRead;
    this.writeAccess[columnIndex] = hasWrite;
  }
  
  public void setValueByName(String columnName, Object value)
  {
    // Resolves through the schema's own getColumnIndex without the specific table name, unlike
    // getColumnIndex on this row.
    int idx = this.tableSchema.getColumnIndex(columnName);
    setValueAt(idx, value);
  }
  
  public void setValueAt(int columnIndex, Object value)
  {
    int columnCount = this.tableSchema.getColumnCount();
    // Only the upper bound is checked here; a negative index fails on the array access.
    if (columnIndex >= columnCount) {
      throw new IndexOutOfBoundsException("Column index out of range [" + columnIndex + "/" + columnCount + "]");
    }
    // Example: values length 3, index 4, column count 6 gives grow 2, and the array grows to
    // length 5.
    int grow = columnIndex - this.values.length + 1;
    if (grow > 0) {
      growColumns(this.values.length + grow);
    }
    this.values[columnIndex] = value;
  }
  
  private void growColumns(int newLength)
  {
    // Existing flag arrays grow with the values, and their new slots are false, so the new columns
    // are denied once flags are tracked.
    this.values = Arrays.copyOf(this.values, newLength);
    if (this.readAccess != null) {
      this.readAccess = Arrays.copyOf(this.readAccess, newLength);
    }
    if (this.writeAccess != null) {
      this.writeAccess = Arrays.copyOf(this.writeAccess, newLength);
    }
  }
  
  public <T> T getValue(IContext context, IDataColumnSchema column)
  {
    int idx = column.getIndex();
    // Goes through the index overload so the bounds and access checks apply.
    return (T)getValue(context, idx);
  }
  
  public <T> T getValue(IContext context, String columnName)
  {
    int idx = getColumnIndex(columnName);
    // A null context counts as not sudo. Here the access check comes before the length check,
    // while the index overload checks the length first.
    if ((this.readAccess != null) && (!this.readAccess[idx]) && ((context == null) || (!context.isSudo()))) {
      throw new SecurityRuntimeException("Read access denied for DataRow column " + columnName);
    }
    // A column that exists in the schema but lies beyond the stored values reads as null.
    if (idx >= this.values.length) {
      return null;
    }
    return (T)this.values[idx];
  }
  
  public <T> T getValue(IContext context, int columnIndex)
  {
    int columnCount = this.tableSchema.getColumnCount();
    if (columnIndex >= columnCount) {
      throw new IndexOutOfBoundsException("Column index out of range [" + columnIndex + "/" + columnCount + "]");
    }
    if (columnIndex >= this.values.length) {
      return null;
    }
    // The same sudo rule; the message names the column, for example 'Name' (2), or gives only the
    // index when the schema has no name for it.
    if ((this.readAccess != null) && (!this.readAccess[columnIndex]) && ((context == null) || (!context.isSudo())))
    {
      String columnName = getTableSchema().getColumnSchemaAt(columnIndex).getName();
      throw new SecurityRuntimeException("Read access denied for DataRow column " + (columnName == null ? Integer.valueOf(columnIndex) : new StringBuilder().append("'").append(columnName).append("' (").append(columnIndex).append(')').toString()));
    }
    return (T)this.values[columnIndex];
  }
  
  public boolean hasColumn(String columnName)
  {
    // True for a plain name or for one prefixed with the specific table name and a dot, such as
    // Order.Total.
    return (this.tableSchema.hasColumn(columnName)) || (this.tableSchema.hasColumn(getSpecificTableName() + '.' + columnName));
  }
  
  public <T> T getPrimaryKeyValue()
  {
    // Returns null when the schema has no primary key column; no read access check is made.
    ColumnSchema primaryKey = this.tableSchema.getPrimaryKeyColumn();
    if (primaryKey == null) {
      return null;
    }
    int idx = primaryKey.getIndex();
    return (T)this.values[idx];
  }
  
  public DataTableSchema getTableSchema()
  {
    return this.tableSchema;
  }
  
  public IDataTable getDataTable()
  {
    return this.table;
  }
  
  public String toString()
  {
    return describe(0);
  }
  
  /**
   * Only values and schema count, not access flags, access rules or row index, so changing a value
   * changes the hash.
   */
  public int hashCode()
  {
    int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode(this.values);
    result = prime * result + (this.tableSchema == null ? 0 : this.tableSchema.hashCode());
    return result;
  }
  
  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    DataRowImpl other = (DataRowImpl)obj;
    // Compares the same two fields that hashCode uses.
    if (!Arrays.equals(this.values, other.values)) {
      return false;
    }
    if (this.tableSchema == null)
    {
      if (other.tableSchema != null) {
        return false;
      }
    }
    else if (!this.tableSchema.equals(other.tableSchema)) {
      return false;
    }
    return true;
  }
  
  public String describe(int depth)
  {
    StringBuilder builder = new StringBuilder();
    int cc = getTableSchema().getColumnCount();
    // Iterates up to the schema's column count rather than the array length, so missing trailing
    // values print as NULL; a line looks like "1: [rw] 42" after the indent.
    for (int i = 0; i < cc; i++)
    {
      if (i != 0) {
        builder.append(SystemUtils.LINE_SEPARATOR);
      }
      Object value;
      if (i >= this.values.length) {
        value = null;
      } else {
        value = this.values[i];
      }
      builder.append(DataTableSchema.indent(depth));
      builder.append(i + 1);
      builder.append(": ");
      

      appendAccessFlags(builder, i);
      builder.append(' ');
      if (value == null) {
        builder.append("NULL");
      } else if ((value instanceof DataTable)) {
        // A nested table is rendered one indent level deeper.
        builder.append(((DataTable)value).toIndentedString(depth + 1));
      } else {
        builder.append(value.toString());
      }
    }
    return builder.toString();
  }
  
  private void appendAccessFlags(StringBuilder builder, int index)
  {
    builder.append('[');
    // A flag prints as a space when its array is null or shorter than the index.
    if ((this.readAccess != null) && (index < this.readAccess.length)) {
      builder.append(this.readAccess[index] ? 'r' : '-');
    } else {
      builder.append(' ');
    }
    if ((this.writeAccess != null) && (index < this.writeAccess.length)) {
      builder.append(this.writeAccess[index] ? 'w' : '-');
    } else {
      builder.append(' ');
    }
    builder.append(']');
  }
  
  public Element toXml(Document doc)
  {
    Element row = doc.createElement("datarow");
    // Iterates the stored values with 0-based indexes, while describe iterates schema columns
    // numbered from 1; a null value gives an empty datacolumn element.
    for (int i = 0; i < this.values.length; i++)
    {
      Object value = this.values[i];
      Element column = doc.createElement("datacolumn");
      column.setAttribute("columnindex", String.valueOf(i));
      if (value != null)
      {
        // An exact class test, so a DataTable subclass is written as its toString text.
        if (value.getClass() == DataTable.class) {
          column.appendChild(((DataTable)value).toXml(doc));
        } else {
          column.setTextContent(value.toString());
        }
      }
      row.appendChild(column);
    }
    return row;
  }
  
  public final String getSpecificTableName()
  {
    // Without an explicit name, the schema's name is used.
    if (this.specificTableName == null) {
      return getTableSchema().getName();
    }
    return this.specificTableName;
  }
  
  public final void setSpecificTableName(String tableName)
  {
    this.specificTableName = tableName;
  }
  
  protected void setRowIndex(int index)
  {
    this.rowIndex = index;
  }
  
  public int getRowIndex()
  {
    return this.rowIndex;
  }
  
  public List<MetaObjectAccess> getAccessRules()
  {
    return this.accessRules;
  }
  
  public void setAccessRules(List<MetaObjectAccess> accessRules)
  {
    this.accessRules = accessRules;
  }

  /**
   * The access rules found for this row; null when none were set.
   */
  public List<IMetaObjectAccess> getMetaObjectAccessList()
  {
    return this.accessRules == null ? null : Collections.<IMetaObjectAccess>unmodifiableList(this.accessRules);
  }
  
  public final boolean isDirty()
  {
    return this.dirty;
  }
  
  public final void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }
  
  public IDataTableSchema getSchema()
  {
    return getTableSchema();
  }
}

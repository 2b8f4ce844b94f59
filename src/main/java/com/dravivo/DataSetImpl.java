/*
 * Collects DataTable results in insertion order and can fold them into the first table. Equality
 * and hash depend only on the table list. The merged flag is set separately from mergeTables.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

public class DataSetImpl
  implements IDataSet
{
  private ArrayList<DataTable> tables = new ArrayList();
  private boolean merged;
  
  public void addTables(DataTable... dataTables)
  {
    for (DataTable t : dataTables) {
      this.tables.add(t);
    }
  }
  
  public void addTableCollection(Collection<? extends IDataTable> dataTables)
  {
    // The collection is cast unchecked, and its elements are added as they are.
    this.tables.addAll((Collection<? extends DataTable>)dataTables);
  }
  
  public List<DataTable> getTables()
  {
    // Returns the internal list itself, so changes made by a caller change this set.
    return this.tables;
  }
  
  public String toString()
  {
    StringBuilder b = new StringBuilder();
    for (DataTable t : this.tables)
    {
      b.append("Table:");
      b.append(SystemUtils.LINE_SEPARATOR);
      b.append(t.toString());
      b.append(SystemUtils.LINE_SEPARATOR);
    }
    return b.toString();
  }
  
  public int hashCode()
  {
    int prime = 31;
    int result = 1;
    result = prime * result + (this.tables == null ? 0 : this.tables.hashCode());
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
    DataSetImpl other = (DataSetImpl)obj;
    if (this.tables == null)
    {
      if (other.tables != null) {
        return false;
      }
    }
    else if (!this.tables.equals(other.tables)) {
      return false;
    }
    return true;
  }
  
  public boolean isMerged()
  {
    return this.merged;
  }
  
  public void setMerged(boolean merged)
  {
    this.merged = merged;
  }
  
  public void mergeTables()
  {
    // With zero or one table nothing changes.
    if (this.tables.size() > 1)
    {
      Iterator<DataTable> it = this.tables.iterator();
      DataTable root = it.next();
      while (it.hasNext())
      {
        // Tables A, B, C: A merges B and B is removed, then A merges C and C is removed, leaving
        // only A.
        root.merge(it.next());
        it.remove();
      }
    }
  }
}

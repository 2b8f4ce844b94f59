/*
 * Collects AssociationTables in order as a data set, and can fold them into the first one.
 * getTables returns the live backing list, so callers see additions and merges. The combined flag
 * is only stored and reported here.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

public class DataSetImpl implements IDataSet
{
  /**
   * Insertion order is kept, which decides which table absorbs the others in mergeTables.
   */
  private ArrayList<AssociationTable> tables = new ArrayList<AssociationTable>();

  private boolean combined;

  public void addTables(AssociationTable... tables)
  {
    for (AssociationTable table : tables)
      this.tables.add(table);
  }

  @SuppressWarnings("unchecked")
  public void addTables( Collection<? extends IDataTable> tables)
  {
    // The cast is unchecked, so elements that are not AssociationTable instances are not caught
    // here.
    this.tables.addAll((Collection<? extends AssociationTable>) tables);
  }

  @Override
  public List<AssociationTable> getTables()
  {
    return tables;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (AssociationTable table : tables)
    {
      sb.append("Table:");
      sb.append(SystemUtils.LINE_SEPARATOR);
      sb.append(table.toString());
      sb.append(SystemUtils.LINE_SEPARATOR);
    }
    return sb.toString();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((tables == null) ? 0 : tables.hashCode());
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
    DataSetImpl other = (DataSetImpl) obj;
    if (tables == null)
    {
      if (other.tables != null)
        return false;
    }
    else if (!tables.equals(other.tables))
      return false;
    return true;
  }

  public boolean isCombined()
  {
    return combined;
  }

  public void setCombined(boolean combined)
  {
    this.combined = combined;
  }

  /**
   * Merge all tables in this {@link IDataSet} into one.
   * 
   */
  public void mergeTables()
  {
    // Merges each later table into the first and removes it. For example, [A, B, C] becomes
    // A.merge(B), then A.merge(C), leaving [A]. Empty and single-table sets stay as they are.
    if (tables.size() > 1)
    {

      Iterator<AssociationTable> it = tables.iterator();

      AssociationTable at1 = it.next();

      while (it.hasNext())
      {
        AssociationTable at2 = it.next();
        at1.merge(at2);
        // Removing through the iterator keeps the loop valid while the list shrinks.
        it.remove();
      }

    }

  }
}

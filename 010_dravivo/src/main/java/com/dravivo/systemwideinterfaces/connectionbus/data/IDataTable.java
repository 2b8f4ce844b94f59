/*
 * Declares an iterable table of IDataRow values with a schema. Rows are built with createRow and
 * added with addRow, and can be looked up by primary key.
 */
package com.dravivo.systemwideinterfaces.connectionbus.data;

import java.util.List;

public interface IDataTable extends Iterable<IDataRow> {
   void addRow(IDataRow row);

   IDataRow createRow();

   IDataTableSchema getSchema();

   int getRowCount();

   /**
    * Declared long, unlike the int from getRowCount, so this total may exceed the int range.
    */
   long getTotalRowCount();

   IDataRow getRowOnPrimaryKey(Object primaryKey);

   List<? extends IDataRow> getRows();

   void setAutoRowClean(boolean autoRowClean);

   boolean mustAutoRowClean();

   void close();
}

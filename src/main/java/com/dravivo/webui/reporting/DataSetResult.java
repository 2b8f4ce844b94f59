/*
 * Builds a report data set column by column. The columns map fixes the column names and their
 * order, and data holds one value list per column. A caller fills it either a row at a time
 * through addRow or a whole column at a time through setColumnValues. Column types and the total
 * result count are kept alongside.
 */
package com.dravivo.webui.reporting;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DataSetResult implements IDataSetResult {

    private final LinkedHashMap<String, Object>    columns;

    private List<ColumnType>               columnTypes;

    /**
     * Holds lists in insertion order, and addRow depends on that order to place each value.
     */
    private final LinkedHashMap<String, List<Object>> data;

    private long                           totalResultCount;

    public DataSetResult(LinkedHashMap<String, Object> columns) {
        this.columns = columns;
        this.data = new LinkedHashMap<String, List<Object>>();
    }

    public void setColumnValues(String columnName, List<Object> values) {
        this.data.put(columnName, values);
    }

    /**
     * Example: with columns a and b, a first addRow(1, "x") creates empty lists for a and b, then
     * appends 1 to a and "x" to b. A second addRow(2, "y") first checks that both lists hold one
     * value, then appends.
     */
    public void addRow(final Object... values) {
        if (values == null) {
            throw new DravivoRuntimeException("No valid values.");
        }
        if (this.columns != null && this.columns.size() != values.length) {
            throw new DravivoRuntimeException("Count of columns does not match the column configuration. There are " + this.columns.size() + " columns configurated, but the dataset returns " + values.length + " columns.");
        }

        // Lists are created only while data is empty. After that, existing lists, including any
        // set through setColumnValues, are size-checked and reused.
        if (this.data.size() == 0 && values.length > 0) {
            for (String columnName : this.columns.keySet()) {
                this.data.put(columnName, new ArrayList<Object>());
            }
        } else {
            List<Object> previousColumn = null;
            for (List<Object> column : this.data.values()) {
                if (column == null) {
                    throw new DravivoRuntimeException("There is a column with zero rows.");
                }
                if (previousColumn != null && previousColumn.size() != column.size()) {
                    throw new DravivoRuntimeException("There are columns which don't have the same size.");
                }

                previousColumn = column;
            }
        }

        int i = 0;
        for (List<Object> column : this.data.values()) {
            column.add(values[i++]);
        }
    }

    public List<Object> getData(String columnName) {
        return this.data.get(columnName);
    }

    /**
     * (items are expected to be ordered)
     */
    public LinkedHashMap<String, Object> getColumns() {
        return this.columns;
    }

    public List<ColumnType> getColumnTypes() {
        return columnTypes;
    }

    /**
     * The list is created lazily, so getColumnTypes returns null until the first add.
     */
    public void addColumnType(ColumnType columnType) {
        if (this.columnTypes == null) {
            this.columnTypes = new ArrayList<ColumnType>();
        }
        this.columnTypes.add(columnType);
    }

    public long getTotalResultCount() {
        return totalResultCount;
    }

    @Override
    public void setTotalResultCount(long totalResultCount) {
        this.totalResultCount = totalResultCount;
    }

}

/*
 * Accepts result data as whole columns or as single rows, plus a total result count.
 */
package com.dravivo.webui.reporting;

import java.util.List;

public interface IDataSetResult {

    void setColumnValues(String columnName, List<Object> values);

    void addRow(final Object... values);
    
    void setTotalResultCount(long totalResultCount);
}

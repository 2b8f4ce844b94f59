/*
 * Holds several SelectQuery objects as one QueryWrapper; the varargs array is stored and handed
 * back without copying.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;

public class SelectQueryArray extends QueryWrapper {

    SelectQuery[] queries;

    public SelectQueryArray(SelectQuery... queries) {
        this.queries = queries;
    }
    
    public SelectQuery[] getQueries() {
        return queries;
    }

}

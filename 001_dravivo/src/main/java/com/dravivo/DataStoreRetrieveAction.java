/*
 * Wraps one or more select queries, with their context and data store, as a Callable: call
 * delegates to execute, which passes the queries as a SelectQueryArray to the data store's
 * retrieveData and returns its data set.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.concurrent.Callable;

public class DataStoreRetrieveAction implements Callable {

    private final IContext context;
    private final DataStore dataStore;
    private final SelectQuery[] queries;

    public DataStoreRetrieveAction(IContext context, DataStore dataStore, SelectQuery... queries) {
        this.context = context;
        this.dataStore = dataStore;
        this.queries = queries;
    }

    public DataSetImpl execute() throws Exception {
        return dataStore.retrieveData(context, new SelectQueryArray(queries));
    }

    /**
     * Lists the context and then each query in brackets, as in [DataStoreRetrieveAction::
     * Context:c SQL: [q1] SQL: [q2]].
     */
    public String toString(){
        StringBuilder sb = new StringBuilder("[DataStoreRetrieveAction:: Context:").append(context);
        for (SelectQuery query : queries) {
            sb.append(" SQL: [").append(query).append(']');
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    public Object call() throws Exception {
        return execute();
    }
}

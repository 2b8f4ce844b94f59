package com.dravivo.systemwideinterfaces.connectionbus.requests.types;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.sql.Connection;
import java.util.List;

/**
 * Request to store a batch of Dravivo objects; the StoreType, object list, JDBC connection, result
 * table and query timeout all travel together on this one request.
 */
public interface IStoreRequest {
    StoreType getStoreType();    
    
    List<IDravivoObject> getObjects();    
    void addObject(IDravivoObject dravivoObject);
    boolean removeObject(IDravivoObject dravivoObject);    
    void clearObjects();
    
    boolean mustUseTransaction();
    
    /**
     * The connection is set from outside rather than opened here, so callers can share one
     * connection, and therefore one transaction, across requests.
     */
    java.sql.Connection getConnection();
    void setConnection(Connection connection);
    
    IDataTable getDataTable();
    void setDataTable(IDataTable result);
    
    int getQueryTimeout();
    void setQueryTimeout(int queryTimeout);
}

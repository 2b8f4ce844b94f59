package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.sql.Connection;
import java.util.List;

/**
 * Data batch
 */
public interface DataBatch {

  /**
   * @return The operation of this data batch
   */
  public CrudOperation getOperation();

  /**
   * @return The objects in this batch
   */
  public List<IDravivoObject> getObjects();

  /**
   * Adds an object to this batch
   *
   * @param object the object to add
   */
  public void addObject(IDravivoObject object);

  /**
   * Removes an object
   * 
   * @param object the object to remove
   * @return whether the object was removed
   */
  public boolean removeObject(IDravivoObject object);

  /**
   * clears this batch
   */
  public void clear();

  /**
   * @return true if this batch runs its statements in its own transaction
   */
  public boolean isOwnTransaction();

  /**
   * @return The connection for this batch
   */
  public Connection getConnection();

  /**
   * Sets the connection for this batch
   *
   * @param connection the connection to use
   */
  public void setConnection(Connection connection);

  /**
   * @return The data table for this batch
   */
  public IDataTable getDataTable();

  /**
   * Sets the data table for this batch
   *
   * @param dataTable the data table to use
   */
  public void setDataTable(IDataTable dataTable);

  /**
   * @return The query timeout in seconds for the statements of this batch; zero or less leaves the
   *         driver default
   */
  public int getStatementTimeout();

  /**
   * Sets the query timeout for the statements of this batch
   *
   * @param statementTimeout the timeout in seconds
   */
  public void setStatementTimeout(int statementTimeout);
}

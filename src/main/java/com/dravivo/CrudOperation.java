package com.dravivo;

/**
 * Defines the available CRUD operations.
 */
public enum CrudOperation {
  /**
   * The create operation
   */
  CREATE,
  
  /**
   * The read operation
   */
  READ,
  
  /**
   * The update operation
   */
  UPDATE,
  
  /**
   * The delete operation
   */
  DELETE,
}
